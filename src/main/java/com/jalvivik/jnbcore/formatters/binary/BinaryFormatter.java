/*
 * Turns requests, replies and values into tagged byte messages and back, through the DotNet data
 * streams. Each write method has a read counterpart that consumes fields in exactly the order
 * written, so a change to one side's order or tags needs the same change on the other. Requests
 * start with a kind byte, replies with REPLY_VALUE or REPLY_EXCEPTION, and every value with a TAG_
 * byte; arrays, boxed values and value objects recurse through writeValue and readValue. Class
 * names read from the wire are resolved through DotNetClassRegistry, and a name it does not know
 * stops decoding with a SerializationException.
 */
package com.jalvivik.jnbcore.formatters.binary;

import com.jalvivik.jnbcore.BoxedValueFactory;
import com.jalvivik.jnbcore.DotNetArgTypeConverter;
import com.jalvivik.jnbcore.DotNetClassRegistry;
import com.jalvivik.jnbcore.DotNetObjectBase;
import com.jalvivik.jnbcore.DotNetWrapper;
import com.jalvivik.jnbcore.JNBArrayWrapper;
import com.jalvivik.jnbcore.JNBDotNetCallback;
import com.jalvivik.jnbcore.JNBDotNetException;
import com.jalvivik.jnbcore.JNBDotNetObjID;
import com.jalvivik.jnbcore.JNBDotNetValueObject;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.SerializationException;
import com.jalvivik.jnbcore.java50.EnumInfo;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Writes and reads the requests, replies and values that both sides exchange.
 */
public class BinaryFormatter implements BinaryRequestConstants, MessageKeys
{
	/**
	 * One request. Which fields a kind carries:
	 * POLL none; RELEASE objID; GET_VALUE objID, flag; NEW className, paramTypes, args;
	 * STATIC_CALL className, memberName, paramTypes, args; VIRTUAL_CALL objID, memberName,
	 * paramTypes, args; GET_PROPERTY objID, memberName, typeName, paramTypes and args (the index).
	 */
	public static class Request
	{
		/**
		 * One of the request kind constants; it alone decides which of the fields below
		 * writeRequest writes and readRequest fills.
		 */
		public byte kind;
		public long objID;
		public boolean flag;
		public String className;
		public String memberName;
		public String typeName;
		/**
		 * Starting empty means a NEW or call request built without arguments writes two zero
		 * counts instead of dereferencing null.
		 */
		public String[] paramTypes = new String[0];
		public Object[] args = new Object[0];

		public Request(byte kind)
		{
			this.kind = kind;
		}
	}

	/**
	 * Array element codes, in the form of Java's array class names; 'T' is an array of strings,
	 * 'O' an array of values.
	 */
	private static final String ARRAY_CODES = "ZBSIJFDCTO";
	/**
	 * Parallel to ARRAY_CODES by position: the class at index i has the code at charAt(i), e.g.
	 * index 3 is int and 'I'. Object.class must stay last because indexOfClass falls back to the
	 * final slot.
	 */
	private static final Class[] ARRAY_CLASSES = {boolean.class, byte.class, short.class, int.class, long.class,
		float.class, double.class, char.class, String.class, Object.class};

	private BinaryFormatter()
	{
	}

	/**
	 * Writes the kind byte, then only the fields that kind carries, then flushes; a kind outside
	 * POLL through GET_PROPERTY (1 to 7) raises SerializationException.
	 */
	public static void writeRequest(OutputStream os, Request req) throws IOException, SerializationException
	{
		DotNetDataOutputStream out = new DotNetDataOutputStream(os);
		out.writeByte(req.kind);
		switch (req.kind)
		{
			case POLL:
				break;
			case RELEASE:
				out.writeLong(req.objID);
				break;
			case GET_VALUE:
				out.writeLong(req.objID);
				out.writeBoolean(req.flag);
				break;
			case NEW:
				out.writeString(req.className);
				writeArguments(out, req);
				break;
			case STATIC_CALL:
				out.writeString(req.className);
				out.writeString(req.memberName);
				writeArguments(out, req);
				break;
			case VIRTUAL_CALL:
				out.writeLong(req.objID);
				out.writeString(req.memberName);
				writeArguments(out, req);
				break;
			case GET_PROPERTY:
				out.writeLong(req.objID);
				out.writeString(req.memberName);
				out.writeString(req.typeName);
				writeArguments(out, req);
				break;
			default:
				throw new SerializationException(Messages.getString("BINARYFORMATTER_KIND") + " " + req.kind);
		}
		// Flushing pushes anything the per-call wrapper holds through to os before the wrapper is
		// dropped.
		out.flush();
	}

	/**
	 * The kind byte picks which fields follow; fields that kind does not carry keep the Request
	 * defaults: 0, false, null or empty arrays.
	 */
	public static Request readRequest(InputStream is) throws IOException, SerializationException
	{
		DotNetDataInputStream in = new DotNetDataInputStream(is);
		Request req = new Request(in.readByte());
		switch (req.kind)
		{
			case POLL:
				break;
			case RELEASE:
				req.objID = in.readLong();
				break;
			case GET_VALUE:
				req.objID = in.readLong();
				req.flag = in.readBoolean();
				break;
			case NEW:
				req.className = in.readString();
				readArguments(in, req);
				break;
			case STATIC_CALL:
				req.className = in.readString();
				req.memberName = in.readString();
				readArguments(in, req);
				break;
			case VIRTUAL_CALL:
				req.objID = in.readLong();
				req.memberName = in.readString();
				readArguments(in, req);
				break;
			case GET_PROPERTY:
				req.objID = in.readLong();
				req.memberName = in.readString();
				req.typeName = in.readString();
				readArguments(in, req);
				break;
			default:
				throw new SerializationException(Messages.getString("BINARYFORMATTER_KIND") + " " + req.kind);
		}
		return req;
	}

	/**
	 * Two counted lists: the parameter type names as plain strings, then each argument as a tagged
	 * value. Each list carries its own count, e.g. one int parameter with argument 7 gives 1, the
	 * type name, 1, TAG_INT, 7.
	 */
	private static void writeArguments(DotNetDataOutputStream out, Request req) throws IOException, SerializationException
	{
		out.writeInt(req.paramTypes.length);
		for (int i = 0; i < req.paramTypes.length; i++)
		{
			out.writeString(req.paramTypes[i]);
		}
		out.writeInt(req.args.length);
		for (int i = 0; i < req.args.length; i++)
		{
			writeValue(out, req.args[i]);
		}
	}

	private static void readArguments(DotNetDataInputStream in, Request req) throws IOException, SerializationException
	{
		// The counts come from the stream, so a negative one makes the array creation throw
		// NegativeArraySizeException.
		req.paramTypes = new String[in.readInt()];
		for (int i = 0; i < req.paramTypes.length; i++)
		{
			req.paramTypes[i] = in.readString();
		}
		req.args = new Object[in.readInt()];
		for (int i = 0; i < req.args.length; i++)
		{
			req.args[i] = readValue(in);
		}
	}

	/**
	 * A normal reply is REPLY_VALUE followed by exactly one tagged value, which is TAG_NULL when
	 * value is null.
	 */
	public static void writeReply(OutputStream os, Object value) throws IOException, SerializationException
	{
		DotNetDataOutputStream out = new DotNetDataOutputStream(os);
		out.writeByte(REPLY_VALUE);
		writeValue(out, value);
		out.flush();
	}

	/**
	 * An exception reply: the exception's class name, its object id, message and stack trace.
	 */
	public static void writeExceptionReply(OutputStream os, String className, long objID, String message, String stackTrace)
		throws IOException
	{
		DotNetDataOutputStream out = new DotNetDataOutputStream(os);
		out.writeByte(REPLY_EXCEPTION);
		out.writeString(className);
		// The id travels as decimal text, so readReply passes JNBDotNetException a String, e.g. 42
		// arrives as "42".
		out.writeString(Long.toString(objID));
		// A null message or trace is sent as an empty string, so the reader cannot tell null from
		// empty.
		out.writeString((message == null) ? "" : message);
		out.writeString((stackTrace == null) ? "" : stackTrace);
		out.flush();
	}

	/**
	 * Reads a reply: returns its value, or throws the exception it carries.
	 */
	public static Object readReply(InputStream is) throws IOException, SerializationException, JNBDotNetException
	{
		DotNetDataInputStream in = new DotNetDataInputStream(is);
		// REPLY_VALUE returns the decoded value, REPLY_EXCEPTION rebuilds and throws the carried
		// exception, and any other byte is a SerializationException naming it.
		byte kind = in.readByte();
		if (kind == REPLY_VALUE)
		{
			return readValue(in);
		}
		if (kind != REPLY_EXCEPTION)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_REPLY") + " " + kind);
		}
		// Read in the order writeExceptionReply writes them: class name, id text, message, trace.
		String className = in.readString();
		String objID = in.readString();
		String message = in.readString();
		String stackTrace = in.readString();
		throw new JNBDotNetException(message, stackTrace, objID, className);
	}

	/**
	 * The order of tests matters: a DotNetWrapper is unwrapped first, null is handled before any
	 * getClass call, and enums, special boxed values and native arrays are tested before the
	 * bridge types below. A value matching no branch raises SerializationException with its class
	 * name.
	 */
	public static void writeValue(DotNetDataOutputStream out, Object value) throws IOException, SerializationException
	{
		if (value instanceof DotNetWrapper)
		{
			value = ((DotNetWrapper) value).getWrappedValue();
		}
		if (value == null)
		{
			out.writeByte(TAG_NULL);
		}
		else if (value instanceof Boolean)
		{
			out.writeByte(TAG_BOOLEAN);
			out.writeBoolean(((Boolean) value).booleanValue());
		}
		else if (value instanceof Byte)
		{
			out.writeByte(TAG_BYTE);
			out.writeByte(((Byte) value).byteValue());
		}
		else if (value instanceof Short)
		{
			out.writeByte(TAG_SHORT);
			out.writeShort(((Short) value).shortValue());
		}
		else if (value instanceof Integer)
		{
			out.writeByte(TAG_INT);
			out.writeInt(((Integer) value).intValue());
		}
		else if (value instanceof Long)
		{
			out.writeByte(TAG_LONG);
			out.writeLong(((Long) value).longValue());
		}
		else if (value instanceof Float)
		{
			out.writeByte(TAG_FLOAT);
			out.writeFloat(((Float) value).floatValue());
		}
		else if (value instanceof Double)
		{
			out.writeByte(TAG_DOUBLE);
			out.writeDouble(((Double) value).doubleValue());
		}
		else if (value instanceof Character)
		{
			out.writeByte(TAG_CHAR);
			out.writeChar(((Character) value).charValue());
		}
		else if (value instanceof String)
		{
			out.writeByte(TAG_STRING);
			out.writeString((String) value);
		}
		else if (EnumInfo.isEnum(value.getClass()))
		{
			out.writeByte(TAG_ENUM);
			// getDeclaringClass names the enum type even for a constant with a body, whose own
			// class is an anonymous subclass that readValue could not use with Enum.valueOf.
			out.writeString(((Enum) value).getDeclaringClass().getName());
			out.writeString(((Enum) value).name());
		}
		else if (BoxedValueFactory.isSpecialBoxedValue(value))
		{
			// The .NET type name goes first and the unboxed value follows as a nested tagged
			// value, so readValue can rebuild it with makeSpecial.
			out.writeByte(TAG_BOXED);
			out.writeString(BoxedValueFactory.getSpecialType(value));
			writeValue(out, BoxedValueFactory.unbox(value));
		}
		else if (value.getClass().isArray())
		{
			// Only native Java arrays land here; a JNBArrayWrapper below sends its array type
			// string and then its array as a nested value.
			writeArray(out, value);
		}
		else if (value instanceof JNBArrayWrapper)
		{
			out.writeByte(TAG_ARRAY_WRAPPER);
			out.writeString(((JNBArrayWrapper) value).getArrayTypeStr());
			writeValue(out, ((JNBArrayWrapper) value).getArray());
		}
		else if (value instanceof JNBDotNetObjID)
		{
			// A reference travels as its id then its class name, the order readValue reads them
			// in.
			out.writeByte(TAG_OBJECT_ID);
			out.writeLong(((JNBDotNetObjID) value).getObjID());
			out.writeString(((JNBDotNetObjID) value).getClassName());
		}
		else if (value instanceof JNBDotNetValueObject)
		{
			// The wrapped object is written field by field under TAG_VALUE_OBJECT, not as a
			// reference.
			writeValueObject(out, ((JNBDotNetValueObject) value).getObject());
		}
		else if (value instanceof JNBDotNetCallback)
		{
			out.writeByte(TAG_CALLBACK);
			out.writeBoolean(((JNBDotNetCallback) value).isTaskManaged());
			out.writeLong(((JNBDotNetCallback) value).getCallbackID());
		}
		else
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_WRITEVALUE") + " " + value.getClass().getName());
		}
	}

	/**
	 * Writes TAG_ARRAY, the element code, the length, then the elements. Primitive codes write raw
	 * elements with no tag, while 'T' and 'O' write each element as a full tagged value. Example:
	 * Integer[] is not in ARRAY_CLASSES, so it gets 'O' and {5} becomes TAG_ARRAY, 'O', 1,
	 * TAG_INT, 5, which reads back as Object[].
	 */
	private static void writeArray(DotNetDataOutputStream out, Object array) throws IOException, SerializationException
	{
		Class componentType = array.getClass().getComponentType();
		int code = indexOfClass(componentType);
		int len = Array.getLength(array);
		out.writeByte(TAG_ARRAY);
		// The code char goes out as one byte; every code is ASCII, so readArray's unsigned read
		// recovers the same char.
		out.writeByte(ARRAY_CODES.charAt(code));
		out.writeInt(len);
		for (int i = 0; i < len; i++)
		{
			// Array.get boxes primitive elements, which is why the cases below cast to wrapper
			// types.
			Object element = Array.get(array, i);
			switch (ARRAY_CODES.charAt(code))
			{
				case 'Z': out.writeBoolean(((Boolean) element).booleanValue()); break;
				case 'B': out.writeByte(((Byte) element).byteValue()); break;
				case 'S': out.writeShort(((Short) element).shortValue()); break;
				case 'I': out.writeInt(((Integer) element).intValue()); break;
				case 'J': out.writeLong(((Long) element).longValue()); break;
				case 'F': out.writeFloat(((Float) element).floatValue()); break;
				case 'D': out.writeDouble(((Double) element).doubleValue()); break;
				case 'C': out.writeChar(((Character) element).charValue()); break;
				default: writeValue(out, element);
			}
		}
	}

	/**
	 * Matches the element class by identity; any class not listed, such as Integer or a nested
	 * int[], maps to the last slot, Object, and so to code 'O', whose elements recurse through
	 * writeValue.
	 */
	private static int indexOfClass(Class cls)
	{
		for (int i = 0; i < ARRAY_CLASSES.length; i++)
		{
			if (ARRAY_CLASSES[i] == cls)
			{
				return i;
			}
		}
		return ARRAY_CLASSES.length - 1;
	}

	/**
	 * The class name, then the count of instance fields, then each field's name and value.
	 */
	private static void writeValueObject(DotNetDataOutputStream out, Object obj) throws IOException, SerializationException
	{
		// Fields are gathered before writing so their count can precede the name/value pairs,
		// telling readValueObject how many pairs to read.
		Vector fields = instanceFields(obj.getClass());
		out.writeByte(TAG_VALUE_OBJECT);
		out.writeString(obj.getClass().getName());
		out.writeInt(fields.size());
		try
		{
			for (int i = 0; i < fields.size(); i++)
			{
				Field f = (Field) fields.elementAt(i);
				out.writeString(f.getName());
				// Each field value is written recursively, so nested references, arrays and value
				// objects use their own tags.
				writeValue(out, f.get(obj));
			}
		}
		catch (IllegalAccessException e)
		{
			throw new SerializationException(e.toString());
		}
	}

	/**
	 * The non-static, non-transient fields of a class and its superclasses below DotNetObjectBase,
	 * made accessible.
	 */
	private static Vector instanceFields(Class cls)
	{
		Vector fields = new Vector();
		// The walk stops at DotNetObjectBase or any supertype of it, which for a class outside
		// that hierarchy is Object; fields of those classes are left out. Subclass fields come
		// before superclass fields in the result.
		for (Class c = cls; c != null && !c.isAssignableFrom(DotNetObjectBase.class); c = c.getSuperclass())
		{
			Field[] declared = c.getDeclaredFields();
			for (int i = 0; i < declared.length; i++)
			{
				int mod = declared[i].getModifiers();
				if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod))
				{
					declared[i].setAccessible(true);
					fields.addElement(declared[i]);
				}
			}
		}
		return fields;
	}

	/**
	 * Reads one tag byte and decodes its payload, recursing for nested values; an unknown tag
	 * raises SerializationException with the tag number.
	 */
	public static Object readValue(DotNetDataInputStream in) throws IOException, SerializationException
	{
		byte tag = in.readByte();
		switch (tag)
		{
			case TAG_NULL: return null;
			case TAG_BOOLEAN: return Boolean.valueOf(in.readBoolean());
			case TAG_BYTE: return Byte.valueOf(in.readByte());
			case TAG_SHORT: return Short.valueOf(in.readShort());
			case TAG_INT: return Integer.valueOf(in.readInt());
			case TAG_LONG: return Long.valueOf(in.readLong());
			case TAG_FLOAT: return Float.valueOf(in.readFloat());
			case TAG_DOUBLE: return Double.valueOf(in.readDouble());
			case TAG_CHAR: return Character.valueOf(in.readChar());
			case TAG_STRING: return in.readString();
			case TAG_ENUM:
			{
				Class enumClass = findClass(in.readString());
				// The constant name follows the class name; Enum.valueOf throws
				// IllegalArgumentException if the name is not a constant of the resolved enum.
				return Enum.valueOf(enumClass, in.readString());
			}
			case TAG_BOXED:
			{
				String dotNetType = in.readString();
				return BoxedValueFactory.makeSpecial(dotNetType, readValue(in));
			}
			case TAG_ARRAY: return readArray(in);
			case TAG_ARRAY_WRAPPER:
			{
				String arrayType = in.readString();
				return new JNBArrayWrapper(arrayType, readValue(in));
			}
			case TAG_OBJECT_ID:
			{
				long objID = in.readLong();
				// The id is read in its own statement before the class name, keeping the written
				// order.
				return new JNBDotNetObjID(objID, in.readString());
			}
			case TAG_VALUE_OBJECT: return new JNBDotNetValueObject(readValueObject(in));
			case TAG_CALLBACK:
			{
				boolean isTaskManaged = in.readBoolean();
				// The flag precedes the id, as writeValue writes them; the third constructor
				// argument is passed as null.
				return new JNBDotNetCallback(isTaskManaged, in.readLong(), null);
			}
			default:
				throw new SerializationException(Messages.getString("BINARYFORMATTER_READVALUE") + " " + tag);
		}
	}

	/**
	 * The code's index in ARRAY_CODES picks the element class in ARRAY_CLASSES, so 'T' yields
	 * String[] and 'O' Object[]. An unknown code raises SerializationException, and a negative
	 * length makes Array.newInstance throw NegativeArraySizeException.
	 */
	private static Object readArray(DotNetDataInputStream in) throws IOException, SerializationException
	{
		char code = (char) in.readUnsignedByte();
		int index = ARRAY_CODES.indexOf(code);
		if (index < 0)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_READVALUE") + " " + code);
		}
		int len = in.readInt();
		Object array = Array.newInstance(ARRAY_CLASSES[index], len);
		for (int i = 0; i < len; i++)
		{
			switch (code)
			{
				case 'Z': Array.setBoolean(array, i, in.readBoolean()); break;
				case 'B': Array.setByte(array, i, in.readByte()); break;
				case 'S': Array.setShort(array, i, in.readShort()); break;
				case 'I': Array.setInt(array, i, in.readInt()); break;
				case 'J': Array.setLong(array, i, in.readLong()); break;
				case 'F': Array.setFloat(array, i, in.readFloat()); break;
				case 'D': Array.setDouble(array, i, in.readDouble()); break;
				case 'C': Array.setChar(array, i, in.readChar()); break;
				// For a String[] target, Array.set rejects a decoded non-null element that is not
				// a String with IllegalArgumentException.
				default: Array.set(array, i, readValue(in));
			}
		}
		return array;
	}

	/**
	 * Needs a no-argument constructor on the resolved class, called even if private; fields the
	 * stream does not name keep what that constructor gave them. Reflection failures and type
	 * mismatches in Field.set are reported as SerializationException naming the class.
	 */
	private static Object readValueObject(DotNetDataInputStream in) throws IOException, SerializationException
	{
		Class cls = findClass(in.readString());
		int count = in.readInt();
		try
		{
			Constructor ct = cls.getDeclaredConstructor();
			ct.setAccessible(true);
			Object obj = ct.newInstance();
			Vector fields = instanceFields(cls);
			for (int i = 0; i < count; i++)
			{
				// Name and value are always read as a pair, even when no field matches, so the
				// stream stays aligned for the next pair.
				String name = in.readString();
				Object value = readValue(in);
				for (int j = 0; j < fields.size(); j++)
				{
					Field f = (Field) fields.elementAt(j);
					// The first field with that name in subclass-first order wins, so a superclass
					// field hidden by a same-named subclass field is never set; a name with no
					// matching field is discarded.
					if (f.getName().equals(name))
					{
						// An array of values is read as Object[]; a field such as Integer[] gets
						// an array of its own type.
						if (value instanceof Object[] && !f.getType().isInstance(value) && f.getType().isArray())
						{
							Object[] elements = (Object[]) value;
							// Example: an Integer[] field receiving Object[]{1, 2} gets a new
							// Integer[2] holding the same elements; System.arraycopy throws
							// ArrayStoreException if an element does not fit the component type.
							value = Array.newInstance(f.getType().getComponentType(), elements.length);
							System.arraycopy(elements, 0, value, 0, elements.length);
						}
						f.set(obj, value);
						break;
					}
				}
			}
			return obj;
		}
		catch (ReflectiveOperationException | IllegalArgumentException e)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_VALUEOBJECT") + " " + cls.getName() + ": " + e);
		}
	}

	private static Class findClass(String name) throws SerializationException
	{
		// The wire name is first passed through DotNetArgTypeConverter.convertNested, then looked
		// up; a null result raises SerializationException with the name as received.
		Class cls = DotNetClassRegistry.getClass(DotNetArgTypeConverter.convertNested(name));
		if (cls == null)
		{
			throw new SerializationException(Messages.getString("BINARYFORMATTER_CLASS") + " " + name);
		}
		return cls;
	}
}
