/*
 * STAND-IN, not the real .NET side. This is the Java half of the stand-in for the .NET side's own
 * native entry (stubs/c/javaentry.c), which the shared memory transport loads into the JVM. The C
 * code reports each call here: the init it got, the assembly list, and each request, which runs
 * on one StandInRunner in this JVM. Setting: standIn.runtimeVersion (default 4.0), read from the
 * Java side's properties or the system properties.
 */
package com.jalvivik.stubs;

import com.jalvivik.jnbcore.JavaSideProperties;

public class StandInJavaEntry
{
	/** The runner of every request of this process. */
	public static final StandInRunner runner =
		new StandInRunner(JavaSideProperties.getFromPropertiesOrSystem("standIn.runtimeVersion", "4.0"));

	/** The init the entry got, with its arguments, e.g. "dotNetInitAppBase(/base, 0)"; null before. */
	public static String initCall = null;

	/** The assemblies the entry was told to look for; null before setAssemblies. */
	public static String[] assemblies = null;

	private StandInJavaEntry()
	{
	}

	/**
	 * Records an init: its name, and each argument that overload has (null strings and a
	 * negative threading model stand for arguments it does not have).
	 */
	static void init(String name, String appConfig, String appBase, int apartmentThreadingModel)
	{
		StringBuilder call = new StringBuilder(name).append('(');
		String sep = "";
		for (Object arg : new Object[] {appConfig, appBase, Integer.valueOf(apartmentThreadingModel)})
		{
			if (arg != null && !arg.equals(Integer.valueOf(-1)))
			{
				call.append(sep).append(arg);
				sep = ", ";
			}
		}
		initCall = call.append(')').toString();
	}

	static void setAssemblies(String[] list)
	{
		assemblies = list;
	}

	static byte[] call(byte[] request)
	{
		return runner.run(request);
	}
}
