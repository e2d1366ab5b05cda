/*
 * Unchecked exception with an optional message; throwing it needs no throws clause.
 */
package com.jalvivik.jnbcore;

public class NotImplementedException extends RuntimeException
{
	public NotImplementedException()
	{
		super();
	}

	public NotImplementedException(String message)
	{
		super(message);
	}
}
