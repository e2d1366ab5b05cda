/*
 * Carries an exception reported by the .NET side: its message, .NET stack trace, object ID and
 * class name, which the constructor stores after parsing the ID from text.
 */
package com.jalvivik.jnbcore;

import com.jalvivik.jnbcore.formatters.soap.SOAPException;

public class JNBDotNetException extends JNBException implements MessageKeys
{
	public JNBDotNetException(String message, String stackTrace, String strObjectID, String classNameStr)
		throws SOAPException
	{
		int objectID;
		try
		{
			// A non-numeric or null ID fails here and is reported as a SOAPException instead.
			objectID = Integer.parseInt(strObjectID);
		}
		catch (NumberFormatException e)
		{
			throw new SOAPException(Messages.getString("JNBDOTNETEXCEPTION_CONSTRUCTOR"));
		}
		this.message = message;
		this.stackTrace = stackTrace;
		this.objectID = objectID;
		this.classNameStr = classNameStr;
	}

	public String getMessage()
	{
		return message;
	}

	public String getDotNetStackTrace()
	{
		return stackTrace;
	}

	public long getObjectID()
	{
		return objectID;
	}

	public String getClassNameStr()
	{
		return classNameStr;
	}

	private String message;
	private String stackTrace;
	private long objectID;
	private String classNameStr;
}
