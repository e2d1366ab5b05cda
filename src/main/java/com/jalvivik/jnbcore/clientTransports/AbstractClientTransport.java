package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.JNBDispatchMap;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.JavaSidePropertiesException;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * The AbstractClientTransport class implments common client transport
 * functionality. Other client transports are defined as subclasses of this 
 * class.
 */
 public abstract class AbstractClientTransport implements ClientTransport, BinaryRequestConstants, MessageKeys {

	/**
	 * Defines attributes for client transports
	 * All transports require a host and port.
	 * Most have an address.
	 * Pooled socket-based transports (HTTP, TCP) have a "socket".
	 */
	String host;

	int port;
	String path;
	
	boolean isOpened = false;

	boolean isHttp = false;
	
	InetAddress address;

	Socket theSocket;
	
	String localHost;
	
	int localPort;

	int pathID;

	boolean useSSL = false;
    
	/*
	 * data structures to do DNS caching
	 */
    private static Hashtable inetHostsAndPorts = new Hashtable();

	private static Hashtable dnsCache = new Hashtable();
	
	protected AbstractClientTransport() {
		if (this instanceof HttpClientTransport) {
			isHttp = true;
		}
	}
    
    private static class HostAndPort {
        public String host;

        public int port;

        public HostAndPort(String host, int port) {
            this.host = host;
            this.port = port;
        }
    }

	/**
	 * Opens the transport to the default dispatcher path.
	 */

	 public void open(String host, int port) throws ClientTransportException {

		try {
			this.host = host;
			this.port = port;

			if (isOpened) {
				throw new ClientTransportException(
					Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_1"));
			}

			pathID = 1;
			path = "/JNBDotNetDispatcher";
			
			try {
				JavaSideProperties jsp = JavaSideProperties.getInstance();
				String useSSLString = jsp.getProperty(PropertiesConstants.NSIDE_USESSL);
				if ((useSSLString != null) && (useSSLString.equalsIgnoreCase("true"))) {
					useSSL = true;
				} else {
					useSSL = false;
				}
			} catch ( JavaSidePropertiesException e ) {
				throw new ClientTransportException( Messages.getString( "ABSTRACTCLIENTTRANSPORT_OPEN_2" ) + " " + e.getMessage() );
			}

			address = (InetAddress) dnsCache.get(host);
			if (address == null) {
				address = InetAddress.getByName(host);
				dnsCache.put(host, address);
			}

			if (useSSL) {
				theSocket = SSLSocketPool.getSocket(address, port);
			} else {
				theSocket = SocketPool.getSocket(address, port);
			}
			// open only once the socket is had, so a failed open can be tried again
			isOpened = true;
			
			if (isHttp) {
				InetAddress clientAddress = theSocket.getLocalAddress();
			
				HostAndPort hostAndPort = (HostAndPort)inetHostsAndPorts.get(clientAddress);
			
				if (hostAndPort != null) {
					localHost = hostAndPort.host;
					localPort = hostAndPort.port;
				} else {
					localHost = clientAddress.getHostName();
					localPort = theSocket.getLocalPort();
					inetHostsAndPorts.put(clientAddress, new HostAndPort(localHost, localPort));
				}
			}
			
		} catch (UnknownHostException e) {
			throw new ClientTransportException(
				Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_3"),
				e);
		} catch (IOException e) {
			throw new ClientTransportException(
				Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_4"),
				e);
		}
	}

	/**
	 * called to open a client transport.
	 */

	public void open(String host, int port, String path)
		throws ClientTransportException {

		try {
			this.host = host;
			this.port = port;
			this.path = path;

			if (isOpened) {
				throw new ClientTransportException(
					Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_1"));
			}

			if (null != JNBDispatchMap.getTargetID(path)) {
				
			} else {
				throw new ClientTransportException(
					Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_5"));
			}

			try {
				JavaSideProperties jsp = JavaSideProperties.getInstance();
				String useSSLString = jsp.getProperty(PropertiesConstants.NSIDE_USESSL);
				if ((useSSLString != null) && (useSSLString.equalsIgnoreCase("true"))) {
					useSSL = true;
				} else {
					useSSL = false;
				}
			} catch ( JavaSidePropertiesException e ) {
				throw new ClientTransportException( Messages.getString( "ABSTRACTCLIENTTRANSPORT_OPEN_2" ) + " " + e.getMessage() );
			}
			
			address = (InetAddress) dnsCache.get(host);
			
			if (address == null) {
				address = InetAddress.getByName(host);
				dnsCache.put(host, address);
			}
			if (useSSL) {
				theSocket = SSLSocketPool.getSocket(address, port);
			} else {
				theSocket = SocketPool.getSocket(address, port);
			}
			isOpened = true;
	
		} catch (UnknownHostException e) {
			throw new ClientTransportException(
				Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_3"),
				e);
		} catch (IOException e) {
			throw new ClientTransportException(
				Messages.getString("ABSTRACTCLIENTTRANSPORT_OPEN_4"),
				e);
		}
	}

	/**
	 * Send a request. This method returns nothing. Then clients call getResponse() which returns an InputStream.
	 *
	 * @param request
	 * @param debugInformation
	 * @throws ClientTransportException
	 */
	public abstract void sendRequest(
		ByteArrayOutputStream request,String debugInformation)
		throws ClientTransportException;

	/** returns an inputstream initialized with the response  */

	public abstract ByteArrayInputStream getResponse()
		throws ClientTransportException;

	/**
	 * Close this client transport. We don't actually close the connection
	 * but rather return it to a pool fo JVM-wide keep-alive connections. 
	 *
	 */

	public void close() throws ClientTransportException {

		if (!isOpened) {
			throw new ClientTransportException(
				Messages.getString("ABSTRACTCLIENTTRANSPORT_CLOSE"));
		} else {
			if (useSSL) {
				SSLSocketPool.release(theSocket);
			} else {
				SocketPool.release(theSocket);
			}
			isOpened = false;
		}
	}
	
	public abstract void dontCompress();
	
 }
