package com.jalvivik.jnbcore;

/**
 * Tells whether large messages are sent compressed (javaSide.noCompress turns it off).
 */
public class CompressionManager implements PropertiesConstants
{
	private static CompressionManager instance = new CompressionManager();

	private CompressionManager()
	{
	}

	public static CompressionManager getInstance()
	{
		return instance;
	}

	public boolean NoCompression()
	{
		return "true".equalsIgnoreCase(JavaSideProperties.getFromPropertiesOrSystem(JSIDE_NOCOMPRESS, "false"));
	}
}
