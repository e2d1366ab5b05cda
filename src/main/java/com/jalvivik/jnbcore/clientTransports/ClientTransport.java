package com.jalvivik.jnbcore.clientTransports;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * A way of sending a request's bytes to the .NET side and reading its reply.
 */
public interface ClientTransport
{
	/**
	 * Whether open and close are needed around a call.
	 */
	boolean isSocketBased();

	void open(String host, int port) throws ClientTransportException;

	void sendRequest(ByteArrayOutputStream request, String debugInformation) throws ClientTransportException;

	ByteArrayInputStream getResponse() throws ClientTransportException;

	void close() throws ClientTransportException;
}
