/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package com.jalvivik.jnbcore;

public class JNBInternalException extends RuntimeException
{
	public JNBInternalException()
	{
		super();
	}

	public JNBInternalException(String message)
	{
		super(message);
	}
}
