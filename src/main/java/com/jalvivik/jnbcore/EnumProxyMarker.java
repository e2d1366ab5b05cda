package com.jalvivik.jnbcore;

/**
 * Marks a proxy class that stands for a .NET enum.
 */
public interface EnumProxyMarker
{
}
