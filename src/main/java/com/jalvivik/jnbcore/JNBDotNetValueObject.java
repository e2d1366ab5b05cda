package com.jalvivik.jnbcore;

/**
 * An object passed by value: its class name and its instance fields travel, not a reference.
 */
public class JNBDotNetValueObject
{
	private Object theObject;

	public JNBDotNetValueObject(Object theObject)
	{
		this.theObject = theObject;
	}

	public Object getObject()
	{
		return theObject;
	}
}
