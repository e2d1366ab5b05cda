/*
 * Wraps a .NET System.Byte, held in a short, and unboxes it to a Java Short.
 */
package System;

/**
 * A boxed System.Byte.
 */
public class BoxedByte extends BoxedValue
{
	private short value;

	public BoxedByte(short value)
	{
		super("System.Byte");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Short.valueOf(value);
	}
}
