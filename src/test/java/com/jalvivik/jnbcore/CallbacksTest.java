/*
 * Tests, against a .NET side over tcp started by StandInFixture, that Java lambdas implementing
 * DelegateMarker interfaces are passed as callbacks. It checks that they are called back with
 * converted arguments and that their results or exceptions come back through .NET. It also checks
 * that one delegate keeps one callback ID and one DotNetCallbackListener thread, and that
 * terminating that thread disposes the callback. Every test goes through invoke on the one Sample
 * object created in startStandIn.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import System.BoxedLong;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Java delegates passed to the stand-in .NET side over tcp are called back.
 */
public class CallbacksTest
{
	/**
	 * An interface is taken as a delegate by extending DelegateMarker; Invoke is the method the
	 * .NET side calls back.
	 */
	interface Handler extends DelegateMarker
	{
		Object Invoke(int n, String s, int[] a, DotNetObjectBase o);
	}

	interface Names extends DelegateMarker
	{
		String Invoke(String[] names);
	}

	/** A broken callback leaves the .NET call waiting for its answer. */
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	/**
	 * The object ID of the StandIn.Sample instance, set once in startStandIn and used by every
	 * invoke.
	 */
	static long sampleID;

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		Properties props = StandInFixture.props("tcp");
		StandInFixture.start(props);
		DotNetSide.init(StandInFixture.write(props).getPath());
		// The constructor answers a JNBDotNetObjID, whose ID names the object in later virtual
		// calls.
		sampleID = ((JNBDotNetObjID) DotNetSide.getCurrentDotNetSideProxy().constructorCall("StandIn.Sample", new String[0], new Object[0])).getObjID();
	}

	/** Sample.Invoke(handler, args...), as a proxy of the sample type would call it. */
	static Object invoke(Object... args)
	{
		String[] types = new String[args.length];
		// Every argument is declared System.Object, so each value is converted by its runtime
		// type, and the delegate becomes a callback.
		java.util.Arrays.fill(types, "System.Object");
		try
		{
			return DotNetSide.getCurrentDotNetSideProxy().objectVirtualCall(sampleID, "Invoke", types, DotNetObjectBase.convertArgsFromJava(types, args));
		}
		catch (JNBException e)
		{
			// Turns the JNBException into the matching Java exception, which the tests catch as
			// DotNetSideException or CallbackDisposedException.
			ExceptionFactory.throwException(e, DotNetObjectBase.objMap);
			return null;
		}
	}

	static Set listeners()
	{
		Set result = new HashSet();
		// Listeners are found among all live threads by their type, so the set also holds threads
		// started by earlier tests.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof DotNetCallbackListener)
				result.add(t);
		}
		return result;
	}

	@Test
	public void delegateGetsTheArgumentsAndItsResultComesBack() throws Exception
	{
		DotNetObjectBase obj = (DotNetObjectBase) DotNetObjectBase.convertObjToJava(
			DotNetSide.getCurrentDotNetSideProxy().constructorCall("System.Object", new String[0], new Object[0]), "System.Object");
		Object[] results = {7, true, "seven", new BoxedLong(7)};
		Object[][] got = new Object[1][];
		Handler h = (n, s, a, o) -> {
			got[0] = new Object[] {n, s, a, o};
			return results[n];
		};
		// Each result comes back converted: BoxedLong(7) arrives as the Long 7L and the others
		// come back unchanged. Because results[n] is picked by the int argument, i selects both
		// the input and the expected output.
		Object[] expected = {7, true, "seven", 7L};
		for (int i = 0; i < results.length; i++)
		{
			assertEquals(expected[i], invoke(h, i, "s" + i, new int[] {i, 2}, obj));
			// assertArrayEquals compares nested arrays element by element, so the int[] received
			// must equal {i, 2}, and obj must equal the proxy passed in.
			assertArrayEquals(new Object[] {i, "s" + i, new int[] {i, 2}, obj}, got[0]);
		}
	}

	@Test
	public void delegateTakesAStringArray()
	{
		Names h = names -> String.join("+", names);
		// A null element of a string array survives the round trip, and String.join writes it as
		// "null".
		assertEquals("ada+null+grace", invoke(h, new String[] {"ada", null, "grace"}));
	}

	@Test
	public void exceptionInInvokeOrAMismatchedArgumentComesBackAsDotNetException()
	{
		Handler h = (n, s, a, o) -> {
			throw new IllegalStateException("no " + s);
		};
		try
		{
			// An exception thrown inside Invoke reaches Java as a DotNetSideException whose
			// message names its type and text.
			invoke(h, 1, "way", null, null);
			fail();
		}
		catch (DotNetSideException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("IllegalStateException: no way"));
		}
		try
		{
			// A String where Invoke expects an int makes the call fail with
			// IllegalArgumentException, which is also reported through .NET.
			invoke(h, "one", "way", null, null);
			fail();
		}
		catch (DotNetSideException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("IllegalArgumentException"));
		}
	}

	@Test
	public void sameDelegateKeepsOneIdAndOneListener()
	{
		Set before = listeners();
		Handler h = (n, s, a, o) -> null;
		JNBDotNetCallback first = (JNBDotNetCallback) DotNetObjectBase.convertArgFromJava("System.Object", h);
		JNBDotNetCallback second = (JNBDotNetCallback) DotNetObjectBase.convertArgFromJava("System.Object", h);
		// Converting the same delegate twice yields one callback ID and starts only one new
		// listener thread.
		assertEquals(first.getCallbackID(), second.getCallbackID());
		assertEquals(before.size() + 1, listeners().size());
	}

	@Test
	public void terminatedListenerKillsItsCallbackAndEnds() throws Exception
	{
		Set before = listeners();
		Handler h = (n, s, a, o) -> n;
		// The first invoke of a new delegate starts its listener; the set difference below
		// isolates that thread.
		assertEquals(1, invoke(h, 1, "", null, null));
		Set after = listeners();
		after.removeAll(before);
		DotNetCallbackListener listener = (DotNetCallbackListener) after.iterator().next();
		// After terminate and join, the listener must be dead, and a further call on the delegate
		// is refused as disposed.
		listener.terminate();
		listener.join(5000);
		assertFalse(listener.isAlive());
		try
		{
			invoke(h, 1, "", null, null);
			fail();
		}
		catch (DotNetCallbackDispatcher.CallbackDisposedException e)
		{
		}
	}
}
