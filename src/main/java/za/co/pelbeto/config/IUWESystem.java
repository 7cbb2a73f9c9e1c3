package za.co.pelbeto.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * What every part of the PelbeTo system shares: the system farm and packing session, the staff slots of the
 * stations, and JSON writing
 */
public interface IUWESystem
{
	/**
	 * The live five staff slots of each station (by station number), staff numbers, -1 for an empty slot
	 */
	Map<Integer, Integer[]> STATION_UUIDS_MAP = new ConcurrentHashMap<>();
	/**
	 * The system farm, set by the farm service
	 */
	AtomicReference<UUID> SYSTEM_FARM_ID = new AtomicReference<>();
	/**
	 * The current packing session of the system farm, set by the packing session service
	 */
	AtomicReference<UUID> SYSTEM_PACKING_SESSION_ID = new AtomicReference<>();

	/**
	 * @return the id of the system farm, or null while there is none
	 */
	@JsonIgnore
	default UUID getSystemFarmId()
	{
		return SYSTEM_FARM_ID.get();
	}

	/**
	 * @return the id of the current system packing session, or null while there is none
	 */
	@JsonIgnore
	default UUID getSystemPackingSessionId()
	{
		return SYSTEM_PACKING_SESSION_ID.get();
	}

	/**
	 * @return the live staff slots of the station, or null if none are known
	 */
	default Integer[] getStationUUIDS(Integer stationNumber)
	{
		return stationNumber == null ? null : STATION_UUIDS_MAP.get(stationNumber);
	}

	/**
	 * Keeps the staff slots of the station (null slots forget them)
	 */
	default void setStationUUIDS(Integer stationNumber, Integer[] slots)
	{
		if (stationNumber == null)
		{
			return;
		}
		if (slots == null)
		{
			STATION_UUIDS_MAP.remove(stationNumber);
		}
		else
		{
			STATION_UUIDS_MAP.put(stationNumber, slots);
		}
	}

	/**
	 * Writes the value as JSON with the default object mapper
	 */
	default String writeValueAsString(Object value)
	{
		try
		{
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                    .writeValueAsString(value);
		}
		catch (JsonProcessingException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the value as JSON bytes with the default object mapper
	 */
	default byte[] writeValueAsBytes(Object value)
	{
		try
		{
			return IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                    .writeValueAsBytes(value);
		}
		catch (JsonProcessingException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
