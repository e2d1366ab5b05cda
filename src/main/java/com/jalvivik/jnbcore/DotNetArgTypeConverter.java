package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Turns .NET type names into Java class names.
 */
public class DotNetArgTypeConverter
{
	private static Hashtable primitiveNames = new Hashtable();
	private static Hashtable primitiveCodes = new Hashtable();

	static
	{
		// Unsigned types are widened as DotNetObjectBase.unwrapConversionTable does.
		String[][] map = {
			{"System.Boolean", "boolean", "Z"},
			{"System.Char", "char", "C"},
			{"System.SByte", "byte", "B"},
			{"System.Byte", "short", "S"},
			{"System.Int16", "short", "S"},
			{"System.UInt16", "int", "I"},
			{"System.Int32", "int", "I"},
			{"System.UInt32", "long", "J"},
			{"System.Int64", "long", "J"},
			{"System.UInt64", "float", "F"},
			{"System.Single", "float", "F"},
			{"System.Double", "double", "D"},
			{"System.String", "java.lang.String", "Ljava.lang.String;"}};
		for (int i = 0; i < map.length; i++)
		{
			primitiveNames.put(map[i][0], map[i][1]);
			primitiveCodes.put(map[i][0], map[i][2]);
		}
	}

	private DotNetArgTypeConverter()
	{
	}

	/**
	 * A nested .NET class "Outer+Inner" is the Java class "Outer$Inner".
	 */
	public static String convertNested(String name)
	{
		return name.replace('+', '$');
	}

	/**
	 * "System.Int32" gives "int", "System.UInt16[]" gives "[I", "Foo[][]" gives "[[LFoo;"; a name
	 * that is already a Java class name is returned unchanged.
	 */
	public static String convertToJavaType(String dotNetName)
	{
		String name = convertNested(dotNetName);
		int dims = 0;
		while (name.endsWith("]"))
		{
			int open = name.lastIndexOf('[');
			dims += name.length() - open - 1;
			name = name.substring(0, open);
		}
		if (dims == 0)
		{
			String javaName = (String) primitiveNames.get(name);
			return (javaName != null) ? javaName : name;
		}
		String code = (String) primitiveCodes.get(name);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < dims; i++)
		{
			result.append('[');
		}
		result.append((code != null) ? code : "L" + name + ";");
		return result.toString();
	}
}
