/*
 * Checks a station's running count at index 7, and that a shed's grader lookup follows the servers
 * it holds.
 */
package za.co.pelbeto.client.graders;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.packshed.PackingShed;

import static org.junit.jupiter.api.Assertions.*;

class GradersTest
{
	@Test
	void aStationKeepsRunningCountsPastItsFirstSixIndexes()
	{
		Station<?> station = new Station<>();
		station.updateRunningCount(7, 4);
		assertEquals(4, station.getRunningCount(7));
	}

	@Test
	void aRemovedServersGradersAreNoLongerFound()
	{
		PackingShed<?> shed = new PackingShed<>();
		Server server = new Server().setServerNumber(1);
		// The grader joins the server, with the shed passed in, before the server joins the shed;
		// only after addServer does the shed's lookup find it.
		server.addGrader(new Grader(1), shed);
		shed.addServer(server, 3);
		assertNotNull(shed.getGrader(1));
		shed.removeServer(server);
		assertNull(shed.getGrader(1));
	}
}
