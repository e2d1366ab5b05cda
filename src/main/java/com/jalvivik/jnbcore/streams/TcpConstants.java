package com.jalvivik.jnbcore.streams;

/**
 * Marks the classes that use the tcp framing: JNB70 + length + body, or JNB71 + compressed
 * length + length + raw deflate body.
 */
public interface TcpConstants
{
}
