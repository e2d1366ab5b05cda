package com.jalvivik.jnbcore;

import java.util.IdentityHashMap;

/**
 * Gives each Java delegate passed to the .NET side a callback id, and starts one
 * DotNetCallbackListener for it. The same delegate object passed again keeps its id and listener.
 */
public class DotNetCallbackRegistry
{
	private static DotNetCallbackRegistry instance = new DotNetCallbackRegistry();

	/**
	 * Delegate object to its id, by identity: two delegates that are equal are still two.
	 */
	private IdentityHashMap callbackIDs = new IdentityHashMap();
	private long nextCallbackID = 1;

	private DotNetCallbackRegistry()
	{
	}

	public static DotNetCallbackRegistry getInstance()
	{
		return instance;
	}

	/**
	 * The listener is a daemon thread, so a delegate never keeps the JVM alive.
	 */
	public synchronized long registerCallback(Object callback)
	{
		Long callbackID = (Long) callbackIDs.get(callback);
		if (callbackID == null)
		{
			callbackID = Long.valueOf(nextCallbackID++);
			callbackIDs.put(callback, callbackID);
			DotNetCallbackListener listener = new DotNetCallbackListener(callbackID.longValue(), callback);
			listener.setDaemon(true);
			listener.start();
		}
		return callbackID.longValue();
	}
}
