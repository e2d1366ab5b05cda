package com.jalvivik.jnbcore.server.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Placeholder until the http issue is done.
 */
public class HttpResponseHeader
{
	public HttpResponseHeader(InputStream in) throws IOException
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	public int getStatus()
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	public String getProperty(String name)
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}
}
