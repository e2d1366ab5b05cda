package com.jalvivik.jnbcore;

/**
 * Marks a proxy class whose objects are passed by value, field by field.
 */
public interface ByValueMarker
{
}
