package com.jalvivik.jnbcore;

/**
 * A thread that serves the calls of one Java delegate from the .NET side.
 */
public abstract class AbstractDotNetCallbackListener extends Thread
{
	/**
	 * Asks the thread to stop serving.
	 */
	public abstract void terminate();
}
