package za.co.pelbeto.server.services;

/**
 * Mapping helper for strings
 */
public interface StringCleanMappings
{
	/**
	 * @return the trimmed string, or null when it is null or blank
	 */
	default String cleanString(String value)
	{
		if (value == null || value.isBlank())
		{
			return null;
		}
		return value.trim();
	}
}
