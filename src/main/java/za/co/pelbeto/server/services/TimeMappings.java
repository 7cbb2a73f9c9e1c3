package za.co.pelbeto.server.services;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;

/**
 * Mapping helper for dates and times
 */
public interface TimeMappings
{
	/**
	 * @return the local date-time of the given time, or null
	 */
	default LocalDateTime convertToLocalDateTime(OffsetDateTime value)
	{
		return value == null ? null : value.toLocalDateTime();
	}
}
