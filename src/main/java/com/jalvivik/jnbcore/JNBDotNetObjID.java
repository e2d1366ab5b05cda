package com.jalvivik.jnbcore;

/**
 * A reference to an object of the other side: its id there, and its class name.
 */
public class JNBDotNetObjID
{
	private long objID;
	private String className;

	public JNBDotNetObjID(long objID, String className)
	{
		this.objID = objID;
		this.className = className;
	}

	public long getObjID()
	{
		return objID;
	}

	public String getClassName()
	{
		return className;
	}
}
