package com.jalvivik.jnbcore.server.http;

/**
 * Marks the classes that take part in the http framing.
 */
public interface HttpConstants
{
}
