package com.jalvivik.jnbcore;

/**
 * One call of a Java delegate by the .NET side, as DotNetCallbackDispatcher.waitForCallback
 * answers it by value: the name of the method, the .NET type names of its parameters, its
 * arguments, and the context that endCallback or endCallbackException answers. The formatter
 * makes it with the no-argument constructor and sets the fields by name.
 */
public class DotNetCallbackInfo
{
	private String methodName;
	private String[] signature;
	private Object[] arguments;
	private Object resultContext;

	public String getMethodName()
	{
		return methodName;
	}

	public String[] getSignature()
	{
		return signature;
	}

	public Object[] getArguments()
	{
		return arguments;
	}

	public Object getResultContext()
	{
		return resultContext;
	}
}
