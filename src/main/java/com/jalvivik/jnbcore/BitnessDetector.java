package com.jalvivik.jnbcore;

public class BitnessDetector
{
	private BitnessDetector()
	{
	}

	/**
	 * Whether this JVM is a 32-bit one.
	 */
	public static boolean is32bit()
	{
		String model = System.getProperty("sun.arch.data.model");
		if (model != null)
		{
			return model.equals("32");
		}
		return !System.getProperty("os.arch").contains("64");
	}
}
