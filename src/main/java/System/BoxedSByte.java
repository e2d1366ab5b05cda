/*
 * Wraps a .NET System.SByte, held in a byte, and unboxes it to a Byte.
 */
package System;

/**
 * A boxed System.SByte.
 */
public class BoxedSByte extends BoxedValue
{
	private byte value;

	public BoxedSByte(byte value)
	{
		super("System.SByte");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Byte.valueOf(value);
	}
}
