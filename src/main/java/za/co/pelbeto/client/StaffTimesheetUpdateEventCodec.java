/*
 * Sends PackingStaffTimesheetCacheUpdateEvent over the Vert.x event bus as JSON. Encoding appends
 * the serialized text to the buffer, and decoding parses everything from pos onward back into the
 * event type. Local sends skip serialization and keep the original instance.
 */
package za.co.pelbeto.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import za.co.pelbeto.client.staff.PackingStaffTimesheetCacheUpdateEvent;

public class StaffTimesheetUpdateEventCodec implements MessageCodec<PackingStaffTimesheetCacheUpdateEvent, PackingStaffTimesheetCacheUpdateEvent>
{

	@Override
	public void encodeToWire(Buffer buffer, PackingStaffTimesheetCacheUpdateEvent uweServerMessage)
	{
		try
		{
			buffer.appendString(IJsonRepresentation
					.getObjectMapper()
					.writeValueAsString(uweServerMessage));

		}
		catch (JsonProcessingException e)
		{
			// The checked Jackson exception is wrapped so that it fits the MessageCodec signature.
			throw new RuntimeException(e);
		}
	}


	@Override
	public PackingStaffTimesheetCacheUpdateEvent decodeFromWire(int pos, Buffer buffer)
	{
		// Everything after pos is decoded as UTF-8, so nothing may follow the JSON in the buffer.
		String message = buffer.getString(pos, buffer.length(), "UTF-8");
		try
		{
			return IJsonRepresentation.getObjectMapper().readerFor(PackingStaffTimesheetCacheUpdateEvent.class).readValue(message);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public PackingStaffTimesheetCacheUpdateEvent transform(PackingStaffTimesheetCacheUpdateEvent uweServerMessage)
	{
		// The same reference is passed on, so the event must not be changed after it is sent
		// locally.
		return uweServerMessage;
	}

	@Override
	public String name()
	{
		// This name must be unique among the codecs registered on the event bus.
		return "packing-staff-timesheet-cache-update-event";
	}

	@Override
	public byte systemCodecID()
	{
		return -1;
	}
}
