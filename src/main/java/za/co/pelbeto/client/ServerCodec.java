/*
 * Carries Server objects over the Vert.x event bus as JSON text. It uses the shared ObjectMapper
 * for both directions and hands the same instance to local consumers. It registers under the name
 * "server".
 */
package za.co.pelbeto.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.MessageCodec;

import za.co.pelbeto.client.graders.Server;

public class ServerCodec implements MessageCodec<Server, Server>
{

	@Override
	public void encodeToWire(Buffer buffer, Server uweServerMessage)
	{
		try
		{
			buffer.appendString(IJsonRepresentation
					.getObjectMapper()
					.writeValueAsString(uweServerMessage));

		}
		catch (JsonProcessingException e)
		{
			// A serialization failure is rethrown unchecked, so the send fails instead of writing
			// a partial body.
			throw new RuntimeException(e);
		}
	}


	@Override
	public Server decodeFromWire(int pos, Buffer buffer)
	{
		String message = buffer.getString(pos, buffer.length(), "UTF-8");
		try
		{
			// The text from pos to the buffer end is parsed as one Server.
			return IJsonRepresentation.getObjectMapper().readerFor(Server.class).readValue(message);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public Server transform(Server uweServerMessage)
	{
		// There is no copy, so changes made by a local consumer are visible to the sender.
		return uweServerMessage;
	}

	@Override
	public String name()
	{
		return "server";
	}

	@Override
	public byte systemCodecID()
	{
		return -1;
	}
}
