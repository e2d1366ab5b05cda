/*
 * Tests the sharedmem transport in process, with no server. Setup configures DotNetSide with the
 * native entry library from the native.dir system property, two assemblies, an app config and STA
 * threading. One test then checks runtime reporting, the init call that StandInJavaEntry records,
 * object equality and hashing, and the unknown-type error.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import com.jalvivik.stubs.StandInJavaEntry;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Java calls .NET in-process over the shared memory transport, on the stand-in native entry; no
 * server runs.
 */
public class SharedMemCallsTest
{
	@BeforeClass
	public static void init() throws Exception
	{
		Properties props = new Properties();
		props.setProperty("dotNetSide.serverType", "sharedmem");
		props.setProperty("dotNetSide.javaEntry", System.getProperty("native.dir") + "/libJNBJavaEntry.so");
		props.setProperty("dotNetSide.assemblyList", "First.dll;Second.dll");
		props.setProperty("dotNetSide.appConfig", "/opt/app.config");
		props.setProperty("dotNetSide.apartmentThreadingModel", "STA");
		DotNetSide.init(StandInFixture.write(props).getPath());
	}

	@Test
	public void callsRunInProcess() throws Exception
	{
		assertFalse(TargetReporter.is1_1());
		// StandInJavaEntry records its initialisation call as text, which must show the configured
		// app config path.
		assertEquals("dotNetInit(/opt/app.config, 0)", StandInJavaEntry.initCall);
		DotNetObjectBase a = TcpCallsTest.newObject();
		DotNetObjectBase b = TcpCallsTest.newObject();
		assertTrue(a.equals(a));
		assertFalse(a.equals(b));
		// The same object must give the same hash code on each call.
		assertEquals(a.hashCode(), a.hashCode());
		try
		{
			DotNetSide.getCurrentDotNetSideProxy().constructorCall("No.Such.Type", new String[0], new Object[0]);
			fail();
		}
		catch (JNBException e)
		{
			try
			{
				// The transport error must map to DotNetClassNotFoundException, with a message
				// that names the missing type.
				ExceptionFactory.throwException(e, null);
			}
			catch (DotNetClassNotFoundException dne)
			{
				assertTrue(dne.getMessage().contains("No.Such.Type"));
			}
		}
	}
}
