package com.jalvivik.jnbcore;

/**
 * Values handed to the native entry with the assembly list. Nothing says what they carry, so
 * they answer the values their caller starts from.
 */
public class Utilities
{
	private Utilities()
	{
	}

	public static int getData2()
	{
		return 0;
	}

	public static int getData3()
	{
		return 0;
	}

	public static String getData5()
	{
		return "";
	}
}
