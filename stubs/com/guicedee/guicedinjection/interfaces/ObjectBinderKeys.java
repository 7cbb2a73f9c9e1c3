// Stand-in for GuicedEE's ObjectBinderKeys (not served), written from this project's callers.
package com.guicedee.guicedinjection.interfaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Key;

/**
 * Keys bound by GuiceContext's framework module.
 */
public interface ObjectBinderKeys
{
	/**
	 * The singleton mapper, the same one as IJsonRepresentation.getObjectMapper().
	 */
	Key<ObjectMapper> DefaultObjectMapper = Key.get(ObjectMapper.class);
}
