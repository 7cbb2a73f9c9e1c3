// Stand-in for GuicedEE's IGuiceContext (not served), written from this project's callers.
package com.guicedee.client;

import com.google.inject.Key;
import com.guicedee.guicedinjection.GuiceContext;

/**
 * Static access to the root injector that GuiceContext.inject() builds (and builds on first use).
 */
public interface IGuiceContext
{
	static <T> T get(Class<T> type)
	{
		return GuiceContext.instance()
		                   .inject()
		                   .getInstance(type);
	}

	static <T> T get(Key<T> key)
	{
		return GuiceContext.instance()
		                   .inject()
		                   .getInstance(key);
	}
}
