package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.server.RequestExecutor;
import com.jalvivik.jnbcore.server.ServerException;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Serves the requests of one connection at a time for HttpServer: per request the header, the
 * body, the run, then the response header and body; the connection stays for the next request.
 * Between connections the worker waits in the server's pool.
 */
final class HttpWorker implements Runnable, DebugConstants, MessageKeys
{
	HttpServer httpServer;
	private Socket socket;
	private boolean isStopped = false;

	HttpWorker(HttpServer httpServer) throws SerializationException
	{
		this.httpServer = httpServer;
		socket = null;
	}

	synchronized void setSocket(Socket socket) throws ServerException
	{
		this.socket = socket;
		try
		{
			this.socket.setTcpNoDelay(this.httpServer.noDelay);
		}
		catch (SocketException e)
		{
			throw new ServerException("SocketException: " + e.getMessage());
		}
		notify();
	}

	synchronized void stopWorker()
	{
		isStopped = true;
		notify();
	}

	public synchronized void run()
	{
		while (true)
		{
			if (this.socket == null)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					continue;
				}
			}
			if (isStopped) return;
			handleClient();
			this.socket = null;
			Vector pool = httpServer.threads;
			synchronized (pool)
			{
				// return to the pool only while it is below its configured size
				if (pool.size() >= httpServer.workers)
				{
					break;
				}
				pool.addElement(this);
				pool.notify();
			}
		}
	}

	void handleClient()
	{
		try
		{
			this.socket.setSoTimeout(this.httpServer.timeout);
			InputStream is = new BufferedInputStream(this.socket.getInputStream(), 4096);
			OutputStream os = new BufferedOutputStream(this.socket.getOutputStream(), 4096);
			while (true)
			{
				HttpRequestHeader header = new HttpRequestHeader(is);
				byte[] request = new byte[Integer.parseInt(header.getProperty("Content-Length"))];
				new DotNetDataInputStream(is).read(request);
				byte[] reply = RequestExecutor.run(request);
				new HttpResponseHeader(200, reply.length).printToStream(os);
				os.write(reply);
				os.flush();
			}
		}
		catch (EOFException | SocketException | InterruptedIOException e)
		{
			// the peer closed the connection, or left it idle beyond the timeout
		}
		catch (Exception e)
		{
			System.out.println(Messages.getString("HTTPWORKER_HANDLECLIENT"));
			e.printStackTrace();
		}
		finally
		{
			try
			{
				this.socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
