/*
 * Checks which stations of a session line need a screen upload of the line's instruction group,
 * and that sessions with no planning date sort before dated ones.
 */
package za.co.pelbeto.client.session;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A session's lines and the order of sessions
 */
class SessionTest
{
	@Test
	void screenUploadCountsOnlyGradersInTheShedThatLackTheGroupChecksum()
	{
		PackInstructionGroup group = new PackInstructionGroup().setInstruction1(new PackInstruction().setId(UUID.randomUUID()).setFileNumber(7));
		// Records the group's own checksum against grader 3, so that grader already holds it.
		group.addGraderChecksum(3, group.getChecksum());
		PackingShed<?> shed = new PackingShed<>();
		Server server = new Server().setServerNumber(1);
		shed.addServer(server, 1);
		// Graders 2, 3 and 4 sit in the shed on server 1; no grader 5 is added.
		server.addGrader(new Grader(2), shed).addGrader(new Grader(3), shed).addGrader(new Grader(4), shed);

		PackingSession<?> session = new PackingSession<>();
		SessionLine line = new SessionLine();
		line.setPackInstructionGroup(group);
		for (int station : new int[]{1, 2, 3, 4})
		{
			line.addStation(new Station<>().setStationNumber(station), session);
		}
		// By the message, station 2 drops out because grader 3 holds the checksum and station 4
		// because grader 5 is not in the shed, which leaves stations 1 and 3.
		assertEquals(List.of(1, 3), line.getStationsRequireScreenUpload(session, shed).get(group).stream().map(Station::getStationNumber).toList(),
		             "grader 3 holds the checksum, grader 5 is not in the shed");
		assertEquals(2, line.getStationsRequireSetScreenUpload(session, shed));
	}

	@Test
	void sessionsWithNoPlanningDateSortFirst()
	{
		PackingSession<?> dated = new PackingSession<>().setPlanningDate(OffsetDateTime.parse("2027-01-08T04:00:00Z"));
		PackingSession<?> undated = new PackingSession<>();
		List<PackingSession<?>> sessions = new ArrayList<>(List.of(undated, dated));
		// A null comparator sorts by the sessions' natural order, their compareTo.
		sessions.sort(null);
		assertSame(undated, sessions.get(0));
		assertEquals(1, dated.compareTo(undated));
	}
}
