package com.jalvivik.jnbcore.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Placeholder until the http issue is done.
 */
public class HttpRequestHeader
{
	public HttpRequestHeader(int size, String soapAction, String path, String localHost, int localPort)
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	public void printToStream(OutputStream out) throws IOException
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}
}
