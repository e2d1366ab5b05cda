/*
 * Wraps a .NET System.Int64 value and unboxes it to a Java Long.
 */
package System;

/**
 * A boxed System.Int64.
 */
public class BoxedLong extends BoxedValue
{
	private long value;

	public BoxedLong(long value)
	{
		super("System.Int64");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Long.valueOf(value);
	}
}
