package com.jalvivik.jnbcore;

/**
 * Loads classes by name, also array names such as "[LSystem.Object;".
 */
public class ClassHelper
{
	private ClassHelper()
	{
	}

	/**
	 * Tries the thread's context class loader, then the loader of this class.
	 */
	public static Class forName(String name) throws ClassNotFoundException
	{
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null)
		{
			try
			{
				return Class.forName(name, true, cl);
			}
			catch (ClassNotFoundException e)
			{
			}
		}
		return Class.forName(name, true, ClassHelper.class.getClassLoader());
	}
}
