package za.co.pelbeto.server.services;

import java.util.UUID;

/**
 * Mapping helper for UUIDs
 */
public interface UUIDMappings
{
	/**
	 * @return the UUID of the trimmed string, or null when it is null or blank
	 */
	default UUID cleanUUID(String value)
	{
		if (value == null || value.isBlank())
		{
			return null;
		}
		return UUID.fromString(value.trim());
	}
}
