package com.jalvivik.jnbproxy;

/**
 * Thrown when a member description of the proxy generator cannot be parsed.
 */
public class DotNetMemberParseException extends Exception
{
	public DotNetMemberParseException(String message)
	{
		super(message);
	}
}
