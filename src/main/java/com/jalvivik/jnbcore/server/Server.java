package com.jalvivik.jnbcore.server;

/**
 * A server of this side that runs the .NET side's requests.
 */
public interface Server
{
	/**
	 * Serves until stop is called.
	 */
	void start() throws ServerException;

	void stop();
}
