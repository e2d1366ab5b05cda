/*
 * Java proxy exposing the .NET TargetReporter's static is1_1 query, forwarded through the current
 * server proxy.
 */
package com.jalvivik.jnbcore;

public class TargetReporter extends DotNetObjectBase
{
	protected TargetReporter(com.jalvivik.jnbcore.DotNetObjectBase.InternalConstructorMarker im, String cn) { super (im, cn); }
	protected TargetReporter(com.jalvivik.jnbcore.DotNetObjectBase.InternalConstructorMarker im, String cn, long id) { super (im, cn, id); }
	private final String dotNetType = "com.jalvivik.jnbcore.TargetReporter";
	private TargetReporter()
	{
		super(marker, "com.jalvivik.jnbproxy.TargetReporter");
	}

	public static boolean is1_1()
	{
		String[] parameterTypes = new String[0];
		Object[] convertedArgs = convertArgsFromJava(parameterTypes, new Object[0]);
		try
		{
			// Uses this thread's server if setServer was called with isGlobal false, otherwise the
			// global current server.
			IDotNetSideProxy localProxy = getCurrentDotNetSideProxy();
			return localProxy.booleanStaticCall("com.jalvivik.jnbcore.TargetReporter", "is1_1", parameterTypes, convertedArgs);
		}
		catch(Throwable th)
		{
			// Bridge exceptions go to ExceptionFactory.throwException with objMap, and false is
			// returned only if that call comes back. Errors are rethrown unchanged.
			if (th instanceof JNBException)
			{
				ExceptionFactory.throwException((JNBException) th, objMap);
				return false;
			}
			if (th instanceof java.lang.Error)
				throw ((java.lang.Error) th);
			throw ((java.lang.RuntimeException) th);
		}
	}
}
