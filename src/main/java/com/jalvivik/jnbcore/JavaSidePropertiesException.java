/*
 * Checked, message-only exception that JavaSideProperties throws when its properties cannot be
 * loaded or are unset.
 */
package com.jalvivik.jnbcore;

public class JavaSidePropertiesException extends Exception
{
	public JavaSidePropertiesException(String message)
	{
		super(message);
	}
}
