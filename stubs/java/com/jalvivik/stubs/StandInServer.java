/*
 * STAND-IN, not the real .NET side. Serves the Java side's calls the way the .NET side's server
 * would, over tcp or http, and runs them with StandInRunner. Start it with a properties file:
 *   java -cp target/classes:target/test-classes com.jalvivik.stubs.StandInServer standin.properties
 * Settings: dotNetSide.serverType (tcp or http), dotNetSide.port, dotNetSide.useSSL (the key store
 * comes from the javax.net.ssl.keyStore and keyStorePassword system properties),
 * standIn.runtimeVersion (default 4.0).
 */
package com.jalvivik.stubs;

import com.jalvivik.jnbcore.DotNetSide;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.net.ssl.SSLServerSocketFactory;

public class StandInServer
{
	private static final byte[] PLAIN = {'J', 'N', 'B', '7', '0'};
	private static final byte[] COMPRESSED = {'J', 'N', 'B', '7', '1'};
	static final int COMPRESS_FROM = 100000;

	public final StandInRunner runner;
	private final ServerSocket serverSocket;
	private final Set<Socket> open = new HashSet<Socket>();
	private final boolean http;

	/** What the last request and reply were framed as, how many connections and requests came. */
	public volatile boolean lastRequestCompressed;
	public volatile boolean lastReplyCompressed;
	public volatile int connections;
	public volatile int requests;

	public StandInServer(Properties props) throws IOException
	{
		runner = new StandInRunner(props.getProperty("standIn.runtimeVersion", "4.0"));
		int port = Integer.parseInt(props.getProperty("dotNetSide.port"));
		InetAddress localhost = InetAddress.getByName("localhost");
		serverSocket = "true".equalsIgnoreCase(props.getProperty("dotNetSide.useSSL"))
			? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, localhost)
			: new ServerSocket(port, 50, localhost);
		http = "http".equalsIgnoreCase(props.getProperty("dotNetSide.serverType"));
	}

	public static void main(String[] args) throws IOException
	{
		Properties props = new Properties();
		InputStream in = new FileInputStream(args[0]);
		props.load(in);
		in.close();
		// The unsigned boxed values that the formatter reads are proxies, which need the proxy
		// system set up in this process; nothing is called through it.
		DotNetSide.init(props);
		StandInServer server = new StandInServer(props);
		System.out.println("stand-in .NET side serving on port " + server.serverSocket.getLocalPort());
		server.serve();
	}

	/** Serves in a daemon thread, for tests. */
	public StandInServer startInBackground()
	{
		Thread t = new Thread(this::serve, "stand-in server");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** Stops listening and closes the connections it serves, as a stopped .NET side would. */
	public void stop() throws IOException
	{
		serverSocket.close();
		synchronized (open)
		{
			for (Socket s : open)
			{
				s.close();
			}
		}
	}

	void serve()
	{
		try
		{
			while (true)
			{
				Socket socket = serverSocket.accept();
				connections++;
				synchronized (open)
				{
					open.add(socket);
				}
				Thread t = new Thread(() -> serveConnection(socket), "stand-in connection");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e)
		{
			// the server socket was closed
		}
	}

	private void serveConnection(Socket socket)
	{
		try (Socket s = socket)
		{
			DotNetDataInputStream in = new DotNetDataInputStream(new BufferedInputStream(s.getInputStream()));
			DotNetDataOutputStream out = new DotNetDataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			while (true)
			{
				if (http)
				{
					// the connection is kept for the next request
					byte[] request = new byte[Integer.parseInt(new HttpRequestHeader(in).getProperty("Content-Length"))];
					in.read(request);
					byte[] reply = runner.run(request);
					new HttpResponseHeader(200, reply.length).printToStream(out);
					out.write(reply);
					out.flush();
					continue;
				}
				boolean[] compressed = new boolean[1];
				byte[] reply = runner.run(readFrame(in, compressed));
				lastRequestCompressed = compressed[0];
				requests++;
				// A reply is compressed when it is large and the request came compressed: a peer
				// that sends large requests plain has compression turned off.
				lastReplyCompressed = compressed[0] && reply.length >= COMPRESS_FROM;
				writeFrame(out, reply, lastReplyCompressed);
			}
		}
		catch (EOFException e)
		{
			// the peer closed the connection between requests
		}
		catch (IOException e)
		{
			System.err.println("stand-in: " + e);
		}
		finally
		{
			synchronized (open)
			{
				open.remove(socket);
			}
		}
	}

	/**
	 * Reads one frame: JNB70 + length + body, or JNB71 + compressed length + length + raw deflate
	 * body; compressed[0] tells which it was.
	 */
	static byte[] readFrame(DotNetDataInputStream in, boolean[] compressed) throws IOException
	{
		byte[] preamble = new byte[5];
		in.read(preamble);
		compressed[0] = Arrays.equals(preamble, COMPRESSED);
		if (!compressed[0] && !Arrays.equals(preamble, PLAIN))
		{
			throw new IOException("not a JNB70 or JNB71 frame");
		}
		int length = in.readInt();
		int rawLength = compressed[0] ? in.readInt() : length;
		byte[] body = new byte[length];
		in.read(body);
		if (!compressed[0])
		{
			return body;
		}
		Inflater inflater = new Inflater(true);
		inflater.setInput(body);
		byte[] raw = new byte[rawLength];
		try
		{
			for (int n = 0; n < rawLength && !inflater.finished() && !inflater.needsInput(); )
			{
				n += inflater.inflate(raw, n, rawLength - n);
			}
		}
		catch (DataFormatException e)
		{
			throw new IOException(e);
		}
		inflater.end();
		return raw;
	}

	/** Writes one frame, JNB71 with a raw deflate body when compress is true. */
	static void writeFrame(DotNetDataOutputStream out, byte[] reply, boolean compress) throws IOException
	{
		if (compress)
		{
			Deflater deflater = new Deflater(5, true);
			deflater.setInput(reply);
			deflater.finish();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished())
			{
				body.write(buf, 0, deflater.deflate(buf));
			}
			deflater.end();
			out.write(COMPRESSED);
			out.writeInt(body.size());
			out.writeInt(reply.length);
			out.write(body.toByteArray());
		}
		else
		{
			out.write(PLAIN);
			out.writeInt(reply.length);
			out.write(reply);
		}
		out.flush();
	}
}
