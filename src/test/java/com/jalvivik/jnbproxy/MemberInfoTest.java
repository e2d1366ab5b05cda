/*
 * Builds method, constructor and property descriptions from string arrays and checks the names and
 * modifier flags parsed from them. A parameter type ending in & is marked as ref or out. Such a
 * parameter still lets a method be generated, but not a constructor or a property. A first word
 * that does not match the member kind is rejected with the bundle's message.
 */
package com.jalvivik.jnbproxy;

import static org.junit.Assert.*;

import com.jalvivik.jnbcore.Messages;

import org.junit.Test;

/**
 * The proxy generator's member descriptions.
 */
public class MemberInfoTest
{
	/**
	 * Shared empty array for the lists a case leaves empty.
	 */
	static final String[] NONE = new String[0];

	@Test
	public void aMethodDescriptionIsParsed() throws Exception
	{
		// The first array holds the kind word, the name and the return type; the modifiers
		// "public" and "static" set isPublic and isStatic.
		DotNetMethodInfo m = new DotNetMethodInfo(new String[] {"method", "TryParse", "System.Boolean"},
			new String[] {"System.String", "System.Int32&"}, new String[] {"public", "static", "hidebysig"},
			new String[] {"s", "result"}, NONE);
		assertEquals("TryParse", m.methodName);
		assertEquals("System.Boolean", m.returnClass);
		assertTrue(m.isPublic && m.isStatic);
		assertFalse(m.isFinal || m.isSpecialName);
		assertTrue(m.hasRefOrOutParams);
		// Only the Int32& parameter is flagged, by its position.
		assertArrayEquals(new boolean[] {false, true}, m.refOrOutParams);
		assertTrue(m.isGeneratable());
		// A & on the return type is not counted: only the first parameter is flagged.
		DotNetMethodInfo byRef = new DotNetMethodInfo(new String[] {"method", "Slot", "System.Int32&"},
			new String[] {"System.Int32&", "System.String"}, NONE, new String[] {"i", "s"}, NONE);
		assertArrayEquals(new boolean[] {true, false}, byRef.refOrOutParams);
	}

	@Test
	public void aRefParameterMakesConstructorsAndPropertiesUngeneratable() throws Exception
	{
		DotNetConstructorInfo plain = new DotNetConstructorInfo(new String[] {"constructor"}, new String[] {"System.Int32"},
			new String[] {"public"}, new String[] {"n"});
		assertTrue(plain.isPublic);
		assertTrue(plain.isGeneratable());
		assertFalse(new DotNetConstructorInfo(new String[] {"constructor"}, new String[] {"System.Int32&"}, NONE,
			new String[] {"n"}).isGeneratable());

		DotNetPropertyInfo item = new DotNetPropertyInfo(new String[] {"property", "Item", "System.String", "true", "false"},
			new String[] {"System.Int32"}, new String[] {"public"}, new String[] {"index"}, NONE);
		// The header's fourth and fifth words, "true" and "false", give the getter and setter
		// flags.
		assertTrue(item.hasGetMethod && !item.hasSetMethod && item.isPublic);
		assertTrue(item.isGeneratable());
		assertFalse(new DotNetPropertyInfo(new String[] {"property", "Item", "System.String", "true", "true"},
			new String[] {"System.Int32&"}, NONE, new String[] {"index"}, NONE).isGeneratable());
	}

	@Test
	public void aWrongFirstWordIsRejected()
	{
		try
		{
			new DotNetMethodInfo(new String[] {"property", "X", "System.Int32"}, NONE, NONE, NONE, NONE);
			fail("no exception");
		}
		catch (DotNetMemberParseException e)
		{
			assertEquals(Messages.getString("DOTNETMETHODINFO_CONSTRUCTOR_1"), e.getMessage());
		}
		try
		{
			new DotNetConstructorInfo(new String[] {"method"}, NONE, NONE, NONE);
			fail("no exception");
		}
		catch (DotNetMemberParseException e)
		{
			assertEquals(Messages.getString("DOTNETCONSTRUCTORINFO_CONSTRUCTOR_1"), e.getMessage());
		}
	}
}
