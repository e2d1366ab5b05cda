package com.jalvivik.jnbcore;

/**
 * A checked exception of a call to the .NET side.
 */
public class JNBException extends Exception
{
	public JNBException()
	{
		super();
	}

	public JNBException(String message)
	{
		super(message);
	}
}
