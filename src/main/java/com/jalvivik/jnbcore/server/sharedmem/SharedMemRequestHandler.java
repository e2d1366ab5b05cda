package com.jalvivik.jnbcore.server.sharedmem;

/**
 * The state of a shared memory setup in which the .NET side started this JVM.
 */
public class SharedMemRequestHandler
{
	/**
	 * True when the .NET side started this JVM and set javaEntry.
	 */
	public static boolean dotNetIsMaster = false;

	/**
	 * The path of the native entry, set by the .NET side when it is the master.
	 */
	public static String javaEntry = null;

	private SharedMemRequestHandler()
	{
	}
}
