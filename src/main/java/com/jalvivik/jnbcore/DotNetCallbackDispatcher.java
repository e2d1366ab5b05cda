package com.jalvivik.jnbcore;

/**
 * The proxy of the .NET side's dispatcher of one Java delegate's calls. DotNetCallbackListener
 * makes one for its callback id and loops: waitForCallback, then endCallback or
 * endCallbackException; killCallback ends it.
 */
public class DotNetCallbackDispatcher extends DotNetObjectBase
{
	protected DotNetCallbackDispatcher(InternalConstructorMarker im, String cn, long id) { super (im, cn, id); }
	private final String dotNetType = "com.jalvivik.jnbcore.DotNetCallbackDispatcher";

	/**
	 * Constructs the dispatcher of the callback id on the .NET side and binds this proxy to it.
	 */
	public DotNetCallbackDispatcher(long callbackID)
	{
		super(marker, "com.jalvivik.jnbcore.DotNetCallbackDispatcher");
		String[] parameterTypes = {"System.Int64"};
		Object[] convertedArgs = convertArgsFromJava(parameterTypes, new Object[] {Long.valueOf(callbackID)});
		try
		{
			register((JNBDotNetObjID) myDotNetSideProxy.constructorCall(dotNetType, parameterTypes, convertedArgs));
		}
		catch (JNBException e)
		{
			ExceptionFactory.throwException(e, objMap);
		}
	}

	/**
	 * The next call of the delegate, or null when none came in the .NET side's short wait. Its
	 * arguments are converted to the Java types of its signature, as the results of proxy calls
	 * are: a .NET object becomes its proxy.
	 */
	public DotNetCallbackInfo waitForCallback()
	{
		String[] parameterTypes = new String[0];
		Object[] convertedArgs = convertArgsFromJava(parameterTypes, new Object[0]);
		DotNetCallbackInfo info;
		try
		{
			info = (DotNetCallbackInfo) convertObjToJava(myDotNetSideProxy.objectVirtualCall(theObjID, "waitForCallback", parameterTypes, convertedArgs),
				"com.jalvivik.jnbcore.DotNetCallbackInfo", myDotNetSideProxy);
		}
		catch (JNBException e)
		{
			ExceptionFactory.throwException(e, objMap);
			return null;
		}
		if (info != null && info.getArguments() != null)
		{
			Object[] arguments = info.getArguments();
			String[] signature = info.getSignature();
			for (int i = 0; i < arguments.length; i++)
			{
				Class javaType = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertToJavaType(signature[i]));
				arguments[i] = convertObjToJava(arguments[i], javaType, myDotNetSideProxy);
			}
		}
		return info;
	}

	public void endCallback(Object resultContext, Object result)
	{
		answer("endCallback", resultContext, "System.Object", result);
	}

	public void endCallback(Object resultContext, String result)
	{
		answer("endCallback", resultContext, "System.String", result);
	}

	public void endCallback(Object resultContext, int result)
	{
		answer("endCallback", resultContext, "System.Int32", Integer.valueOf(result));
	}

	public void endCallback(Object resultContext, short result)
	{
		answer("endCallback", resultContext, "System.Int16", Short.valueOf(result));
	}

	public void endCallback(Object resultContext, long result)
	{
		answer("endCallback", resultContext, "System.Int64", Long.valueOf(result));
	}

	public void endCallback(Object resultContext, float result)
	{
		answer("endCallback", resultContext, "System.Single", Float.valueOf(result));
	}

	public void endCallback(Object resultContext, double result)
	{
		answer("endCallback", resultContext, "System.Double", Double.valueOf(result));
	}

	public void endCallback(Object resultContext, char result)
	{
		answer("endCallback", resultContext, "System.Char", Character.valueOf(result));
	}

	public void endCallback(Object resultContext, byte result)
	{
		answer("endCallback", resultContext, "System.SByte", Byte.valueOf(result));
	}

	public void endCallback(Object resultContext, boolean result)
	{
		answer("endCallback", resultContext, "System.Boolean", Boolean.valueOf(result));
	}

	/**
	 * The Java exception cannot cross as an object: the .NET side gets its text (class name and
	 * message) and throws an exception with it to the delegate's caller.
	 */
	public void endCallbackException(Object resultContext, Throwable exception)
	{
		answer("endCallbackException", resultContext, "System.String", exception.toString());
	}

	/**
	 * Ends the dispatcher: its next waitForCallback throws CallbackDisposedException.
	 */
	public void killCallback()
	{
		voidCall("killCallback", new String[0], new Object[0]);
	}

	private void answer(String methodName, Object resultContext, String resultType, Object result)
	{
		voidCall(methodName, new String[] {"System.Object", resultType}, new Object[] {resultContext, result});
	}

	private void voidCall(String methodName, String[] parameterTypes, Object[] args)
	{
		Object[] convertedArgs = convertArgsFromJava(parameterTypes, args);
		try
		{
			myDotNetSideProxy.voidVirtualCall(theObjID, methodName, parameterTypes, convertedArgs);
		}
		catch (JNBException e)
		{
			ExceptionFactory.throwException(e, objMap);
		}
	}

	/**
	 * The proxy of the exception that a killed dispatcher throws, .NET name
	 * "com.jalvivik.jnbcore.DotNetCallbackDispatcher+CallbackDisposedException".
	 */
	public static class CallbackDisposedException extends DotNetObjectBase
	{
		protected CallbackDisposedException(InternalConstructorMarker im, String cn, long id)
		{
			super(im, cn, id);
		}
	}
}
