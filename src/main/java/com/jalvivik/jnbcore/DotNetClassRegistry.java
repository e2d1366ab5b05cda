package com.jalvivik.jnbcore;

import java.util.Hashtable;

/**
 * Finds the Java class of a name: primitive names, class names, array names and "Lname;" forms.
 * Found classes are cached; an unknown name gives null.
 */
public class DotNetClassRegistry
{
	private static Hashtable classes = new Hashtable();

	static
	{
		classes.put("boolean", boolean.class);
		classes.put("byte", byte.class);
		classes.put("char", char.class);
		classes.put("short", short.class);
		classes.put("int", int.class);
		classes.put("long", long.class);
		classes.put("float", float.class);
		classes.put("double", double.class);
		classes.put("void", void.class);
	}

	private DotNetClassRegistry()
	{
	}

	public static Class getClass(String name)
	{
		if (name == null)
		{
			return null;
		}
		Class cls = (Class) classes.get(name);
		if (cls != null)
		{
			return cls;
		}
		String lookupName = name;
		if (lookupName.startsWith("L") && lookupName.endsWith(";"))
		{
			lookupName = lookupName.substring(1, lookupName.length() - 1);
		}
		try
		{
			cls = ClassHelper.forName(lookupName);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		classes.put(name, cls);
		return cls;
	}
}
