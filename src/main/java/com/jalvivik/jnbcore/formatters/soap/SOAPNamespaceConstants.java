package com.jalvivik.jnbcore.formatters.soap;

/**
 * Marks the classes that take part in the http (SOAPAction) framing.
 */
public interface SOAPNamespaceConstants
{
}
