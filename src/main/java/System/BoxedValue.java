package System;

/**
 * A .NET value type boxed as an object. It travels by value and has no .NET peer.
 */
public abstract class BoxedValue extends Object
{
	protected BoxedValue(String dotNetType)
	{
		super(marker, dotNetType);
	}

	/**
	 * The value as a Java wrapper object, such as Integer for BoxedInt.
	 */
	public abstract java.lang.Object unboxToJava();
}
