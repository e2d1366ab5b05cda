package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import com.jalvivik.stubs.StandInRunner;
import com.jalvivik.stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

import System.BoxedUInt;

/**
 * Java calls .NET over tcp, against the stand-in .NET side.
 */
public class TcpCallsTest
{
	static StandInServer standIn;
	/**
	 * Object id of the sample instance created once in startStandIn.
	 */
	static long sample;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		Properties props = StandInFixture.props("tcp");
		standIn = StandInFixture.start(props);
		DotNetSide.init(StandInFixture.write(props).getPath());
		// This must follow init, because proxy() answers the current Java side proxy.
		sample = ((JNBDotNetObjID) proxy().constructorCall(StandInRunner.SAMPLE_TYPE, new String[0], new Object[0])).getObjID();
	}

	static IDotNetSideProxy proxy()
	{
		return DotNetSide.getCurrentDotNetSideProxy();
	}

	/**
	 * Constructs a System.Object on the current server and wraps the returned id as a Java proxy,
	 * so each call yields a distinct .NET object.
	 */
	static DotNetObjectBase newObject() throws JNBException
	{
		return (DotNetObjectBase) DotNetObjectBase.convertObjToJava(proxy().constructorCall("System.Object", new String[0], new Object[0]), "System.Object");
	}

	/** Sends a value to the sample's Echo as the given .NET type and converts the answer back. */
	static Object echo(Object value, String dotNetType, Class javaType) throws JNBException
	{
		// The argument is converted to its wire form and the answer back to javaType, so each echo
		// exercises both directions of conversion.
		Object arg = DotNetObjectBase.convertArgFromJava(dotNetType, value);
		Object back = proxy().objectVirtualCall(sample, "Echo", new String[] {dotNetType}, new Object[] {arg});
		return DotNetObjectBase.convertObjToJava(back, javaType);
	}

	/**
	 * Passes only for a DotNetSideException with exactly this message; any other exception type
	 * propagates and fails the test.
	 */
	static void assertThrowsMessage(String message, Runnable r)
	{
		try
		{
			r.run();
			fail("no exception");
		}
		catch (DotNetSideException e)
		{
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * The marker interfaces make these types travel as an enum proxy and by value in
	 * valuesTravelBothWays.
	 */
	enum Color implements EnumProxyMarker { RED, GREEN }

	static class Point implements ByValueMarker
	{
		int x;
		String label;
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
		// The test expects two distinct .NET objects to give different hash codes.
		assertNotEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void anUnknownTypeThrowsDotNetClassNotFoundException() throws Exception
	{
		try
		{
			proxy().constructorCall("No.Such.Type", new String[0], new Object[0]);
			fail("no exception");
		}
		catch (JNBException e)
		{
			try
			{
				// Turns the raw JNBException into its typed Java exception; an unknown type is
				// expected to come out as DotNetClassNotFoundException.
				ExceptionFactory.throwException(e, DotNetObjectBase.objMap);
			}
			catch (DotNetClassNotFoundException dnc)
			{
				assertEquals("The type No.Such.Type was not found.", dnc.getMessage());
				assertEquals("com.jalvivik.jnbcore.DotNetClassNotFoundException: " + dnc.getMessage(), dnc.toString());
				// printStackTrace is expected to print the .NET stack trace to System.out, so
				// stdout is redirected and restored before any assertion can fail.
				PrintStream out = System.out;
				ByteArrayOutputStream printed = new ByteArrayOutputStream();
				System.setOut(new PrintStream(printed));
				dnc.printStackTrace();
				System.setOut(out);
				assertTrue(printed.toString().contains("No.Such.Type"));
				assertEquals(dnc.dotNetExceptionStackTrace + System.lineSeparator(), printed.toString());
				return;
			}
		}
		fail("no DotNetClassNotFoundException");
	}

	@Test
	public void callsGoToTheChosenServer() throws Exception
	{
		Properties old = StandInFixture.props("tcp");
		old.setProperty("standIn.runtimeVersion", "1.1");
		StandInFixture.start(old);
		DotNetSide.addServer("old", StandInFixture.write(old).getPath());
		DotNetSide.addServer("oldToo", old);
		// With false, the switch applies to the calling thread only, as a new thread still sees
		// the default server.
		DotNetSide.setServer("old", false);
		assertTrue(TargetReporter.is1_1());
		assertEquals("old", DotNetSide.currentServer());
		FutureTask<Boolean> otherThread = new FutureTask<Boolean>(TargetReporter::is1_1);
		new Thread(otherThread).start();
		assertFalse(otherThread.get());

		// The one-argument setServer also reaches other threads, since the new thread now answers
		// true.
		DotNetSide.setServer("oldToo");
		otherThread = new FutureTask<Boolean>(TargetReporter::is1_1);
		new Thread(otherThread).start();
		assertTrue(otherThread.get());
		// A proxy reports the server it was created on.
		assertEquals("oldToo", DotNetSide.boundServer(newObject()));

		DotNetSide.resetDefaultServer();
		assertFalse(TargetReporter.is1_1());
		assertEquals("default", DotNetSide.currentServer());

		String duplicate = Messages.getString("DOTNETSIDE_ADDSERVER_1");
		// Registering a name twice, the built-in "default" included, fails with the bundle's
		// message followed by the name.
		assertThrowsMessage(duplicate + " old", () -> DotNetSide.addServer("old", old));
		assertThrowsMessage(duplicate + " default", () -> DotNetSide.addServer("default", old));
		assertThrowsMessage(Messages.getString("DOTNETSIDE_SETSERVER") + " none", () -> DotNetSide.setServer("none"));
	}

	@Test
	public void isAliveFollowsTheServer() throws Exception
	{
		Properties props = StandInFixture.props("tcp");
		StandInServer other = StandInFixture.start(props);
		DotNetSide.addServer("other", props);
		assertTrue(DotNetSide.isAlive());
		assertTrue(DotNetSide.isAlive("other"));
		other.stop();
		assertFalse(DotNetSide.isAlive("other"));
		assertThrowsMessage(Messages.getString("DOTNETSIDE_ISALIVE") + " none", () -> DotNetSide.isAlive("none"));
	}

	@Test
	public void disposeReleasesTheDotNetObjectOnce() throws Exception
	{
		DotNetObjectBase a = newObject();
		DotNetObjectBase b = newObject();
		// Read after both objects exist; disposing a must lower the count by exactly one.
		int count = standIn.runner.objectCount();
		a.dotNetDispose();
		assertEquals(count - 1, standIn.runner.objectCount());
		int requests = standIn.requests;
		a.dotNetDispose();
		assertEquals(requests, standIn.requests);
		// Releases every remaining proxy, so a direct call on b's id then fails on the .NET side
		// with ObjectDisposedException.
		DotNetSide.disposeAll();
		try
		{
			proxy().intVirtualCall(b.theObjID, "GetHashCode", new String[0], new Object[0]);
			fail("the object was not released");
		}
		catch (JNBDotNetException e)
		{
			assertEquals("System.ObjectDisposedException", e.getClassNameStr());
		}
	}

	@Test
	public void valuesTravelBothWays() throws Exception
	{
		assertEquals(42, echo(42, "System.Int32", int.class));
		assertEquals("hello", echo("hello", "System.String", String.class));
		assertArrayEquals(new int[] {1, 2}, (int[]) echo(new int[] {1, 2}, "System.Int32[]", int[].class));
		assertArrayEquals(new String[] {"a", null}, (String[]) echo(new String[] {"a", null}, "System.String[]", String[].class));
		// Integers sent as System.UInt16[] return as int[]; 65535, the largest UInt16, must
		// survive unchanged.
		assertArrayEquals(new int[] {1, 65535}, (int[]) echo(new Integer[] {1, 65535}, "System.UInt16[]", int[].class));
		// 4000000000 exceeds Integer.MAX_VALUE but fits UInt32, so it is sent boxed and read back
		// as a long.
		assertEquals(4000000000L, ((BoxedUInt) echo(new BoxedUInt(4000000000L), "System.UInt32", DotNetObjectBase.class)).unboxToJava());
		assertEquals(7, BoxedValueFactory.unbox(echo(BoxedValueFactory.box(7), "System.Object", DotNetObjectBase.class)));
		// An enum returns as the very same constant.
		assertSame(Color.GREEN, echo(Color.GREEN, "Color", Color.class));

		Point p = new Point();
		p.x = 3;
		p.label = "three";
		Point back = (Point) echo(p, "Point", Point.class);
		// A by-value class returns as a new instance with equal fields.
		assertNotSame(p, back);
		assertEquals(3, back.x);
		assertEquals("three", back.label);

		DotNetObjectBase a = newObject();
		// A proxy returns as the identical Java object, and an array of proxies keeps its runtime
		// component type and element identity.
		assertSame(a, echo(a, "System.Object", DotNetObjectBase.class));
		Object proxies = Array.newInstance(a.getClass(), 2);
		Array.set(proxies, 0, a);
		Array.set(proxies, 1, newObject());
		Object[] proxiesBack = (Object[]) echo(proxies, "System.Object[]", proxies.getClass());
		assertEquals(proxies.getClass(), proxiesBack.getClass());
		assertSame(a, proxiesBack[0]);
		assertSame(Array.get(proxies, 1), proxiesBack[1]);
	}

	@Test
	public void largeMessagesTravelCompressedUnlessTurnedOff() throws Exception
	{
		// 100000 'x' characters, large and highly repetitive, so both request and reply are
		// expected to be compressed.
		String large = new String(new char[100000]).replace('\0', 'x');
		assertEquals(large, echo(large, "System.String", String.class));
		assertTrue(standIn.lastRequestCompressed);
		assertTrue(standIn.lastReplyCompressed);
		// One million seeded random bytes; only the round trip is checked.
		byte[] noise = new byte[1000000];
		new Random(1).nextBytes(noise);
		assertArrayEquals(noise, (byte[]) echo(noise, "System.SByte[]", byte[].class));
		// A small message is expected to travel uncompressed.
		echo("small", "System.String", String.class);
		assertFalse(standIn.lastRequestCompressed);
		// Turns compression off for request and reply alike; finally clears it so other tests
		// still compress.
		System.setProperty("javaSide.noCompress", "true");
		try
		{
			assertEquals(large, echo(large, "System.String", String.class));
			assertFalse(standIn.lastRequestCompressed);
			assertFalse(standIn.lastReplyCompressed);
		}
		finally
		{
			System.clearProperty("javaSide.noCompress");
		}
	}
}
