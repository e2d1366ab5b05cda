/*
 * STAND-IN, not the real .NET side. This runs the requests of the Java side on a few .NET types
 * that it plays itself (System.Object, TargetReporter, a sample type), with an object table of
 * its own, so that the project's client code can be run and tested without .NET.
 */
package com.jalvivik.stubs;

import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Runs one request's bytes and answers the reply's bytes.
 */
public class StandInRunner implements BinaryRequestConstants
{
	/** The sample type: Echo answers its argument, Invoke calls a delegate with the other arguments. */
	public static final String SAMPLE_TYPE = "StandIn.Sample";

	/** The runtime version this stand-in plays (setting standIn.runtimeVersion). */
	private String runtimeVersion;

	private final Map objects = new HashMap();
	private final Map ids = new IdentityHashMap();
	private long nextID = 1;
	private final StandInCallbacks callbacks = new StandInCallbacks(this);

	public StandInRunner(String runtimeVersion)
	{
		this.runtimeVersion = runtimeVersion;
	}

	/** An object of a .NET type that has no state of its own here. */
	static class DotNetObject
	{
		final String type;

		DotNetObject(String type)
		{
			this.type = type;
		}
	}

	/** A .NET array: its .NET type name and its elements. */
	static class DotNetArray extends DotNetObject
	{
		final Object elements;

		DotNetArray(String type, Object elements)
		{
			super(type);
			this.elements = elements;
		}
	}

	/** A .NET exception, thrown by a request and kept in the table like any object. */
	static class DotNetException extends Exception
	{
		final String type;
		final String stackTrace;

		DotNetException(String type, String message, String where)
		{
			super(message);
			this.type = type;
			this.stackTrace = "   at " + where;
		}
	}

	public synchronized int objectCount()
	{
		return objects.size();
	}

	public byte[] run(byte[] request)
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try
		{
			BinaryFormatter.Request req = BinaryFormatter.readRequest(new ByteArrayInputStream(request));
			Object result;
			try
			{
				result = toWire(execute(req));
			}
			catch (DotNetException e)
			{
				BinaryFormatter.writeExceptionReply(reply, e.type, register(e), e.getMessage(), e.stackTrace);
				return reply.toByteArray();
			}
			BinaryFormatter.writeReply(reply, result);
		}
		catch (IOException | SerializationException e)
		{
			reply.reset();
			try
			{
				BinaryFormatter.writeExceptionReply(reply, "System.Runtime.Serialization.SerializationException", 0, e.getMessage(), "");
			}
			catch (IOException e2)
			{
			}
		}
		return reply.toByteArray();
	}

	Object execute(BinaryFormatter.Request req) throws DotNetException
	{
		switch (req.kind)
		{
			case POLL:
				return null;
			case RELEASE:
				release(req.objID);
				return null;
			case GET_VALUE:
				return lookup(req.objID, "GetValue");
			case NEW:
				return construct(req.className, fromWire(req.args));
			case STATIC_CALL:
				return callStatic(req.className, req.memberName);
			case VIRTUAL_CALL:
				return callVirtual(lookup(req.objID, req.memberName), req.memberName, fromWire(req.args));
			default:
				return getProperty(lookup(req.objID, req.memberName), req.memberName);
		}
	}

	Object construct(String type, Object[] args) throws DotNetException
	{
		// Arguments are ignored for System.Object and the sample type here, unlike .NET, where
		// System.Object has only a parameterless constructor, so creating one with arguments finds
		// no constructor there.
		if (type.equals("System.Object") || type.equals(SAMPLE_TYPE))
		{
			return new DotNetObject(type);
		}
		if (type.equals(StandInCallbacks.DISPATCHER_TYPE) && args.length == 1)
		{
			return callbacks.newDispatcher(args);
		}
		throw classNotFound(type);
	}

	Object callStatic(String type, String member) throws DotNetException
	{
		if (!type.equals("com.jalvivik.jnbcore.TargetReporter"))
		{
			throw classNotFound(type);
		}
		if (!member.equals("is1_1"))
		{
			throw missingMember(type, member);
		}
		return Boolean.valueOf(runtimeVersion.equals("1.1"));
	}

	Object callVirtual(Object target, String member, Object[] args) throws DotNetException
	{
		if (member.equals("Equals") && args.length == 1)
		{
			return Boolean.valueOf(target == args[0]);
		}
		if (member.equals("GetHashCode") && args.length == 0)
		{
			return Integer.valueOf(System.identityHashCode(target));
		}
		if (target instanceof StandInCallbacks.Dispatcher)
		{
			return callbacks.call((StandInCallbacks.Dispatcher) target, member, args);
		}
		if (typeOf(target).equals(SAMPLE_TYPE) && member.equals("Invoke") && args.length >= 1 && args[0] instanceof StandInCallbacks.Delegate)
		{
			return callbacks.invoke(args);
		}
		if (typeOf(target).equals(SAMPLE_TYPE) && member.equals("Echo") && args.length == 1)
		{
			return args[0];
		}
		throw missingMember(typeOf(target), member);
	}

	Object getProperty(Object target, String name) throws DotNetException
	{
		if (target instanceof DotNetException && name.equals("Message"))
		{
			return ((DotNetException) target).getMessage();
		}
		if (target instanceof DotNetException && name.equals("StackTrace"))
		{
			return ((DotNetException) target).stackTrace;
		}
		throw missingMember(typeOf(target), name);
	}

	static String typeOf(Object obj)
	{
		if (obj instanceof DotNetObject)
		{
			return ((DotNetObject) obj).type;
		}
		if (obj instanceof DotNetException)
		{
			return ((DotNetException) obj).type;
		}
		return obj.getClass().getName();
	}

	static DotNetException classNotFound(String type)
	{
		return new DotNetException("com.jalvivik.jnbcore.DotNetClassNotFoundException",
			"The type " + type + " was not found.", "StandIn.Runner.FindType(" + type + ")");
	}

	static DotNetException missingMember(String type, String member)
	{
		return new DotNetException("System.MissingMemberException",
			"The member " + type + "." + member + " was not found.", "StandIn.Runner.FindMember(" + member + ")");
	}

	synchronized long register(Object obj)
	{
		Long id = (Long) ids.get(obj);
		if (id == null)
		{
			id = Long.valueOf(nextID++);
			ids.put(obj, id);
			objects.put(id, obj);
		}
		return id.longValue();
	}

	synchronized Object lookup(long id, String member) throws DotNetException
	{
		Object obj = objects.get(Long.valueOf(id));
		if (obj == null)
		{
			throw new DotNetException("System.ObjectDisposedException",
				"No object has the id " + id + ".", "StandIn.Runner.Lookup(" + member + ")");
		}
		return obj;
	}

	synchronized void release(long id)
	{
		Object obj = objects.remove(Long.valueOf(id));
		if (obj != null)
		{
			ids.remove(obj);
		}
	}

	/**
	 * Turns wire values into this side's objects: references become the objects they name, and
	 * arrays of an unsigned .NET type become arrays of its widened primitive.
	 */
	Object[] fromWire(Object[] args) throws DotNetException
	{
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++)
		{
			result[i] = fromWire(args[i]);
		}
		return result;
	}

	Object fromWire(Object value) throws DotNetException
	{
		if (value instanceof JNBDotNetCallback)
		{
			return callbacks.delegate(((JNBDotNetCallback) value).getCallbackID());
		}
		if (value instanceof JNBDotNetObjID)
		{
			return lookup(((JNBDotNetObjID) value).getObjID(), "argument");
		}
		if (value instanceof JNBArrayWrapper)
		{
			JNBArrayWrapper wrapper = (JNBArrayWrapper) value;
			Object elements = fromWire(wrapper.getArray());
			String type = wrapper.getArrayTypeStr();
			Class primitive = UNSIGNED.containsKey(type) ? (Class) UNSIGNED.get(type) : null;
			if (primitive != null && elements instanceof Object[])
			{
				Object[] boxed = (Object[]) elements;
				Object typed = Array.newInstance(primitive, boxed.length);
				for (int i = 0; i < boxed.length; i++)
				{
					Array.set(typed, i, boxed[i]);
				}
				elements = typed;
			}
			return new DotNetArray(type, elements);
		}
		if (value != null && value.getClass() == Object[].class)
		{
			return fromWire((Object[]) value);
		}
		return value;
	}

	private static final Map UNSIGNED = new HashMap();

	static
	{
		UNSIGNED.put("System.Byte[]", short.class);
		UNSIGNED.put("System.UInt16[]", int.class);
		UNSIGNED.put("System.UInt32[]", long.class);
		UNSIGNED.put("System.UInt64[]", float.class);
	}

	/**
	 * Turns this side's objects into wire values: objects go by reference, arrays with their type.
	 */
	Object toWire(Object value)
	{
		if (value instanceof DotNetArray)
		{
			DotNetArray array = (DotNetArray) value;
			return new JNBArrayWrapper(array.type, toWire(array.elements));
		}
		if (value instanceof DotNetObject || value instanceof DotNetException)
		{
			return new JNBDotNetObjID(register(value), typeOf(value));
		}
		if (value != null && value.getClass() == Object[].class)
		{
			Object[] in = (Object[]) value;
			Object[] out = new Object[in.length];
			for (int i = 0; i < in.length; i++)
			{
				out[i] = toWire(in[i]);
			}
			return out;
		}
		return value;
	}
}
