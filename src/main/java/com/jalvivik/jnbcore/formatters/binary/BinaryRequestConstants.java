/*
 * Byte codes of the binary protocol, in three independent sets: request kinds 1 to 7, reply kinds
 * 0 and 1, and value tags 0 to 16.
 */
package com.jalvivik.jnbcore.formatters.binary;

/**
 * The request kinds, and the tags of replies and values, of the binary messages.
 */
public interface BinaryRequestConstants
{
	public static final byte POLL = 1;
	public static final byte RELEASE = 2;
	public static final byte GET_VALUE = 3;
	public static final byte NEW = 4;
	public static final byte STATIC_CALL = 5;
	public static final byte VIRTUAL_CALL = 6;
	public static final byte GET_PROPERTY = 7;

	/**
	 * Reply kinds reuse 0 and 1 from the other sets; they stay apart because only readReply reads
	 * this byte, at the start of a reply.
	 */
	public static final byte REPLY_VALUE = 0;
	public static final byte REPLY_EXCEPTION = 1;

	/**
	 * Each value on the wire starts with one of these tags, and BinaryFormatter must write and
	 * read the same payload layout for each.
	 */
	public static final byte TAG_NULL = 0;
	public static final byte TAG_BOOLEAN = 1;
	public static final byte TAG_BYTE = 2;
	public static final byte TAG_SHORT = 3;
	public static final byte TAG_INT = 4;
	public static final byte TAG_LONG = 5;
	public static final byte TAG_FLOAT = 6;
	public static final byte TAG_DOUBLE = 7;
	public static final byte TAG_CHAR = 8;
	public static final byte TAG_STRING = 9;
	public static final byte TAG_ENUM = 10;
	public static final byte TAG_BOXED = 11;
	public static final byte TAG_ARRAY = 12;
	public static final byte TAG_ARRAY_WRAPPER = 13;
	public static final byte TAG_OBJECT_ID = 14;
	public static final byte TAG_VALUE_OBJECT = 15;
	public static final byte TAG_CALLBACK = 16;
}
