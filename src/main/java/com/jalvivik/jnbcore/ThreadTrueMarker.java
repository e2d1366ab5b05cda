package com.jalvivik.jnbcore;

/**
 * Marks a proxy class whose .NET objects are bound to the thread that made them.
 */
public interface ThreadTrueMarker
{
}
