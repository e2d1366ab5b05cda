/*
 * Wraps a .NET System.UInt32, held in a long, and unboxes it to a Long.
 */
package System;

/**
 * A boxed System.UInt32.
 */
public class BoxedUInt extends BoxedValue
{
	private long value;

	public BoxedUInt(long value)
	{
		super("System.UInt32");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Long.valueOf(value);
	}
}
