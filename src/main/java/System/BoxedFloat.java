/*
 * Wraps a .NET System.Single value and unboxes it to a Java Float.
 */
package System;

/**
 * A boxed System.Single.
 */
public class BoxedFloat extends BoxedValue
{
	private float value;

	public BoxedFloat(float value)
	{
		super("System.Single");
		this.value = value;
	}

	public java.lang.Object unboxToJava()
	{
		return Float.valueOf(value);
	}
}
