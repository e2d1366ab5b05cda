package com.jalvivik.jnbcore;

/**
 * An array together with the name of its type: a .NET name such as "System.UInt16[]", or a Java
 * array class name such as "[LSystem.Object;".
 */
public class JNBArrayWrapper
{
	private String arrayTypeStr;
	private Object theArray;

	public JNBArrayWrapper(String arrayTypeStr, Object theArray)
	{
		this.arrayTypeStr = arrayTypeStr;
		this.theArray = theArray;
	}

	public JNBArrayWrapper(Class arrayType, Object theArray)
	{
		this(arrayType.getName(), theArray);
	}

	public String getArrayTypeStr()
	{
		return arrayTypeStr;
	}

	public Object getArray()
	{
		return theArray;
	}
}
