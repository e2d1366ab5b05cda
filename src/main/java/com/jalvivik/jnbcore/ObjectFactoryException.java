package com.jalvivik.jnbcore;

/**
 * Thrown when a proxy object cannot be made for a .NET object.
 */
public class ObjectFactoryException extends RuntimeException
{
	public ObjectFactoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
