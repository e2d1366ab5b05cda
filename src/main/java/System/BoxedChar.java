/*
 * Wraps a .NET System.Char value and unboxes it to a Java Character.
 */
package System;

/**
 * A boxed System.Char.
 */
public class BoxedChar extends BoxedValue
{
	private char value;

	public BoxedChar(char value)
	{
		super("System.Char");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Character.valueOf(value);
	}
}
