package System;

/**
 * The proxy of .NET's System.Object, the base of the proxies of .NET classes.
 */
public class Object extends com.jalvivik.jnbcore.DotNetObjectBase
{
	protected Object(InternalConstructorMarker im, String cn)
	{
		super(im, cn);
	}

	protected Object(InternalConstructorMarker im, String cn, long id)
	{
		super(im, cn, id);
	}
}
