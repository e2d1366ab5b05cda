package com.jalvivik.jnbcore.server.binary;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Placeholder until the Java side server issue is done.
 */
final class BinaryRequestHandler
{
	BinaryRequestHandler(BinaryServer server)
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}

	void handleRequest(InputStream in, OutputStream out) throws Exception
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}
}
