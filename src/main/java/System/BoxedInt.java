/*
 * Wraps a .NET System.Int32 value and unboxes it to an Integer.
 */
package System;

/**
 * A boxed System.Int32.
 */
public class BoxedInt extends BoxedValue
{
	private int value;

	public BoxedInt(int value)
	{
		super("System.Int32");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Integer.valueOf(value);
	}
}
