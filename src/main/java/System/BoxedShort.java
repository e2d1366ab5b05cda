/*
 * Wraps a .NET System.Int16 value and unboxes it to a Java Short.
 */
package System;

/**
 * A boxed System.Int16.
 */
public class BoxedShort extends BoxedValue
{
	private short value;

	public BoxedShort(short value)
	{
		super("System.Int16");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Short.valueOf(value);
	}
}
