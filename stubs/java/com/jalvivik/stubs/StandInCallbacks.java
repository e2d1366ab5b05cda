/*
 * STAND-IN, not the real .NET side. Plays the .NET side's part of callbacks for StandInRunner:
 * a Java delegate argument becomes a callable that queues an invocation and waits for its
 * answer, and the dispatcher type that the Java side's listener constructs hands those
 * invocations out (waitForCallback) and takes their answers (endCallback, endCallbackException).
 */
package com.jalvivik.stubs;

import com.jalvivik.jnbcore.JNBDotNetValueObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

class StandInCallbacks
{
	static final String DISPATCHER_TYPE = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";
	static final String DISPOSED_TYPE = DISPATCHER_TYPE + "+CallbackDisposedException";
	static final String INFO_TYPE = "com.jalvivik.jnbcore.DotNetCallbackInfo";

	/** How long waitForCallback waits for an invocation before it answers null. */
	static final long WAIT_MILLIS = 500;

	private final StandInRunner runner;
	/** Callback id to its channel, made by whichever comes first: the delegate or the dispatcher. */
	private final Map channels = new HashMap();
	private final AtomicLong nextContext = new AtomicLong(1);

	StandInCallbacks(StandInRunner runner)
	{
		this.runner = runner;
	}

	/** The invocations of one callback id: queued ones, and those not yet answered by context. */
	static class Channel
	{
		final LinkedBlockingQueue queue = new LinkedBlockingQueue();
		final Map pending = new HashMap();
		boolean killed;
	}

	/** A Java delegate as an argument of a .NET call. */
	static class Delegate
	{
		final Channel channel;

		Delegate(Channel channel)
		{
			this.channel = channel;
		}
	}

	/** The dispatcher object of one callback id. */
	static class Dispatcher extends StandInRunner.DotNetObject
	{
		final Channel channel;

		Dispatcher(Channel channel)
		{
			super(DISPATCHER_TYPE);
			this.channel = channel;
		}
	}

	/** One call of a delegate: its context, arguments and signature, then its answer. */
	static class Invocation
	{
		final Long context;
		final Object[] args;
		boolean answered;
		Object result;
		StandInRunner.DotNetException exception;

		Invocation(Long context, Object[] args)
		{
			this.context = context;
			this.args = args;
		}

		synchronized void answer(Object result, StandInRunner.DotNetException exception)
		{
			this.result = result;
			this.exception = exception;
			answered = true;
			notifyAll();
		}

		synchronized Object await() throws StandInRunner.DotNetException
		{
			while (!answered)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					throw new StandInRunner.DotNetException("System.Threading.ThreadInterruptedException", e.toString(), "StandIn.Callbacks.Invoke");
				}
			}
			if (exception != null)
			{
				throw exception;
			}
			return result;
		}
	}

	synchronized Channel channel(long callbackID)
	{
		Channel channel = (Channel) channels.get(Long.valueOf(callbackID));
		if (channel == null)
		{
			channel = new Channel();
			channels.put(Long.valueOf(callbackID), channel);
		}
		return channel;
	}

	Object delegate(long callbackID)
	{
		return new Delegate(channel(callbackID));
	}

	Object newDispatcher(Object[] args)
	{
		return new Dispatcher(channel(((Number) args[0]).longValue()));
	}

	/** Sample.Invoke: calls the delegate (the first argument) with the others and answers its result. */
	Object invoke(Object[] args) throws StandInRunner.DotNetException
	{
		Channel channel = ((Delegate) args[0]).channel;
		Invocation invocation = new Invocation(Long.valueOf(nextContext.getAndIncrement()), Arrays.copyOfRange(args, 1, args.length));
		synchronized (channel)
		{
			if (channel.killed)
			{
				throw disposed("Invoke");
			}
			channel.pending.put(invocation.context, invocation);
			channel.queue.add(invocation);
		}
		return invocation.await();
	}

	Object call(Dispatcher dispatcher, String member, Object[] args) throws StandInRunner.DotNetException
	{
		Channel channel = dispatcher.channel;
		if (member.equals("waitForCallback"))
		{
			synchronized (channel)
			{
				if (channel.killed)
				{
					throw disposed(member);
				}
			}
			Invocation invocation;
			try
			{
				invocation = (Invocation) channel.queue.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				invocation = null;
			}
			return (invocation == null) ? null : info(invocation);
		}
		if (member.equals("killCallback"))
		{
			synchronized (channel)
			{
				channel.killed = true;
				channel.queue.clear();
				for (Iterator it = channel.pending.values().iterator(); it.hasNext();)
				{
					((Invocation) it.next()).answer(null, disposed("Invoke"));
				}
				channel.pending.clear();
			}
			return null;
		}
		if ((member.equals("endCallback") || member.equals("endCallbackException")) && args.length == 2)
		{
			Invocation invocation;
			synchronized (channel)
			{
				invocation = (Invocation) channel.pending.remove(args[0]);
			}
			if (invocation == null)
			{
				throw new StandInRunner.DotNetException("System.ArgumentException",
					"No call waits for the result context " + args[0] + ".", "StandIn.Callbacks." + member);
			}
			if (member.equals("endCallback"))
			{
				invocation.answer(args[1], null);
			}
			else
			{
				invocation.answer(null, new StandInRunner.DotNetException("System.Exception", (String) args[1], "StandIn.Callbacks.Invoke"));
			}
			return null;
		}
		throw StandInRunner.missingMember(DISPATCHER_TYPE, member);
	}

	/**
	 * The DotNetCallbackInfo of an invocation, by value: the formatter writes the fields of the
	 * object of that class name, so one is made and its fields are set by name.
	 */
	private Object info(Invocation invocation) throws StandInRunner.DotNetException
	{
		String[] signature = new String[invocation.args.length];
		for (int i = 0; i < signature.length; i++)
		{
			signature[i] = dotNetType(invocation.args[i]);
		}
		try
		{
			Class cls = Class.forName(INFO_TYPE);
			Constructor ct = cls.getDeclaredConstructor();
			ct.setAccessible(true);
			Object info = ct.newInstance();
			set(info, "methodName", "Invoke");
			set(info, "signature", signature);
			set(info, "arguments", runner.toWire(invocation.args));
			set(info, "resultContext", invocation.context);
			return new JNBDotNetValueObject(info);
		}
		catch (ReflectiveOperationException e)
		{
			throw new StandInRunner.DotNetException("System.TypeLoadException", e.toString(), "StandIn.Callbacks.WaitForCallback");
		}
	}

	private static void set(Object obj, String name, Object value) throws ReflectiveOperationException
	{
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	private static final Map DOTNET_NAMES = new HashMap();

	static
	{
		Object[][] names = {
			{Boolean.class, boolean.class, "System.Boolean"}, {Byte.class, byte.class, "System.SByte"},
			{Short.class, short.class, "System.Int16"}, {Integer.class, int.class, "System.Int32"},
			{Long.class, long.class, "System.Int64"}, {Float.class, float.class, "System.Single"},
			{Double.class, double.class, "System.Double"}, {Character.class, char.class, "System.Char"},
			{String.class, String.class, "System.String"}, {Object.class, Object.class, "System.Object"}};
		for (int i = 0; i < names.length; i++)
		{
			DOTNET_NAMES.put(names[i][0], names[i][2]);
			DOTNET_NAMES.put(names[i][1], names[i][2]);
		}
	}

	/** The .NET type name of an argument of this side. */
	static String dotNetType(Object value)
	{
		if (value == null)
		{
			return "System.Object";
		}
		Class cls = value.getClass();
		if (cls.isArray())
		{
			String element = (String) DOTNET_NAMES.get(cls.getComponentType());
			return ((element == null) ? "System.Object" : element) + "[]";
		}
		String name = (String) DOTNET_NAMES.get(cls);
		return (name == null) ? StandInRunner.typeOf(value) : name;
	}

	static StandInRunner.DotNetException disposed(String member)
	{
		return new StandInRunner.DotNetException(DISPOSED_TYPE, "The callback was disposed.", "StandIn.Callbacks." + member);
	}
}
