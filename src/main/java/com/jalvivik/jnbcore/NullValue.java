package com.jalvivik.jnbcore;

/**
 * A typed null of the generated proxies. It is never passed as an argument: null is.
 */
public class NullValue
{
}
