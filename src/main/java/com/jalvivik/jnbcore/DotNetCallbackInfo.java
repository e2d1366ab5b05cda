package com.jalvivik.jnbcore;

/**
 * Placeholder until the callbacks issue is done.
 */
public class DotNetCallbackInfo
{
	public String getMethodName()
	{
		throw new NotImplementedException();
	}

	public String[] getSignature()
	{
		throw new NotImplementedException();
	}

	public Object[] getArguments()
	{
		throw new NotImplementedException();
	}

	public Object getResultContext()
	{
		throw new NotImplementedException();
	}
}
