/*
 * Loads the bundle once, when the class initializes, and serves every later lookup from it by key.
 */
package com.jalvivik.jnbcore;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of the bundle com/jalvivik/jnbcore/messages.properties.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.jalvivik.jnbcore.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key yields the key between exclamation marks, e.g. key X gives "!X!",
			// instead of an exception.
			return '!' + key + '!';
		}
	}
}
