/*
 * Tests that DotNetSide.init fails with a DotNetSideException whose message is the DOTNETSIDE_INIT
 * text, a space, and then the specific bundle message.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.Test;

/**
 * DotNetSide.init rejects settings it cannot use, with the bundle's messages.
 */
public class DotNetSideInitTest
{
	static void assertInitFails(String message, Properties props)
	{
		try
		{
			DotNetSide.init(props);
			fail("no exception");
		}
		catch (DotNetSideException e)
		{
			assertEquals(Messages.getString("DOTNETSIDE_INIT") + " " + message, e.getMessage());
		}
	}

	@Test
	public void badSettingsAreRejected() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("dotNetSide.port", "8085");
		// A port with no server type is expected to fail with DOTNETSIDE_INIT_COMMON_2.
		assertInitFails(Messages.getString("DOTNETSIDE_INIT_COMMON_2"), props);

		props.setProperty("dotNetSide.serverType", "tcp");
		props.setProperty("dotNetSide.port", "eighty");
		// Once the server type is set, a port that is not a number fails with
		// DOTNETSIDE_INIT_COMMON_1.
		assertInitFails(Messages.getString("DOTNETSIDE_INIT_COMMON_1"), props);

		try
		{
			// A path that names no file fails with the properties-file message followed by the
			// path.
			DotNetSide.init("missing.properties");
			fail("no exception");
		}
		catch (DotNetSideException e)
		{
			assertEquals(Messages.getString("DOTNETSIDE_INIT") + " " + Messages.getString("JAVASIDEPROPERTIES_SETPROPSFILE")
				+ " missing.properties", e.getMessage());
		}
	}
}
