package com.jalvivik.jnbcore.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The header of an http request: written by the client transport, read by HttpWorker.
 */
public class HttpRequestHeader implements HttpConstants
{
	private int size;
	private String soapAction;
	private String path;
	private String localHost;
	private int localPort;
	private Hashtable properties = new Hashtable();

	public HttpRequestHeader(int size, String soapAction, String path, String localHost, int localPort)
	{
		this.size = size;
		this.soapAction = soapAction;
		this.path = path;
		this.localHost = localHost;
		this.localPort = localPort;
	}

	/**
	 * Reads the request line ("POST /JNBDotNetDispatcher HTTP/1.1") and the header lines up to
	 * the blank line. EOFException when the stream ends first.
	 */
	public HttpRequestHeader(InputStream in) throws IOException
	{
		HttpResponseHeader.readFields(in, properties);
	}

	public void printToStream(OutputStream out) throws IOException
	{
		String header = "POST " + path + " HTTP/1.1\r\n"
			+ "Host: " + localHost + ":" + localPort + "\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "Content-Length: " + size + "\r\n"
			+ "SOAPAction: \"" + soapAction + "\"\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The value of a header line of a request read; the name in any case.
	 */
	public String getProperty(String name)
	{
		return (String) properties.get(name.toLowerCase());
	}
}
