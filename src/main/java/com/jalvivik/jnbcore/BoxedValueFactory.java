package com.jalvivik.jnbcore;

import java.util.Hashtable;

import System.BoxedBoolean;
import System.BoxedByte;
import System.BoxedChar;
import System.BoxedDouble;
import System.BoxedFloat;
import System.BoxedInt;
import System.BoxedLong;
import System.BoxedSByte;
import System.BoxedShort;
import System.BoxedUInt;
import System.BoxedULong;
import System.BoxedUShort;
import System.BoxedValue;

/**
 * Boxes Java wrapper values as System.Boxed* objects, unboxes them, and tells them apart.
 */
public class BoxedValueFactory
{
	/**
	 * The unsigned boxed classes, which keep their .NET type on the wire, by that type's name.
	 */
	private static Hashtable specialTypes = new Hashtable();

	static
	{
		specialTypes.put(BoxedByte.class, "System.Byte");
		specialTypes.put(BoxedUShort.class, "System.UInt16");
		specialTypes.put(BoxedUInt.class, "System.UInt32");
		specialTypes.put(BoxedULong.class, "System.UInt64");
	}

	private BoxedValueFactory()
	{
	}

	public static boolean isBoxedValue(Object obj)
	{
		return obj instanceof BoxedValue;
	}

	public static boolean isSpecialBoxedValue(Object obj)
	{
		return obj != null && specialTypes.containsKey(obj.getClass());
	}

	/**
	 * Whether box turns this object into a boxed value.
	 */
	public static boolean isBoxable(Object obj)
	{
		return obj instanceof Boolean || obj instanceof Character || obj instanceof Byte || obj instanceof Short
			|| obj instanceof Integer || obj instanceof Long || obj instanceof Float || obj instanceof Double;
	}

	public static Object unbox(Object obj)
	{
		return ((BoxedValue) obj).unboxToJava();
	}

	/**
	 * Boxes a Java wrapper value; anything else is returned unchanged.
	 */
	public static Object box(Object obj)
	{
		if (obj instanceof Integer)
			return new BoxedInt(((Integer) obj).intValue());
		if (obj instanceof Short)
			return new BoxedShort(((Short) obj).shortValue());
		if (obj instanceof Long)
			return new BoxedLong(((Long) obj).longValue());
		if (obj instanceof Float)
			return new BoxedFloat(((Float) obj).floatValue());
		if (obj instanceof Double)
			return new BoxedDouble(((Double) obj).doubleValue());
		if (obj instanceof Byte)
			return new BoxedSByte(((Byte) obj).byteValue());
		if (obj instanceof Character)
			return new BoxedChar(((Character) obj).charValue());
		if (obj instanceof Boolean)
			return new BoxedBoolean(((Boolean) obj).booleanValue());
		return obj;
	}

	/**
	 * The .NET type name of an unsigned boxed value.
	 */
	public static String getSpecialType(Object obj)
	{
		return (String) specialTypes.get(obj.getClass());
	}

	/**
	 * Makes the unsigned boxed value of a .NET type from its widened Java value.
	 */
	public static Object makeSpecial(String dotNetType, Object value)
	{
		if (dotNetType.equals("System.Byte"))
			return new BoxedByte(((Number) value).shortValue());
		if (dotNetType.equals("System.UInt16"))
			return new BoxedUShort(((Number) value).intValue());
		if (dotNetType.equals("System.UInt32"))
			return new BoxedUInt(((Number) value).longValue());
		return new BoxedULong(((Number) value).floatValue());
	}
}
