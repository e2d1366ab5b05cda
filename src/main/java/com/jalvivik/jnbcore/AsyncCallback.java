package com.jalvivik.jnbcore;

/**
 * The delegate of .NET's asynchronous calls. Its callbacks are not task-managed.
 */
public interface AsyncCallback extends DelegateMarker
{
}
