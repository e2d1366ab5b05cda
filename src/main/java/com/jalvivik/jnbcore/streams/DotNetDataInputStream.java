/*
 * Reads little-endian values from the wrapped stream, in the byte order DotNetDataOutputStream
 * writes. Each multi-byte value is built from single bytes, low byte first, through
 * readUnsignedByte, readShort and readInt in turn. Every read throws EOFException when the stream
 * ends instead of returning a short result.
 */
package com.jalvivik.jnbcore.streams;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads what DotNetDataOutputStream writes.
 */
public class DotNetDataInputStream extends FilterInputStream
{
	public DotNetDataInputStream(InputStream in)
	{
		super(in);
	}

	/**
	 * Fills the whole array, or throws EOFException when the stream ends first.
	 */
	public int read(byte[] b) throws IOException
	{
		int total = 0;
		while (total < b.length)
		{
			// A single read may return fewer bytes than were asked for, as sockets often do, so
			// the loop goes on from total until the array is full; an empty array returns 0
			// without reading.
			int n = in.read(b, total, b.length - total);
			if (n < 0)
			{
				throw new EOFException();
			}
			total += n;
		}
		return total;
	}

	public int readUnsignedByte() throws IOException
	{
		int b = in.read();
		if (b < 0)
		{
			throw new EOFException();
		}
		return b;
	}

	public boolean readBoolean() throws IOException
	{
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException
	{
		return (byte) readUnsignedByte();
	}

	public short readShort() throws IOException
	{
		// The low byte comes first, so bytes 0x34 then 0x12 give 0x1234.
		int low = readUnsignedByte();
		return (short) (low | (readUnsignedByte() << 8));
	}

	public char readChar() throws IOException
	{
		return (char) readShort();
	}

	public int readInt() throws IOException
	{
		// The mask keeps the low half from sign-extending: bytes FF FF 00 00 give 0x0000FFFF,
		// which is 65535 and not -1.
		int low = readShort() & 0xFFFF;
		return low | (readShort() << 16);
	}

	public long readLong() throws IOException
	{
		long low = readInt() & 0xFFFFFFFFL;
		return low | ((long) readInt() << 32);
	}

	public float readFloat() throws IOException
	{
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	public String readString() throws IOException
	{
		// The length is a little-endian count of UTF-8 bytes, not of chars; a negative count makes
		// the array allocation throw.
		byte[] bytes = new byte[readInt()];
		read(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
