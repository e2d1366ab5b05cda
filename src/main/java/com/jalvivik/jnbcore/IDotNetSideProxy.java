package com.jalvivik.jnbcore;

/**
 * Sends the calls of the proxies to one .NET side server and answers their results as they come
 * from the wire (see DotNetObjectBase.convertObjToJava). A .NET exception is thrown as a
 * JNBDotNetException.
 */
public interface IDotNetSideProxy
{
	/**
	 * The name under which this server is known, such as "default".
	 */
	String getName();

	Object constructorCall(String className, String[] paramTypes, Object[] args) throws JNBException;

	boolean booleanStaticCall(String className, String methodName, String[] paramTypes, Object[] args) throws JNBException;

	boolean booleanVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException;

	int intVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException;

	Object objectVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException;

	void voidVirtualCall(long objID, String methodName, String[] paramTypes, Object[] args) throws JNBException;

	Object getObjectInstanceProperty(long objID, String propertyName, String propertyType, String[] indexTypes, Object[] indexArgs)
		throws JNBException;

	/**
	 * The object of that id by value.
	 */
	Object getValue(long objID, boolean flag) throws JNBException;

	void release(long objID) throws JNBException;

	void poll() throws JNBException;
}
