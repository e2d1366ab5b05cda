package com.jalvivik.jnbcore;

/** 
 * An exception class that represents a runtime exception that may occur during the use of the proxy system. 
 *
 */

public class DotNetSideException extends RuntimeException implements MessageKeys
{
	public DotNetSideException(String message)
	{
		super(message);
	}

	public DotNetSideException(String message, Throwable t)
	{
		// The cause is kept in innerException rather than passed to super, so getCause() returns
		// null. The cause shows only through getInnerException and toString.
		super(message);
		innerException = t;
	}

	public Throwable getInnerException()
	{
		return innerException;
	}
	
	/**
	 * Returns a String representation of the exception, including the underlying exception if applicable. 
	 * @return the String representation.
	 */

	public String toString()
	{
		String retVal = this.getMessage();
		Throwable innerException = getInnerException();
		if (innerException != null)
		{
			retVal
				= retVal
					+ "\n"
					+ Messages.getString("DOTNETSIDEEXCEPTION_TOSTRING")
					+ "\n"
					+ innerException.toString();
		}
		return retVal;
	}

	/**
	 * The underlying exception, if any.
	 */

	private Throwable innerException = null;
}
