/*
 * Sends each proxy operation to one .NET side server as a binary request and returns the decoded
 * reply. Every public call builds a BinaryFormatter.Request with its request kind and the fields
 * that kind uses, then hands it to call. call makes a fresh transport for serverType, opens it for
 * socket-based types, writes the request, and reads and decodes the reply. The typed virtual calls
 * all go through objectVirtualCall and then cast its result. IO and serialization failures surface
 * as ClientTransportException.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.clientTransports.ClientTransport;
import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.clientTransports.HttpClientTransport;
import com.jalvivik.jnbcore.clientTransports.SharedMemClientTransport;
import com.jalvivik.jnbcore.clientTransports.TcpClientTransport;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sends each call to one .NET side server: a transport of the server's type is made per call,
 * opened when it is socket based, used for one request and its reply, and closed.
 */
public class DotNetSideProxy implements IDotNetSideProxy, BinaryRequestConstants, MessageKeys
{
	/**
	 * Matched case-insensitively in createTransport, and not checked in the constructor, so an
	 * unknown type fails on every call rather than here.
	 */
	private String serverType;
	private String host;
	/**
	 * Used only when the transport is socket based, where host and port are passed to open.
	 */
	private int port;
	private String name;

	/**
	 * Connects nothing: the connection is made by each call.
	 */
	public DotNetSideProxy(String serverType, String host, int port, String name)
	{
		this.serverType = serverType;
		this.host = host;
		this.port = port;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object constructorCall(String className, String[] paramTypes, Object[] args) throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(NEW);
		req.className = className;
		return call(withArguments(req, paramTypes, args), className);
	}

	public boolean booleanStaticCall(String className, String methodName, String[] paramTypes, Object[] args) throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(STATIC_CALL);
		req.className = className;
		req.memberName = methodName;
		// The reply is cast to Boolean, so a reply of any other type throws ClassCastException
		// rather than JNBException.
		return ((Boolean) call(withArguments(req, paramTypes, args), methodName)).booleanValue();
	}

	public boolean booleanVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException
	{
		return ((Boolean) objectVirtualCall(objID, methodName, paramTypes, args)).booleanValue();
	}

	public int intVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException
	{
		// Any Number reply is accepted and narrowed by intValue; for example, a Long 5 gives 5.
		return ((Number) objectVirtualCall(objID, methodName, paramTypes, args)).intValue();
	}

	public void voidVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException
	{
		// The reply is still read and decoded, then discarded.
		objectVirtualCall(objID, methodName, paramTypes, args);
	}

	public Object objectVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(VIRTUAL_CALL);
		req.objID = objID;
		req.memberName = methodName;
		return call(withArguments(req, paramTypes, args), methodName);
	}

	public Object getObjectInstanceProperty(long objID, String propertyName, String propertyType, String[] indexTypes, Object[] indexArgs)
		throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(GET_PROPERTY);
		req.objID = objID;
		req.memberName = propertyName;
		// The property type travels in typeName, while the index types and arguments go in
		// paramTypes and args.
		req.typeName = propertyType;
		return call(withArguments(req, indexTypes, indexArgs), propertyName);
	}

	public Object getValue(long objID, boolean flag) throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(GET_VALUE);
		req.objID = objID;
		req.flag = flag;
		return call(req, "GetValue");
	}

	public void release(long objID) throws JNBException
	{
		BinaryFormatter.Request req = new BinaryFormatter.Request(RELEASE);
		req.objID = objID;
		call(req, "Release");
	}

	public void poll() throws JNBException
	{
		call(new BinaryFormatter.Request(POLL), "Poll");
	}

	private static BinaryFormatter.Request withArguments(BinaryFormatter.Request req, String[] paramTypes, Object[] args)
	{
		// The arrays are stored by reference, so the caller must not change them until the request
		// has been written.
		req.paramTypes = paramTypes;
		req.args = args;
		return req;
	}

	private ClientTransport createTransport() throws JNBException
	{
		// A null serverType matches no branch, because equalsIgnoreCase(null) is false, and ends
		// at the final throw.
		if ("tcp".equalsIgnoreCase(serverType))
		{
			return new TcpClientTransport();
		}
		if ("http".equalsIgnoreCase(serverType))
		{
			return new HttpClientTransport();
		}
		if ("sharedmem".equalsIgnoreCase(serverType))
		{
			try
			{
				return new SharedMemClientTransport();
			}
			catch (JavaSidePropertiesException e)
			{
				// Only the message is carried over; the original exception is not attached.
				throw new JNBException(e.getMessage());
			}
		}
		throw new DotNetSideException(Messages.getString("DOTNETSIDEPROXY_SERVERTYPE") + " " + serverType);
	}

	/**
	 * Sends one request and reads its reply. A connection that failed before the whole reply was
	 * read is not handed back to the pool.
	 */
	private Object call(BinaryFormatter.Request req, String debugInformation) throws JNBException
	{
		// No transport is reused between calls; each call makes its own.
		ClientTransport transport = createTransport();
		boolean socketBased = transport.isSocketBased();
		if (socketBased)
		{
			// open runs before the try block, so if it fails, the finally block does not run and
			// there is nothing to close.
			transport.open(host, port);
		}
		// This flag becomes true only once getResponse has returned.
		boolean answered = false;
		try
		{
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			BinaryFormatter.writeRequest(request, req);
			transport.sendRequest(request, debugInformation);
			ByteArrayInputStream response = transport.getResponse();
			answered = true;
			// Decoding happens after answered is set, so a reply that fails to decode still lets
			// the transport be closed.
			return BinaryFormatter.readReply(response);
		}
		catch (IOException e)
		{
			// Both kinds of failure get the same message prefix and keep the original exception as
			// the cause.
			throw new ClientTransportException(Messages.getString("DOTNETSIDEPROXY_CALL") + " " + e.getMessage(), e);
		}
		catch (SerializationException e)
		{
			throw new ClientTransportException(Messages.getString("DOTNETSIDEPROXY_CALL") + " " + e.getMessage(), e);
		}
		finally
		{
			// Transports that are not socket based are never closed here.
			if (socketBased && answered)
			{
				transport.close();
			}
		}
	}
}
