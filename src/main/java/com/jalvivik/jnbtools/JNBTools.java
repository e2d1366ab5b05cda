package com.jalvivik.jnbtools;

import java.awt.Frame;

/**
 * Placeholder until the embedding issue is done.
 */
public class JNBTools
{
	public static long fetchHwnd(Frame frame)
	{
		throw new com.jalvivik.jnbcore.NotImplementedException();
	}
}
