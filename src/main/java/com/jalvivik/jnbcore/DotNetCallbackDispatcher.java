package com.jalvivik.jnbcore;

/**
 * Placeholder until the callbacks issue is done.
 */
public class DotNetCallbackDispatcher extends DotNetObjectBase
{
	public DotNetCallbackDispatcher(long callbackID)
	{
		super(marker, "com.jalvivik.jnbcore.DotNetCallbackDispatcher");
		throw new NotImplementedException();
	}

	public DotNetCallbackInfo waitForCallback()
	{
		throw new NotImplementedException();
	}

	public void endCallback(Object resultContext, Object result)
	{
		throw new NotImplementedException();
	}

	public void endCallback(Object resultContext, String result)
	{
		throw new NotImplementedException();
	}

	public void endCallback(Object resultContext, int result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, short result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, long result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, float result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, double result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, char result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, byte result) { throw new NotImplementedException(); }
	public void endCallback(Object resultContext, boolean result) { throw new NotImplementedException(); }

	public void endCallbackException(Object resultContext, Throwable exception)
	{
		throw new NotImplementedException();
	}

	public void killCallback()
	{
		throw new NotImplementedException();
	}

	public static class CallbackDisposedException extends DotNetObjectBase
	{
		protected CallbackDisposedException(InternalConstructorMarker im, String cn, long id)
		{
			super(im, cn, id);
		}
	}
}
