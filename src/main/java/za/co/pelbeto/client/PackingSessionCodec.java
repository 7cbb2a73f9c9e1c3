/*
 * Lets PackingSession travel over the Vert.x event bus. encodeToWire writes it as a JSON string
 * using the shared ObjectMapper, and decodeFromWire parses it back. Local delivery passes the same
 * instance through unchanged.
 */
package za.co.pelbeto.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import za.co.pelbeto.client.session.PackingSession;

public class PackingSessionCodec implements MessageCodec<PackingSession, PackingSession>
{

	@Override
	public void encodeToWire(Buffer buffer, PackingSession uwePackingSessionMessage)
	{
		try
		{
			buffer.appendString(IJsonRepresentation
					.getObjectMapper()
					.writeValueAsString(uwePackingSessionMessage));

		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}


	@Override
	public PackingSession decodeFromWire(int pos, Buffer buffer)
	{
		// Reads from pos to the end of the buffer, so the JSON must fill the rest of the body.
		String message = buffer.getString(pos, buffer.length(), "UTF-8");
		try
		{
			return IJsonRepresentation.getObjectMapper().readerFor(PackingSession.class).readValue(message);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public PackingSession transform(PackingSession uwePackingSessionMessage)
	{
		// The object is not copied, so the sender and local receivers share one object.
		return uwePackingSessionMessage;
	}

	@Override
	public String name()
	{
		return "packing-session";
	}

	@Override
	public byte systemCodecID()
	{
		// -1 marks this as a user codec rather than a built-in one.
		return -1;
	}
}
