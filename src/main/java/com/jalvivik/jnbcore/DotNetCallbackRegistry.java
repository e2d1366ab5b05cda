package com.jalvivik.jnbcore;

/**
 * Placeholder until the callbacks issue is done.
 */
public class DotNetCallbackRegistry
{
	public static DotNetCallbackRegistry getInstance()
	{
		throw new NotImplementedException();
	}

	public long registerCallback(Object callback)
	{
		throw new NotImplementedException();
	}
}
