/*
 * STAND-IN, not the real .NET side. Client mode: plays .NET code that calls the Java side server.
 *   java -cp target/classes:target/test-classes com.jalvivik.stubs.StandInClient tcp|http HOST PORT [useSSL]
 * It reads one request a line from standard input, sends it over one connection (tcp framing, or
 * an http POST), and prints the reply on one line. With useSSL true the socket is an SSL one; the
 * trust store comes from -Djavax.net.ssl.trustStore=... -Djavax.net.ssl.trustStorePassword=...
 *
 * A line is words separated by blanks:
 *   NEW CLASS ARG...                  NEW java.util.ArrayList
 *   STATIC_CALL CLASS METHOD ARG...   STATIC_CALL java.lang.Math max int=3 int=4
 *   VIRTUAL_CALL ID METHOD ARG...     VIRTUAL_CALL 1 add java.lang.Object=hello
 *   GET_PROPERTY ID NAME ARG...       GET_PROPERTY 2 x   (a public field or getter; args index it)
 *   GET_VALUE ID                      the object by value
 *   RELEASE ID
 *   POLL
 * An ARG is TYPE=VALUE, TYPE being the Java parameter type: int, long, short, byte, float, double,
 * boolean and char have VALUE parsed; string (java.lang.String) or any other class name passes
 * VALUE as a string; ref=ID (type java.lang.Object) or ref:TYPE=ID passes the object of that id.
 * A reply prints as the value (arrays in brackets), "ref ID CLASS" for an object the server keeps,
 * "value CLASS TEXT" for an object by value, "exception CLASS (id ID): MESSAGE", "closed: ..." when
 * the server ended the connection without a reply, or "error: ..." for a line that is not understood.
 */
package com.jalvivik.stubs;

import com.jalvivik.jnbcore.JNBDotNetException;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class StandInClient implements BinaryRequestConstants
{
	private static final String[] KIND_NAMES = {"POLL", "RELEASE", "GET_VALUE", "NEW", "STATIC_CALL", "VIRTUAL_CALL", "GET_PROPERTY"};
	private static final byte[] KINDS = {POLL, RELEASE, GET_VALUE, NEW, STATIC_CALL, VIRTUAL_CALL, GET_PROPERTY};

	private final boolean http;
	private final String host;
	private final int port;
	private final boolean useSSL;
	private Socket socket;
	private InputStream in;
	private OutputStream out;

	/** Whether the last tcp reply came compressed (JNB71). */
	public boolean lastReplyCompressed;

	public StandInClient(String type, String host, int port, boolean useSSL)
	{
		this.http = type.equals("http");
		this.host = host;
		this.port = port;
		this.useSSL = useSSL;
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length < 3)
		{
			System.err.println("usage: StandInClient tcp|http HOST PORT [useSSL]");
			System.exit(2);
		}
		StandInClient client = new StandInClient(args[0], args[1], Integer.parseInt(args[2]), args.length > 3 && Boolean.parseBoolean(args[3]));
		BufferedReader lines = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = lines.readLine(); line != null; line = lines.readLine())
		{
			if (!line.isBlank())
			{
				System.out.println(client.send(line));
			}
		}
		client.close();
	}

	/** Sends one request line and answers its reply as printed. */
	public String send(String line)
	{
		try
		{
			BinaryFormatter.Request req = parse(line.trim().split("\\s+"));
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			BinaryFormatter.writeRequest(request, req);
			byte[] reply = exchange(request.toByteArray(), (req.memberName != null) ? req.memberName : line.trim().split("\\s+")[0]);
			return format(BinaryFormatter.readReply(new ByteArrayInputStream(reply)));
		}
		catch (JNBDotNetException e)
		{
			return "exception " + e.getClassNameStr() + " (id " + e.getObjectID() + "): " + e.getMessage();
		}
		catch (IOException e)
		{
			close();
			return "closed: " + e;
		}
		catch (Exception e)
		{
			return "error: " + e;
		}
	}

	public void close()
	{
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (IOException e)
		{
		}
		socket = null;
	}

	/**
	 * A connection that served before may have been closed by the server as idle: the request is
	 * then sent once more on a new one.
	 */
	private byte[] exchange(byte[] request, String action) throws IOException
	{
		boolean reused = socket != null;
		try
		{
			return roundTrip(request, action);
		}
		catch (IOException e)
		{
			close();
			if (!reused)
			{
				throw e;
			}
			return roundTrip(request, action);
		}
	}

	private byte[] roundTrip(byte[] request, String action) throws IOException
	{
		if (socket == null)
		{
			socket = (useSSL ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket(host, port);
			in = new BufferedInputStream(socket.getInputStream());
			out = new BufferedOutputStream(socket.getOutputStream());
		}
		DotNetDataInputStream din = new DotNetDataInputStream(in);
		if (http)
		{
			new HttpRequestHeader(request.length, action, "/JNBDotNetDispatcher", socket.getLocalAddress().getHostAddress(), socket.getLocalPort()).printToStream(out);
			out.write(request);
			out.flush();
			byte[] reply = new byte[Integer.parseInt(new HttpResponseHeader(in).getProperty("Content-Length"))];
			din.read(reply);
			return reply;
		}
		StandInServer.writeFrame(new DotNetDataOutputStream(out), request, request.length >= StandInServer.COMPRESS_FROM);
		boolean[] compressed = new boolean[1];
		byte[] reply = StandInServer.readFrame(din, compressed);
		lastReplyCompressed = compressed[0];
		return reply;
	}

	static BinaryFormatter.Request parse(String[] words)
	{
		int kind = Arrays.asList(KIND_NAMES).indexOf(words[0]);
		if (kind < 0)
		{
			throw new IllegalArgumentException("unknown request " + words[0]);
		}
		BinaryFormatter.Request req = new BinaryFormatter.Request(KINDS[kind]);
		int next = 1;
		switch (req.kind)
		{
			case POLL:
				break;
			case NEW:
				req.className = words[next++];
				break;
			case STATIC_CALL:
				req.className = words[next++];
				req.memberName = words[next++];
				break;
			default:
				req.objID = Long.parseLong(words[next++]);
				if (req.kind == VIRTUAL_CALL || req.kind == GET_PROPERTY)
				{
					req.memberName = words[next++];
					req.typeName = "java.lang.Object";
				}
		}
		req.paramTypes = new String[words.length - next];
		req.args = new Object[words.length - next];
		for (int i = 0; i < req.args.length; i++)
		{
			String word = words[next + i];
			int eq = word.indexOf('=');
			String type = word.substring(0, eq);
			String value = word.substring(eq + 1);
			req.paramTypes[i] = type;
			switch (type)
			{
				case "int": req.args[i] = Integer.valueOf(value); break;
				case "long": req.args[i] = Long.valueOf(value); break;
				case "short": req.args[i] = Short.valueOf(value); break;
				case "byte": req.args[i] = Byte.valueOf(value); break;
				case "float": req.args[i] = Float.valueOf(value); break;
				case "double": req.args[i] = Double.valueOf(value); break;
				case "boolean": req.args[i] = Boolean.valueOf(value); break;
				case "char": req.args[i] = Character.valueOf(value.charAt(0)); break;
				case "string": req.paramTypes[i] = "java.lang.String"; req.args[i] = value; break;
				default:
					if (type.equals("ref") || type.startsWith("ref:"))
					{
						req.paramTypes[i] = type.equals("ref") ? "java.lang.Object" : type.substring(4);
						req.args[i] = new JNBDotNetObjID(Long.parseLong(value), req.paramTypes[i]);
					}
					else
					{
						req.args[i] = value;
					}
			}
		}
		return req;
	}

	static String format(Object value)
	{
		if (value instanceof JNBDotNetObjID)
		{
			return "ref " + ((JNBDotNetObjID) value).getObjID() + " " + ((JNBDotNetObjID) value).getClassName();
		}
		if (value instanceof JNBDotNetValueObject)
		{
			Object obj = ((JNBDotNetValueObject) value).getObject();
			return "value " + obj.getClass().getName() + " " + obj;
		}
		if (value != null && value.getClass().isArray())
		{
			StringBuilder text = new StringBuilder("[");
			for (int i = 0; i < Array.getLength(value); i++)
			{
				text.append((i == 0) ? "" : ", ").append(format(Array.get(value, i)));
			}
			return text.append(']').toString();
		}
		return String.valueOf(value);
	}
}
