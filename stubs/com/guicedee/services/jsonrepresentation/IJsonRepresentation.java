// Stand-in for GuicedEE's IJsonRepresentation (not served), written from this project's callers.
package com.guicedee.services.jsonrepresentation;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * Marks JSON-represented classes; gives the one default mapper (also bound to ObjectBinderKeys.DefaultObjectMapper).
 */
public interface IJsonRepresentation<J>
{
	static ObjectMapper getObjectMapper()
	{
		return DefaultMapper.MAPPER;
	}
}

final class DefaultMapper
{
	static final ObjectMapper MAPPER = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);

	private DefaultMapper()
	{
	}
}
