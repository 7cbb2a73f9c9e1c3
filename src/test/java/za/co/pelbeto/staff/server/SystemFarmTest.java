/*
 * Books a clock-in for staff 4001, then runs SystemFarmUpdate against the application enterprise
 * the way a start would. It then checks that the farm and current packing session read afterwards
 * are new objects that keep the same resource ids, that SHED has four graders, and that the
 * clock-in's station slot is still held. The clock-out in the finally block undoes the booking
 * whether or not the checks pass.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.implementations.SystemFarmUpdate;
import za.co.pelbeto.server.services.IFarmService;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.staff.server.ClockingJobsTest.*;

/**
 * The system farm and its current packing session as the next start reads them back from the database
 */
class SystemFarmTest extends BootedProgram
{
	@Test
	void theFarmItsShedAndTheSessionComeBackFromTheDatabaseWithTheChangesAJobMade()
	{
		assertEquals("success", request("CreateStaff", message("staffId", 4001, "firstName", "Farm", "lastName", "Staff")));
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 4001, "stationNumber", 2, "uidPosition", 0)));
		Farm<?> farm = farm();
		PackingSession<?> session = session();

		IEnterpriseService<?> enterprises = injector.getInstance(IEnterpriseService.class);
		// The update gets the enterprise found by name within the same transaction, and its
		// Boolean result says whether it ran.
		Boolean started = inTransaction(s -> enterprises.getEnterprise(s, ActivityMasterConfiguration.applicationEnterpriseName)
		                                                .chain(e -> injector.getInstance(SystemFarmUpdate.class).update(s, e)));
		assertTrue(started);
		try
		{
			Farm<?> readBack = farm();
			// assertNotSame proves the farm was read again as a fresh object, not the reference
			// held from before the update.
			assertNotSame(farm, readBack);
			assertNotNull(readBack.getStaffResourceItemId(), "set at start by UWE2024FarmStaffResourceItemUpdate");
			assertEquals(farm.getStaffResourceItemId(), readBack.getStaffResourceItemId());
			assertEquals(4, readBack.getPackingShed(SHED).getAllGraders().size());
			PackingSession<?> sessionReadBack = session();
			assertNotSame(session, sessionReadBack);
			assertEquals(session.getTimeSheetsResourceId(), sessionReadBack.getTimeSheetsResourceId());
			assertTrue(slots(2).contains(4001), "the clock-in's station slot");
		}
		finally
		{
			// Clocking 4001 out of station 2 here frees the slot even when an assertion above
			// fails.
			assertEquals("success", staffUpdate(StaffAction.ClockOut, message("staffNumber", 4001, "stationNumber", 2, "uidPosition", 0)));
		}
	}

	private static Farm<?> farm()
	{
		IFarmService<?> farms = injector.getInstance(IFarmService.class);
		return inTransaction(s -> farms.getFarm(s, SYSTEM.getSystemFarmId(), null));
	}
}
