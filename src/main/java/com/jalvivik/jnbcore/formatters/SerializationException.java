package com.jalvivik.jnbcore.formatters;

/**
 * An error in a message of the bridge.
 */
public class SerializationException extends Exception
{
	public SerializationException(String message)
	{
		super(message);
	}
}
