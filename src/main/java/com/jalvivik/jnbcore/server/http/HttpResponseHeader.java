package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The status line and headers of a reply, read from a stream up to the blank line that ends
 * them. They are read byte by byte, so the body that follows stays on the stream.
 */
public class HttpResponseHeader implements MessageKeys
{
	private int status;

	/** Header values by lower case name: header names are not case sensitive. */
	private Hashtable properties = new Hashtable();

	public HttpResponseHeader(InputStream in) throws IOException
	{
		String statusLine = readLine(in);
		String[] parts = statusLine.split(" ");
		try
		{
			status = Integer.parseInt(parts[1]);
		}
		catch (RuntimeException e)
		{
			throw new IOException(Messages.getString("HTTPRESPONSEHEADER_1") + " " + statusLine);
		}
		for (String line = readLine(in); line.length() > 0; line = readLine(in))
		{
			int colon = line.indexOf(':');
			if (colon > 0)
			{
				properties.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
		}
	}

	/**
	 * One line without its CR LF (a lone LF also ends it).
	 */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c < 0)
			{
				throw new EOFException(Messages.getString("HTTPRESPONSEHEADER_2"));
			}
			line.append((char) c);
		}
		int end = line.length();
		if (end > 0 && line.charAt(end - 1) == '\r')
		{
			line.setLength(end - 1);
		}
		return line.toString();
	}

	public int getStatus()
	{
		return status;
	}

	/**
	 * The value of the named header, or null when the reply has none.
	 */
	public String getProperty(String name)
	{
		return (String) properties.get(name.toLowerCase());
	}
}
