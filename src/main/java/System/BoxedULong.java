/*
 * Wraps a .NET System.UInt64, held in a float, and unboxes it to a Float.
 */
package System;

/**
 * A boxed System.UInt64.
 */
public class BoxedULong extends BoxedValue
{
	private float value;

	public BoxedULong(float value)
	{
		super("System.UInt64");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Float.valueOf(value);
	}
}
