/*
 * Carries requests as HTTP messages over a pooled socket. open lets the superclass resolve the
 * host, take a socket from the plain or SSL pool and record the local host and port, then keeps
 * that socket's streams. sendRequest writes an HttpRequestHeader and then the request bytes, and
 * getResponse reads response headers and then exactly Content-Length body bytes from the same
 * socket. sendRequest and getResponse throw unless the transport is opened, and the inherited
 * close returns the socket to its pool.
 */
package com.jalvivik.jnbcore.clientTransports;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.NotImplementedException;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.formatters.soap.SOAPNamespaceConstants;
import com.jalvivik.jnbcore.server.http.HttpConstants;
import com.jalvivik.jnbcore.server.http.HttpRequestHeader;
import com.jalvivik.jnbcore.server.http.HttpResponseHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Http implementation of ClientTransport.
 */

public class HttpClientTransport extends AbstractClientTransport implements SOAPNamespaceConstants, HttpConstants, MessageKeys, PropertiesConstants {

	InputStream socketInput = null;

	OutputStream socketOutput = null;
	
	//Whether a failed send is retried once on a reset socket (Mono setups)
	private static boolean usingMono = false;
	static {
		// Read once when the class loads; any letter case of "true" turns on the retry, and any
		// other value leaves it off.
		usingMono = "true".equalsIgnoreCase(JavaSideProperties.getFromPropertiesOrSystem(NSIDE_USINGMONO, NSIDE_USINGMONO_DEFAULT));
	}
	
	/**
	 * Constructor.
	 */

	public HttpClientTransport() {
		super();
	}

	/**
	 * This method can be overridden to indicate that this transport is built
	 * around a socket mechanism
	 */
	public boolean isSocketBased() {
		return true;
	}

	/**
	 * Opens the transport to the default dispatcher path.
	 */
	@Override
	public void open(String host, int port) throws ClientTransportException {
		// For this class the superclass also fills localHost and localPort, because isHttp is set;
		// they are cached per local address and go into every request header.
		super.open(host, port);

		try {
			socketInput = theSocket.getInputStream();

			socketOutput = theSocket.getOutputStream();

		} catch (IOException e) {
			throw new ClientTransportException(
				Messages.getString("HTTPCLIENTTRANSPORT_OPEN"),
				e);
		}
	}

	/**
	 * Opens the transport to the given dispatcher path.
	 */
	@Override
	public void open(String host, int port, String path)
		throws ClientTransportException {
		// The superclass throws first if JNBDispatchMap has no target for the path; unlike the
		// two-argument open, it does not set localHost or localPort.
		super.open(host, port, path);

		try {
			socketInput = theSocket.getInputStream();

			socketOutput = theSocket.getOutputStream();

		} catch (IOException e) {
			throw new ClientTransportException(
				Messages.getString("HTTPCLIENTTRANSPORT_OPEN"),
				e);
		}
	}

	/**
	 * Send a request.
	 *
	 * @param request
	 * @param soapAction
	 * @throws ClientTransportException
	 */
	@Override
	public void sendRequest(
		ByteArrayOutputStream request,String soapAction)
		throws ClientTransportException {
			
		if (!isOpened) {
			throw new ClientTransportException(
				Messages.getString("HTTPCLIENTTRANSPORT_SENDREQUEST_1"));
		}
			
		// Declared outside the try so the retry branch can resend the same bytes and size.
		byte[] bytes = null;
		int requestSize = 0;
		
		try {
			bytes = request.toByteArray();
			requestSize = bytes.length;
			
			new HttpRequestHeader(
				requestSize,
				soapAction,
				"/JNBDotNetDispatcher",
				localHost,
				localPort).printToStream(socketOutput);
			
			socketOutput.write(bytes);
		} catch (IOException e) {
			if (!usingMono) {
				throw new ClientTransportException(
						Messages.getString("HTTPCLIENTTRANSPORT_SENDREQUEST_2"),
						e);
			} else {
				try {
					// Swaps in a fresh socket, refetches its streams and resends header and body
					// once; a second failure is thrown.
					theSocket = SocketPool.reset(theSocket);
					socketInput = theSocket.getInputStream();
					socketOutput = theSocket.getOutputStream();
					
					new HttpRequestHeader(
							requestSize,
							soapAction,
							"/JNBDotNetDispatcher",
							localHost,
							localPort).printToStream(socketOutput);
						
						socketOutput.write(bytes);

				} catch (IOException e2) {
					throw new ClientTransportException(
							Messages.getString("HTTPCLIENTTRANSPORT_SENDREQUEST_2"),
							e2);
				}
			
			}
		}
	}

	/** returns an inputstream initialized with the response  */

	@Override
	public ByteArrayInputStream getResponse() throws ClientTransportException {

		if (!isOpened) {
			throw new ClientTransportException(
				Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_1"));
		}

		int howmuch;
		String length;

		try {

			byte[] moredata = null;
			HttpResponseHeader resp;
			
			// Each HttpResponseHeader consumes one header block from the stream, so interim 100
			// replies are read and dropped until a final status arrives.
			do {
				resp = new HttpResponseHeader(socketInput);
				
			} while(resp.getStatus() == 100 /*HTTP_CONTINUE*/);
			//Skip interim 100 (Continue) responses
			
			length = resp.getProperty("Content-Length");

			try {
				// A missing header gives null, which parseInt rejects just like a non-numeric
				// value.
				howmuch = Integer.parseInt(length);
			} catch (NumberFormatException e) {
				throw new ClientTransportException(
					Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_2")
						+ " "
						+ e.getMessage(),
					e);
			}

			moredata = new byte[howmuch];

			// A read may return fewer bytes than asked: with Content-Length 10 and a first read of
			// 4, the loop asks for the other 6 at offset 4. A -1 on the first read counts as 0,
			// and -1 inside the loop means the peer closed early.
			int partitionRead = socketInput.read(moredata);
			int totalRead = Math.max(partitionRead, 0);

			while (totalRead < howmuch) {
			   int ret = socketInput.read(moredata,totalRead,howmuch - totalRead);
			   if (ret < 0) {
				   throw new IOException("Connection closed before the full response was read");
			   }
			   totalRead += ret;
			}

			return new ByteArrayInputStream(moredata);
		} catch (IOException e) {
			throw new ClientTransportException(
				Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_3")
					+ " "
					+ e.getMessage(),
				e);
		}
	}
	
	public void dontCompress() {
		throw new NotImplementedException();
	}

}
