/*
 * Wraps a .NET System.UInt16, held in an int, and unboxes it to an Integer.
 */
package System;

/**
 * A boxed System.UInt16.
 */
public class BoxedUShort extends BoxedValue
{
	private int value;

	public BoxedUShort(int value)
	{
		super("System.UInt16");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Integer.valueOf(value);
	}
}
