/*
 * Checks that the server and packing session codecs write a separate copy through a buffer and
 * read it back, while transform returns the same instance for local delivery.
 */
package za.co.pelbeto.client;

import io.vertx.core.buffer.Buffer;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.session.PackingSession;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class CodecTest
{
	@Test
	void codecsCarryJsonOnTheWireAndTheSameObjectLocally()
	{
		ServerCodec serverCodec = new ServerCodec();
		Server server = new Server().setServerNumber(2);
		Buffer wire = Buffer.buffer("head");
		serverCodec.encodeToWire(wire, server);
		// Reading starts at offset 4, just past the four bytes of "head" already in the buffer.
		Server read = serverCodec.decodeFromWire(4, wire);
		assertNotSame(server, read);
		assertEquals(2, read.getServerNumber());
		// The server was built without a connection, yet the copy reads back with a connection
		// whose port is 0.
		assertEquals(0, read.getConnection().getComPort());
		assertSame(server, serverCodec.transform(server));

		PackingSessionCodec sessionCodec = new PackingSessionCodec();
		UUID id = UUID.randomUUID();
		PackingSession<?> session = new PackingSession<>().setId(id).setName("Monday");
		wire = Buffer.buffer();
		sessionCodec.encodeToWire(wire, session);
		PackingSession<?> sessionRead = sessionCodec.decodeFromWire(0, wire);
		assertEquals(id, sessionRead.getId());
		assertEquals("Monday", sessionRead.getName());
		assertSame(session, sessionCodec.transform(session));
	}
}
