/*
 * Writes values to the wrapped stream low byte first, so that DotNetDataInputStream and the .NET
 * side read them back; ints, longs, floats and doubles are all built from writeShort.
 */
package com.jalvivik.jnbcore.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes values in the .NET side's order: numbers and chars little-endian, strings as UTF-8
 * bytes after their length.
 */
public class DotNetDataOutputStream extends FilterOutputStream
{
	public DotNetDataOutputStream(OutputStream out)
	{
		super(out);
	}

	/**
	 * FilterOutputStream's own version writes one byte at a time, so this override passes the
	 * whole block straight to the wrapped stream.
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}

	public void writeBoolean(boolean v) throws IOException
	{
		out.write(v ? 1 : 0);
	}

	public void writeByte(int v) throws IOException
	{
		out.write(v);
	}

	public void writeShort(int v) throws IOException
	{
		// out.write keeps only the low eight bits, so 0x1234 writes 0x34 and then 0x12.
		out.write(v);
		out.write(v >>> 8);
	}

	public void writeChar(int v) throws IOException
	{
		writeShort(v);
	}

	public void writeInt(int v) throws IOException
	{
		writeShort(v);
		writeShort(v >>> 16);
	}

	public void writeLong(long v) throws IOException
	{
		writeInt((int) v);
		writeInt((int) (v >>> 32));
	}

	public void writeFloat(float v) throws IOException
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeDouble(double v) throws IOException
	{
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeString(String s) throws IOException
	{
		// The length written is the UTF-8 byte count, which readString expects; "é" writes length
		// 2 and then two bytes.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		out.write(bytes);
	}
}
