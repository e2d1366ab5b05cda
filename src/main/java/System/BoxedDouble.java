/*
 * Wraps a .NET System.Double value and unboxes it to a Java Double.
 */
package System;

/**
 * A boxed System.Double.
 */
public class BoxedDouble extends BoxedValue
{
	private double value;

	public BoxedDouble(double value)
	{
		super("System.Double");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Double.valueOf(value);
	}
}
