package com.jalvivik.jnbcore;

/**
 * A Java value (string, enum or array) that stands where a .NET object is expected.
 */
public interface DotNetWrapper
{
	Object getWrappedValue();
}
