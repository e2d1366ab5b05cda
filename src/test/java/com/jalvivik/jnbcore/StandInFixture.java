package com.jalvivik.jnbcore;

import com.jalvivik.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Properties;

/**
 * Starts stand-in .NET sides on free ports of this machine, and writes the properties that point
 * the Java side at them.
 */
class StandInFixture
{
	static int freePort() throws IOException
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	/** The properties of a server of the given type on localhost and a free port. */
	static Properties props(String serverType) throws IOException
	{
		Properties props = new Properties();
		props.setProperty("dotNetSide.serverType", serverType);
		props.setProperty("dotNetSide.host", "localhost");
		props.setProperty("dotNetSide.port", Integer.toString(freePort()));
		return props;
	}

	static StandInServer start(Properties props) throws IOException
	{
		return new StandInServer(props).startInBackground();
	}

	static File write(Properties props) throws IOException
	{
		File file = File.createTempFile("standin", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file))
		{
			props.store(out, null);
		}
		return file;
	}
}
