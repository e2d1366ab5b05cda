package com.jalvivik.jnbcore.clientTransports;

/**
 * ClientTransportException is thrown by interface methods in ClientTransport.
 */

public class ClientTransportException extends RuntimeException {

	public Throwable innerException = null;

	/**
	 * Constructor.
	 * @param s message text
	 */

	public ClientTransportException(String s) {
		super(s);
	}

	/**
	 * Constructor.
	 * @param s message text
	 * @param t nested Throwable
	 */

	public ClientTransportException(String s, Throwable t) {
		super(s);
		innerException = t;
	}
}
