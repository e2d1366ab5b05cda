/*
 * ServerFactory.createServer must reject a null protocol and an unknown one with the bundle's
 * messages, and for the unknown one it appends the protocol's name.
 */
package com.jalvivik.jnbcore.server;

import static org.junit.Assert.*;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.Messages;

import java.util.Properties;

import org.junit.Test;

/**
 * ServerFactory rejects a protocol it cannot serve, with the bundle's messages (settings that are
 * not numbers: JavaSideServerTest).
 */
public class ServerFactoryTest
{
	/**
	 * Passes only for a ServerFactoryException with exactly this message; if a server is created,
	 * the test fails.
	 */
	static void assertCreateFails(String message, String protocol, Properties props)
	{
		try
		{
			ServerFactory.createServer(protocol, new JavaSideProperties(props), false);
			fail("no exception");
		}
		catch (ServerFactoryException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void missingAndUnknownProtocolsAreRejected()
	{
		Properties props = new Properties();
		assertCreateFails(Messages.getString("SERVERFACTORY_CREATESERVER_1"), null, props);
		assertCreateFails(Messages.getString("SERVERFACTORY_CREATESERVER_4") + " ftp", "ftp", props);
	}
}
