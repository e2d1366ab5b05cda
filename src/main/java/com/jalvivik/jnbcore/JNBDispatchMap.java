package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Maps a dispatcher path of the .NET side to its target id.
 */
public class JNBDispatchMap
{
	private static Hashtable targets = new Hashtable();

	static
	{
		targets.put("/JNBDotNetDispatcher", new Integer(1));
	}

	private JNBDispatchMap()
	{
	}

	public static Integer getTargetID(String path)
	{
		return (Integer) targets.get(path);
	}
}
