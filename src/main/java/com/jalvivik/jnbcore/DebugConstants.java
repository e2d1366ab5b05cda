package com.jalvivik.jnbcore;

/**
 * Marks the classes that print debugging output.
 */
public interface DebugConstants
{
}
