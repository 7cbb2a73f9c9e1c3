package za.co.pelbeto.server.services;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;

/**
 * Mapping helper for dates and times
 */
public interface TimeMappings
{
	/**
	 * @return the local date-time of the given time in the server's zone, or null
	 */
	default LocalDateTime convertToLocalDateTime(OffsetDateTime value)
	{
		return value == null ? null : value.atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
	}
}
