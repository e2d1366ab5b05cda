package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * The header of an http response: read by the client transport, written by HttpWorker.
 */
public class HttpResponseHeader implements HttpConstants, MessageKeys
{
	private int status;
	private int contentLength;
	private Hashtable properties = new Hashtable();

	/**
	 * Reads the status line ("HTTP/1.1 200 OK") and the header lines up to the blank line.
	 */
	public HttpResponseHeader(InputStream in) throws IOException
	{
		String statusLine = readFields(in, properties);
		String[] parts = statusLine.split(" ");
		try
		{
			status = Integer.parseInt(parts[1]);
		}
		catch (RuntimeException e)
		{
			throw new IOException(Messages.getString("HTTPRESPONSEHEADER_STATUS") + " " + statusLine);
		}
	}

	public HttpResponseHeader(int status, int contentLength)
	{
		this.status = status;
		this.contentLength = contentLength;
	}

	public void printToStream(OutputStream out) throws IOException
	{
		String header = "HTTP/1.1 " + status + (status == 200 ? " OK" : " ") + "\r\n"
			+ "Content-Type: application/octet-stream\r\n"
			+ "Content-Length: " + contentLength + "\r\n\r\n";
		out.write(header.getBytes(StandardCharsets.US_ASCII));
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * The value of a header line; the name in any case.
	 */
	public String getProperty(String name)
	{
		return (String) properties.get(name.toLowerCase());
	}

	/**
	 * Reads the first line, then the "Name: value" lines up to the blank line into properties
	 * (names in lower case), and answers the first line. EOFException when the stream ends first.
	 */
	static String readFields(InputStream in, Hashtable properties) throws IOException
	{
		String first = readLine(in);
		for (String line = readLine(in); line.length() > 0; line = readLine(in))
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				properties.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
		return first;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read())
		{
			if (c < 0)
			{
				throw new EOFException();
			}
			if (c != '\r')
			{
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
