package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;

/**
 * Starts the Java side server from a properties file:
 * <code>java com.jalvivik.jnbcore.server.ServerMain PROPERTIES_FILE</code>. The server type is
 * <code>javaSide.serverType</code> (tcp or http); <code>javaSide.logging=true</code> turns on
 * debugging output. It serves until the process ends.
 */
public final class ServerMain implements PropertiesConstants, MessageKeys
{
	private ServerMain()
	{
	}

	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println(Messages.getString("SERVERMAIN_USAGE"));
			System.exit(2);
		}
		try
		{
			JavaSideProperties.setPropsFile(args[0]);
			JavaSideProperties props = JavaSideProperties.getInstance();
			boolean debug = "true".equalsIgnoreCase(props.getProperty(JSIDE_LOGGING));
			ServerFactory.createServer(props.getProperty(JSIDE_SERVERTYPE), props, debug).start();
		}
		catch (JavaSidePropertiesException | ServerFactoryException | ServerException e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
