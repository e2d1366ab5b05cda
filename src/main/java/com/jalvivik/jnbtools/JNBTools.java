package com.jalvivik.jnbtools;

import java.awt.Frame;

/**
 * Native helpers for embedding: the native window of a frame, through the library jnbtools
 * (src/main/c/jnbtools.c, JAWT).
 */
public class JNBTools
{
	static
	{
		System.loadLibrary("jnbtools");
	}

	/**
	 * @param frame a displayable frame
	 * @return the frame's native window (the X11 window id here), 0 when it cannot be had
	 */
	public static native long fetchHwnd(Frame frame);
}
