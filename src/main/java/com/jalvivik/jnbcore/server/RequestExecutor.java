package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.BoxedValueFactory;
import com.jalvivik.jnbcore.DotNetClassRegistry;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;
import com.jalvivik.jnbcore.java50.EnumInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Runs the .NET side's requests on Java objects, for the workers of every server of this JVM.
 * Objects handed out by reference are kept in one table, id to object, until released.
 */
public final class RequestExecutor implements BinaryRequestConstants, MessageKeys
{
	private static Hashtable objects = new Hashtable();
	private static int nextID = 1;

	private RequestExecutor()
	{
	}

	/**
	 * Runs one request's bytes and answers the reply's bytes. Anything thrown becomes an exception
	 * reply: the class name, the id the exception is kept under, its message and stack trace.
	 */
	public static byte[] run(byte[] request)
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		try
		{
			BinaryFormatter.Request req = BinaryFormatter.readRequest(new ByteArrayInputStream(request));
			BinaryFormatter.writeReply(reply, toWire(execute(req)));
		}
		catch (Throwable t)
		{
			if (t instanceof InvocationTargetException)
			{
				t = t.getCause();
			}
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace));
			reply.reset();
			try
			{
				BinaryFormatter.writeExceptionReply(reply, t.getClass().getName(), register(t), t.getMessage(), trace.toString());
			}
			catch (IOException e)
			{
				// a ByteArrayOutputStream does not fail
			}
		}
		return reply.toByteArray();
	}

	private static Object execute(BinaryFormatter.Request req) throws Exception
	{
		switch (req.kind)
		{
			case POLL:
				return null;
			case RELEASE:
				objects.remove(Long.valueOf(req.objID));
				return null;
			case GET_VALUE:
				return new JNBDotNetValueObject(lookup(req.objID));
			case NEW:
				return findClass(req.className).getConstructor(types(req.paramTypes)).newInstance(fromWire(req.args));
			case STATIC_CALL:
				return findClass(req.className).getMethod(req.memberName, types(req.paramTypes)).invoke(null, fromWire(req.args));
			case VIRTUAL_CALL:
			{
				Object target = lookup(req.objID);
				return findMethod(target.getClass(), req.memberName, types(req.paramTypes)).invoke(target, fromWire(req.args));
			}
			default:
				return getProperty(lookup(req.objID), req.memberName, types(req.paramTypes), fromWire(req.args));
		}
	}

	/**
	 * A public field of that name, else its getter (getName or isName, taking the index if any).
	 */
	private static Object getProperty(Object target, String name, Class[] indexTypes, Object[] index) throws Exception
	{
		if (indexTypes.length == 0)
		{
			try
			{
				return target.getClass().getField(name).get(target);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Method getter;
		try
		{
			getter = findMethod(target.getClass(), "get" + suffix, indexTypes);
		}
		catch (NoSuchMethodException e)
		{
			getter = findMethod(target.getClass(), "is" + suffix, indexTypes);
		}
		return getter.invoke(target, index);
	}

	/**
	 * The public method; for an object of a class that is not public (an iterator, a view of a
	 * collection), the same method of a public superclass or interface, which can be called.
	 */
	private static Method findMethod(Class cls, String name, Class[] types) throws NoSuchMethodException
	{
		Method method = cls.getMethod(name, types);
		for (Class c = cls; c != null && !Modifier.isPublic(method.getDeclaringClass().getModifiers()); c = c.getSuperclass())
		{
			Class[] interfaces = c.getInterfaces();
			for (int i = -1; i < interfaces.length; i++)
			{
				Class candidate = (i < 0) ? c : interfaces[i];
				if (Modifier.isPublic(candidate.getModifiers()))
				{
					try
					{
						return candidate.getMethod(name, types);
					}
					catch (NoSuchMethodException e)
					{
					}
				}
			}
		}
		return method;
	}

	private static Class findClass(String name) throws ClassNotFoundException
	{
		Class cls = DotNetClassRegistry.getClass(name);
		if (cls == null)
		{
			throw new ClassNotFoundException(name);
		}
		return cls;
	}

	private static Class[] types(String[] names) throws ClassNotFoundException
	{
		Class[] types = new Class[names.length];
		for (int i = 0; i < names.length; i++)
		{
			types[i] = findClass(names[i]);
		}
		return types;
	}

	private static Object lookup(long id)
	{
		Object obj = objects.get(Long.valueOf(id));
		if (obj == null)
		{
			throw new IllegalArgumentException(Messages.getString("REQUESTEXECUTOR_NOOBJECT") + " " + id);
		}
		return obj;
	}

	private static synchronized long register(Object obj)
	{
		Long id = Long.valueOf(nextID++);
		objects.put(id, obj);
		return id.longValue();
	}

	/**
	 * References become the objects they name, objects by value the objects they carry.
	 */
	private static Object[] fromWire(Object[] args)
	{
		Object[] result = new Object[args.length];
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] instanceof JNBDotNetObjID)
			{
				result[i] = lookup(((JNBDotNetObjID) args[i]).getObjID());
			}
			else if (args[i] instanceof JNBDotNetValueObject)
			{
				result[i] = ((JNBDotNetValueObject) args[i]).getObject();
			}
			else
			{
				result[i] = args[i];
			}
		}
		return result;
	}

	/**
	 * A value the formatter carries goes as it is, an array of objects element by element; any
	 * other object is kept in the table and goes as its reference.
	 */
	private static Object toWire(Object value)
	{
		if (value == null || value instanceof Boolean || value instanceof Byte || value instanceof Short
			|| value instanceof Integer || value instanceof Long || value instanceof Float || value instanceof Double
			|| value instanceof Character || value instanceof String || value instanceof DotNetWrapper
			|| value instanceof JNBArrayWrapper || value instanceof JNBDotNetObjID || value instanceof JNBDotNetValueObject
			|| value instanceof JNBDotNetCallback || EnumInfo.isEnum(value.getClass())
			|| BoxedValueFactory.isSpecialBoxedValue(value)
			|| (value.getClass().isArray() && value.getClass().getComponentType().isPrimitive()) || value instanceof String[])
		{
			return value;
		}
		if (value instanceof Object[])
		{
			Object[] array = (Object[]) value;
			Object[] result = new Object[array.length];
			for (int i = 0; i < array.length; i++)
			{
				result[i] = toWire(array[i]);
			}
			return result;
		}
		return new JNBDotNetObjID(register(value), value.getClass().getName());
	}
}
