package com.jalvivik.jnbcore.java50;

public class EnumInfo
{
	private EnumInfo()
	{
	}

	/**
	 * True for a Java enum class, and for the class of an enum constant that has a body.
	 */
	public static boolean isEnum(Class cls)
	{
		return cls.isEnum() || (cls.getSuperclass() != null && cls.getSuperclass().isEnum());
	}
}
