package com.jalvivik.jnbcore.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The header of a request posted to the .NET side's dispatcher: the body's size and the
 * SOAPAction (the called member's name) for a path, from a local host and port.
 */
public class HttpRequestHeader
{
	private int size;
	private String soapAction;
	private String path;
	private String localHost;
	private int localPort;

	public HttpRequestHeader(int size, String soapAction, String path, String localHost, int localPort)
	{
		this.size = size;
		this.soapAction = soapAction;
		this.path = path;
		this.localHost = localHost;
		this.localPort = localPort;
	}

	/**
	 * Writes the request line and the headers, ending with the blank line that precedes the body.
	 */
	public void printToStream(OutputStream out) throws IOException
	{
		String header = "POST " + path + " HTTP/1.1\r\n"
			+ "Host: " + localHost + ":" + localPort + "\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "Content-Length: " + size + "\r\n"
			+ "SOAPAction: \"" + soapAction + "\"\r\n"
			+ "\r\n";
		out.write(header.getBytes("ISO-8859-1"));
		out.flush();
	}
}
