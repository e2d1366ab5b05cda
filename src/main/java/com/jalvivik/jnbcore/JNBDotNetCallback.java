package com.jalvivik.jnbcore;

/**
 * A Java delegate as it is passed to the .NET side: its callback id, and whether its calls are
 * task-managed. The delegate itself stays in DotNetCallbackRegistry.
 */
public class JNBDotNetCallback
{
	private boolean isTaskManaged;
	private long callbackID;

	public JNBDotNetCallback(boolean isTaskManaged, long callbackID, Object theCallback)
	{
		this.isTaskManaged = isTaskManaged;
		this.callbackID = callbackID;
	}

	public boolean isTaskManaged()
	{
		return isTaskManaged;
	}

	public long getCallbackID()
	{
		return callbackID;
	}
}
