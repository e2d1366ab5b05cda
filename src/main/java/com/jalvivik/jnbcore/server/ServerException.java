/*
 * Checked exception with a message, thrown when a server cannot start or serve.
 */
package com.jalvivik.jnbcore.server;

public class ServerException extends Exception
{
	public ServerException(String message)
	{
		super(message);
	}
}
