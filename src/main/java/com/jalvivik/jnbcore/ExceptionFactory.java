package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Throws the Java form of an exception of the .NET side.
 */
public class ExceptionFactory
{
	private ExceptionFactory()
	{
	}

	/**
	 * Throws the proxy of the exception's .NET class, bound to the .NET exception object, or a
	 * DotNetSideException with its message where no proxy class exists.
	 */
	public static void throwException(JNBException e, Hashtable objMap)
	{
		if (e instanceof JNBDotNetException)
		{
			JNBDotNetException dne = (JNBDotNetException) e;
			String className = DotNetArgTypeConverter.convertNested(dne.getClassNameStr());
			Class cls = DotNetClassRegistry.getClass(className);
			if (cls != null && DotNetObjectBase.class.isAssignableFrom(cls))
			{
				DotNetObjectBase exc = DotNetObjectBase.createInstance(className, dne.getObjectID());
				if (exc != null)
				{
					exc.dotNetExceptionStackTrace = dne.getDotNetStackTrace();
					throw exc;
				}
			}
		}
		throw new DotNetSideException(e.getMessage());
	}
}
