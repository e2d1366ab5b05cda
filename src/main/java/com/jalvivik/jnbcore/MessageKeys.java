package com.jalvivik.jnbcore;

/**
 * Marks the classes whose messages come from the bundle through {@link Messages#getString(String)}.
 */
public interface MessageKeys
{
}
