package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.CompressionManager;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.RequestExecutor;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import com.jalvivik.jnbcore.streams.TcpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Serves one request of a connection: reads it as the .NET side frames it (JNB70 + length + body,
 * or JNB71 + compressed length + length + raw deflate body), runs it and writes the reply framed
 * the same way, compressed when it is 100000 bytes or more and compression is on.
 */
final class BinaryRequestHandler implements TcpConstants, MessageKeys
{
	private static final byte[] PLAIN = {'J', 'N', 'B', '7', '0'};
	private static final byte[] COMPRESSED = {'J', 'N', 'B', '7', '1'};

	/**
	 * One RequestExecutor serves every server of this JVM, so nothing of the server is kept.
	 */
	BinaryRequestHandler(BinaryServer server)
	{
	}

	void handleRequest(InputStream is, OutputStream os) throws IOException, DataFormatException
	{
		DotNetDataInputStream in = new DotNetDataInputStream(is);
		int first = is.read();
		if (first < 0)
		{
			// The peer closed the connection between requests; BinaryWorker ends quietly on this.
			throw new SocketException(Messages.getString("BINARYREQUESTHANDLER_CLOSED"));
		}
		byte[] rest = new byte[4];
		in.read(rest);
		String preamble = (char) first + new String(rest, StandardCharsets.US_ASCII);
		boolean compressed = preamble.equals("JNB71");
		if (!compressed && !preamble.equals("JNB70"))
		{
			throw new IOException(Messages.getString("BINARYREQUESTHANDLER_PREAMBLE") + " " + preamble);
		}
		byte[] body = new byte[in.readInt()];
		byte[] request = compressed ? new byte[in.readInt()] : body;
		in.read(body);
		if (compressed)
		{
			Inflater inflater = new Inflater(true);
			inflater.setInput(body);
			int n = 0;
			while (!inflater.finished() && !inflater.needsInput())
			{
				n += inflater.inflate(request, n, request.length - n);
			}
			inflater.end();
		}

		byte[] reply = RequestExecutor.run(request);
		DotNetDataOutputStream out = new DotNetDataOutputStream(os);
		if (reply.length >= 100000 && !CompressionManager.getInstance().NoCompression())
		{
			Deflater deflater = new Deflater(5, true);
			deflater.setInput(reply);
			deflater.finish();
			ByteArrayOutputStream deflated = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			while (!deflater.finished())
			{
				deflated.write(buf, 0, deflater.deflate(buf));
			}
			deflater.end();
			out.write(COMPRESSED);
			out.writeInt(deflated.size());
			out.writeInt(reply.length);
			deflated.writeTo(out);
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
