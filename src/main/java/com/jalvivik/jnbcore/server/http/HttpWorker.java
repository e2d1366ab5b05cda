package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.server.ServerException;

import java.net.Socket;

/**
 * Placeholder until the Java side server issue is done.
 */
final class HttpWorker implements Runnable
{
	HttpWorker(HttpServer server) throws SerializationException
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	synchronized void setSocket(Socket socket) throws ServerException
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	synchronized void stopWorker()
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	public void run()
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}
}
