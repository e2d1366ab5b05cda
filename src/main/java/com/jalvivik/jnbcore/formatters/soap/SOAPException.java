/*
 * A SerializationException subtype, so handlers of SerializationException also catch it.
 */
package com.jalvivik.jnbcore.formatters.soap;

import com.jalvivik.jnbcore.formatters.SerializationException;

public class SOAPException extends SerializationException
{
	public SOAPException(String message)
	{
		super(message);
	}
}
