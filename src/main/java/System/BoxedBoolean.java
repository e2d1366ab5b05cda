/*
 * Wraps a .NET System.Boolean value and unboxes it to a Java Boolean.
 */
package System;

/**
 * A boxed System.Boolean.
 */
public class BoxedBoolean extends BoxedValue
{
	private boolean value;

	public BoxedBoolean(boolean value)
	{
		super("System.Boolean");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Boolean.valueOf(value);
	}
}
