package com.jalvivik.jnbcore;

/**
 * Marks a Java object that implements a .NET delegate; it is called back from the .NET side.
 */
public interface DelegateMarker
{
}
