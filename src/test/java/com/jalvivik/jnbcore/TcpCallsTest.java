package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import com.jalvivik.stubs.StandInServer;

import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Java calls .NET over tcp, against the stand-in .NET side.
 */
public class TcpCallsTest
{
	static StandInServer standIn;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		Properties props = StandInFixture.props("tcp");
		standIn = StandInFixture.start(props);
		DotNetSide.init(StandInFixture.write(props).getPath());
	}

	static DotNetObjectBase newObject() throws JNBException
	{
		Object id = DotNetSide.getCurrentDotNetSideProxy().constructorCall("System.Object", new String[0], new Object[0]);
		return (DotNetObjectBase) DotNetObjectBase.convertObjToJava(id, "System.Object");
	}

	@Test
	public void targetReporterAnswersTheRuntimeVersion()
	{
		assertFalse(TargetReporter.is1_1());
	}

	@Test
	public void proxiesCompareThroughDotNetEquals() throws Exception
	{
		DotNetObjectBase a = newObject();
		DotNetObjectBase b = newObject();
		assertTrue(a.equals(a));
		assertFalse(a.equals(b));
		assertEquals(a.hashCode(), a.hashCode());
		assertNotEquals(a.hashCode(), b.hashCode());
	}
}
