package com.jalvivik.jnbcore;

// In this file Object is System.Object, the proxy of .NET's Object; Java's is written in full.
import System.Object;

/**
 * Makes the wrappers that let a Java string, enum or array stand where a .NET object is expected.
 */
public class DotNetWrapperFactory
{
	private DotNetWrapperFactory()
	{
	}

	public static DotNetWrapper makeDotNetString(String value)
	{
		return new Wrapper("System.String", value);
	}

	public static DotNetWrapper makeDotNetEnum(java.lang.Object value)
	{
		return new Wrapper("System.Enum", value);
	}

	public static DotNetWrapper makeDotNetArray(java.lang.Object value)
	{
		return new Wrapper("System.Array", value);
	}

	private static class Wrapper extends Object implements DotNetWrapper
	{
		private java.lang.Object wrappedValue;

		Wrapper(String className, java.lang.Object wrappedValue)
		{
			super(marker, className);
			this.wrappedValue = wrappedValue;
		}

		public java.lang.Object getWrappedValue()
		{
			return wrappedValue;
		}
	}
}
