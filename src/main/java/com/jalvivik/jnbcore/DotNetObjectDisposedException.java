/*
 * Unchecked exception carrying an optional message, with constructors for either case.
 */
package com.jalvivik.jnbcore;

public class DotNetObjectDisposedException extends RuntimeException
{
	public DotNetObjectDisposedException()
	{
		super();
	}

	public DotNetObjectDisposedException(String message)
	{
		super(message);
	}
}
