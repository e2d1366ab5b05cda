/*
 * Checked exception with a message, thrown when ServerFactory cannot create the requested server.
 */
package com.jalvivik.jnbcore.server;

public class ServerFactoryException extends Exception
{
	public ServerFactoryException(String message)
	{
		super(message);
	}
}
