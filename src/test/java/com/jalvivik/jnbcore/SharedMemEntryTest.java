/*
 * Sets up a shared-memory server from in-memory properties. It then checks the x64 entry file the
 * transport resolves in the directory, the app-base init call with 0 for the STA setting, and the
 * trimmed assembly list.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.stubs.StandInJavaEntry;

import java.io.File;
import java.util.Properties;

import org.junit.Test;

/**
 * The shared memory transport finds the native entry in a directory and picks the init its
 * settings call for.
 */
public class SharedMemEntryTest
{
	@Test
	public void directoryEntryAndStaInitWithAppBase() throws Exception
	{
		// If the native.dir property is unset, string concatenation makes the path start with
		// "null".
		String dir = System.getProperty("native.dir") + "/entrydir";
		Properties props = new Properties();
		props.setProperty("dotNetSide.serverType", "sharedmem");
		props.setProperty("dotNetSide.javaEntry", dir);
		props.setProperty("dotNetSide.appBase", "/opt/app");
		props.setProperty("dotNetSide.apartmentThreadingModel", "STA");
		// The names are separated by a semicolon and a space, and the assertion below expects them
		// trimmed and in order.
		props.setProperty("dotNetSide.assemblyList", "First.dll; Second.dll");
		DotNetSide.init(props);
		assertFalse(TargetReporter.is1_1());
		assertEquals(new File(dir, "JNBJavaEntry_x64.dll").getPath(), SharedMemClientTransport.resolveEntry(dir));
		assertEquals("dotNetInitAppBase(/opt/app, 0)", StandInJavaEntry.initCall);
		assertArrayEquals(new String[] {"First.dll", "Second.dll"}, StandInJavaEntry.assemblies);
	}
}
