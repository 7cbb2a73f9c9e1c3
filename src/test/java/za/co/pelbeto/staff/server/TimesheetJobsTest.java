/*
 * Drives timesheet jobs through request and staffUpdate and checks each effect three ways. The
 * first is the session's timesheets read back through IStaffTimesheetService, the second the JSON
 * array stored in the session's timesheet resource item, and the third the pushes captured on
 * DataToWebClient. Each test books for its own numbers from STAFF, so one test's sheets do not
 * appear in another's lists, though clearing a station touches every member booked there. Start-up
 * updates run on demand through runUpdate, and tests that break shared state (a resource id,
 * stored bytes, the staff cache) put it back in a finally block.
 */
package za.co.pelbeto.staff.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.implementations.updates.StaffTimeSheetLoadUpdate;
import za.co.pelbeto.staff.server.implementations.updates.StaffTimeSheetsUpdater;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.*;
import static za.co.pelbeto.staff.server.ClockingJobsTest.*;

/**
 * Timesheet editing jobs (add, edit, delete, clear a station), their calendar pushes and the start-up updates that
 * give the current packing session its timesheets, with staff 2200-2299 at stations 0, 1 and 2
 */
class TimesheetJobsTest extends BootedProgram
{
	/**
	 * Six members, used by one or two tests each; 2231 and 2232 share the station-clearing test so
	 * it can show that another member's sheet at another station survives.
	 */
	static final int[] STAFF = {2201, 2211, 2221, 2231, 2232, 2241};

	@BeforeAll
	static void createStaff()
	{
		// CreateStaff must answer success for each number before any test books a timesheet for
		// it.
		for (int n : STAFF)
		{
			assertEquals("success", request("CreateStaff", message("staffId", n, "firstName", "Sheet", "lastName", "Staff" + n)));
		}
		// Runs after the loop, so every number in STAFF exists when it is called.
		clearStaffAndStations(STAFF);
	}

	/**
	 * A null end is sent as a null endTime, which the add job turns into an end one year after the
	 * start (see addTimesheetCreatesItAndPushesItToTheCalendar).
	 */
	static PackingStaffTimesheet add(int staffNumber, int station, OffsetDateTime start, OffsetDateTime end)
	{
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", staffNumber, "stationNumber", station,
		                                                                      "startTime", start.toString(), "endTime", end == null ? null : end.toString())));
		List<PackingStaffTimesheet> sheets = timesheets(staffNumber);
		// The sheet just added is taken to be the last one timesheets lists for the member, so
		// this helper relies on that list keeping the order of adding.
		return sheets.get(sheets.size() - 1);
	}

	static PackingStaffTimesheet sheet(UUID id)
	{
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		// Looks the sheet up by id within the system packing session only.
		return inTransaction(s -> service.getStaffTimeSheet(s, SYSTEM.getSystemPackingSessionId(), id));
	}

	static List<UUID> ids(List<PackingStaffTimesheet> sheets)
	{
		return sheets.stream()
		             .map(PackingStaffTimesheet::getId)
		             .toList();
	}

	static UWEServerMessage toWeb(BlockingQueue<UWEServerMessage> web, String listener)
	{
		// eventually keeps pulling from the queue until a message's listener-name matches, so
		// pushes from other listeners are passed over and dropped.
		return eventually(() -> next(web), m -> listener.equals(m.getData()
		                                                          .get("listener-name")));
	}

	/**
	 * The JSON kept in a resource item
	 */
	static JsonNode stored(UUID resourceItemId)
	{
		IResourceItemService<?> items = injector.getInstance(IResourceItemService.class);
		// The item's raw bytes are read inside one transaction and parsed after it ends.
		byte[] data = inTransaction(s -> items.findByUUID(s, resourceItemId)
		                                      .chain(item -> item.getData(s)));
		try
		{
			return new ObjectMapper().readTree(data);
		}
		catch (Exception e)
		{
			// A parse failure becomes an AssertionError, so the calling test fails without having
			// to declare a checked exception.
			throw new AssertionError(e);
		}
	}

	static List<UUID> storedTimesheetIds()
	{
		List<UUID> ids = new ArrayList<>();
		// The timesheet resource holds a JSON array whose elements each carry the sheet id as
		// text; forEach on the array node visits them in order.
		stored(session().getTimeSheetsResourceId()).forEach(t -> ids.add(UUID.fromString(t.get("id")
		                                                                                  .asText())));
		return ids;
	}

	static void runUpdate(Class<? extends ISystemUpdate> update)
	{
		IEnterpriseService<?> enterprises = injector.getInstance(IEnterpriseService.class);
		// The update runs in one transaction with the application enterprise looked up by name, as
		// a start runs it, and it must return true.
		Boolean done = inTransaction(s -> enterprises.getEnterprise(s, ActivityMasterConfiguration.applicationEnterpriseName)
		                                             .chain(e -> injector.getInstance(update)
		                                                                 .update(s, e)));
		assertTrue(done);
	}

	@Test
	void addTimesheetCreatesItAndPushesItToTheCalendar()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		// Whole seconds keep the isEqual checks below independent of any sub-second digits the
		// stored time may drop.
		OffsetDateTime start = OffsetDateTime.now()
		                                     .truncatedTo(ChronoUnit.SECONDS);
		PackingStaffTimesheet added = add(2201, 1, start, start.plusHours(4));
		assertEquals(1, added.getStationNumber());
		assertTrue(start.plusHours(4)
		                .isEqual(added.getEndDateTime()));
		assertTrue(storedTimesheetIds().contains(added.getId()), "kept in the session's timesheet resource");
		// The push can be awaited after the reads because the queue was captured before the add
		// and holds it until then.
		UWEServerMessage push = toWeb(web, "sessionTimesheetsAdd");
		assertEquals("Everyone", push.getGroupName());
		assertEquals(added.getId()
		                  .toString(), json(push).get("id")
		                                         .asText());

		// Example: an open sheet starting five hours after start must end exactly one year after
		// its own start.
		PackingStaffTimesheet open = add(2201, 2, start.plusHours(5), null);
		assertTrue(start.plusHours(5)
		                .plusYears(1)
		                .isEqual(open.getEndDateTime()), "no end time: open for a year");
		// 2999 is outside STAFF and never created, so the staff lookup fails and the message names
		// the number.
		assertEquals("FAILED: StaffUpdate - Cannot find staff. Number: 2999",
		             staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2999, "stationNumber", 1, "startTime", start.toString())));
	}

	@Test
	@SuppressWarnings("unchecked")
	void timesSentWithAnOffsetArePushedAndListedInTheServerZone()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		// A fixed time at a +02:00 offset, so the expected local times below differ from it
		// whenever the server zone is not +02:00.
		OffsetDateTime start = OffsetDateTime.parse("2036-02-01T05:30:00+02:00");
		// The sheet is first added an hour earlier and left open, so the update must both retime
		// it and give it an end.
		UUID id = add(2241, 1, start.minusHours(1), null).getId();
		// Adding 270 minutes makes the edited shift four and a half hours long.
		assertEquals("success", request("UpdateTimesheetRequestListener", message("timeSheetId", id.toString(), "staffNumber", 2241,
		                                                                          "startTime", start.toString(), "endTime", start.plusMinutes(270)
		                                                                                                                          .toString())));
		JsonNode pushed = json(toWeb(web, "sessionTimesheetsEdit"));

		// The Scale list is requested after the edit so that it reflects the new times.
		assertEquals("success", request("StaffTimeSheetsListDataFetch", message("scaleOrBarcode", "Scale")));
		StaffTimesheetDTO listed = ((List<StaffTimesheetDTO>) toWeb(web, "sessionTimesheets").getData()
		                                                                                     .get("data")).stream()
		                                                                                                  .filter(d -> d.getId()
		                                                                                                                .equals(id.toString()))
		                                                                                                  .findFirst()
		                                                                                                  .orElseThrow();
		// Both the listed DTO and the pushed JSON are expected to carry local times in the
		// server's default zone, found by moving the same instant into it.
		LocalDateTime localStart = start.atZoneSameInstant(ZoneId.systemDefault())
		                                .toLocalDateTime();
		List<LocalDateTime> local = List.of(localStart, localStart.plusMinutes(270));
		assertEquals(local, List.of(listed.getStart(), listed.getEnd()));
		assertEquals(local, List.of(LocalDateTime.parse(pushed.get("start")
		                                                      .asText()), LocalDateTime.parse(pushed.get("end")
		                                                                                            .asText())));
		// Titles must hold start and end as local date and time; for example, 05:30+02:00 on a UTC
		// server becomes 03:30, and 270 minutes later is 08:00.
		String times = "(" + local.get(0).toLocalDate() + " " + local.get(0).toLocalTime() + " to " + local.get(1).toLocalDate() + " " + local.get(1).toLocalTime() + ")";
		for (String title : List.of(listed.getTitle(), pushed.get("title")
		                                                     .asText()))
		{
			assertTrue(title.contains(times), title);
		}
	}

	@Test
	void updateTimesheetRequestRetimesAndMovesIt()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		OffsetDateTime start = OffsetDateTime.now()
		                                     .minusHours(3)
		                                     .truncatedTo(ChronoUnit.SECONDS);
		// Opened at station 0; the edit below moves it to station 1 through newStationId.
		UUID id = add(2211, 0, start, null).getId();

		assertEquals("success", request("UpdateTimesheetRequestListener", message("timeSheetId", id.toString(), "staffNumber", 2211, "newStationId", 1,
		                                                                          "startTime", start.plusHours(1)
		                                                                                            .toString(), "endTime", start.plusHours(2)
		                                                                                                                         .toString())));
		assertEquals(id.toString(), json(toWeb(web, "sessionTimesheetsEdit")).get("id")
		                                                                     .asText());
		PackingStaffTimesheet edited = sheet(id);
		assertEquals(1, edited.getStationNumber());
		assertTrue(start.plusHours(1)
		                .isEqual(edited.getStartDateTime()));
		assertTrue(start.plusHours(2)
		                .isEqual(edited.getEndDateTime()));

		// The second edit names the member by staffId, the UUID from staffId(2211), instead of by
		// number, and sends no endTime.
		assertEquals("success", request("UpdateTimesheetRequestListener", message("timeSheetId", id.toString(), "staffId", staffId(2211),
		                                                                          "startTime", start.toString())));
		// Waits for this edit's push before the sheet is read back.
		toWeb(web, "sessionTimesheetsEdit");
		assertTrue(start.isEqual(sheet(id).getStartDateTime()), "found through the staff member's id");
	}

	@Test
	void updateTimesheetErrors()
	{
		// One real open sheet at station 2 lets each request below fail on a single wrong or
		// missing piece.
		String id = add(2211, 2, OffsetDateTime.now(), null).getId()
		                                                    .toString();
		// The requests below each differ from a valid one in one field: an id that is not a UUID,
		// no staff identifier, an unknown staffId, an unknown sheet id, and an unknown shed.
		assertEquals("FAILED: UpdateTimesheetRequestListener - Invalid timesheet ID",
		             request("UpdateTimesheetRequestListener", message("timeSheetId", "nope", "staffNumber", 2211)));
		assertEquals("FAILED: UpdateTimesheetRequestListener - Missing staff identifier",
		             request("UpdateTimesheetRequestListener", message("timeSheetId", id)));
		assertEquals("FAILED: UpdateTimesheetRequestListener - Staff not found for staffId",
		             request("UpdateTimesheetRequestListener", message("timeSheetId", id, "staffId", UUID.randomUUID()
		                                                                                                 .toString())));
		assertEquals("FAILED: UpdateTimesheetRequestListener - Staff timesheet not found",
		             request("UpdateTimesheetRequestListener", message("timeSheetId", UUID.randomUUID()
		                                                                                   .toString(), "staffNumber", 2211)));
		UWEServerMessage noShed = message("timeSheetId", id, "staffNumber", 2211);
		// A random packshed id on an otherwise valid message gives the shed error.
		noShed.setPackshedId(UUID.randomUUID());
		assertEquals("FAILED: UpdateTimesheetRequestListener - Packing shed not found", request("UpdateTimesheetRequestListener", noShed));
		// Sent straight through StaffUpdate, a newStationId with no matching station fails with
		// that number in the message.
		assertEquals("FAILED: StaffUpdate - Cannot find new station. Number: 9",
		             staffUpdate(StaffAction.UpdateTimesheet, message("timeSheetId", id, "staffNumber", 2211, "newStationId", 9,
		                                                              "startTime", OffsetDateTime.now()
		                                                                                         .toString())));
	}

	@Test
	void deleteTimesheetRequestRemovesItFromTheSessionAndTheCalendar()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		// Two sheets for 2221 at different stations; only the second is deleted, and the first
		// must be all that remains in both the service read and the stored resource.
		UUID kept = add(2221, 0, OffsetDateTime.now(), null).getId();
		String id = add(2221, 1, OffsetDateTime.now(), null).getId()
		                                                    .toString();

		assertEquals("success", request("DeleteTimesheetRequestListener", message("timeSheetId", id, "staffNumber", 2221)));
		assertEquals(id, json(toWeb(web, "sessionTimesheetsDelete")).get("id")
		                                                            .asText());
		assertEquals(List.of(kept), ids(timesheets(2221)));
		List<UUID> stored = storedTimesheetIds();
		assertTrue(stored.contains(kept) && !stored.contains(UUID.fromString(id)), "and from the session's timesheet resource");

		// An id that is not a UUID fails on parsing, and the deleted id sent again fails as not
		// found, both through the listener and through StaffUpdate.
		assertEquals("FAILED: DeleteTimesheetRequestListener - Invalid timesheet ID or staff number",
		             request("DeleteTimesheetRequestListener", message("timeSheetId", "nope", "staffNumber", 2221)));
		assertEquals("FAILED: DeleteTimesheetRequestListener - Staff timesheet not found",
		             request("DeleteTimesheetRequestListener", message("timeSheetId", id, "staffNumber", 2221)));
		assertEquals("FAILED: StaffUpdate - Cannot find timesheet. ID: " + id,
		             staffUpdate(StaffAction.RemoveTimesheet, message("timeSheetId", id, "staffNumber", 2221)));
	}

	@Test
	void deleteStationTimesheetRequestClearsThatStationOnly()
	{
		OffsetDateTime start = OffsetDateTime.now();
		// 2231 gets sheets at stations 0 and 1, and 2232 one at station 2; clearing station 0 must
		// leave the other two.
		add(2231, 0, start, null);
		UUID elsewhere = add(2231, 1, start, null).getId();
		UUID other = add(2232, 2, start, null).getId();

		assertEquals("success", request("DeleteStationTimesheetRequestListener", message("stationNumber", 0)));
		assertEquals(List.of(elsewhere), ids(timesheets(2231)));
		assertEquals(List.of(other), ids(timesheets(2232)));

		assertEquals("FAILED: DeleteStationTimesheetRequestListener - Invalid station number",
		             request("DeleteStationTimesheetRequestListener", message("stationNumber", "x")));
		// A well-formed but unknown station number is not treated as an error.
		assertEquals("success", request("DeleteStationTimesheetRequestListener", message("stationNumber", 9)));
		assertEquals(List.of(elsewhere), ids(timesheets(2231)), "no station 9: nothing removed");
	}

	@Test
	void calendarPushesFailWithoutATimesheet()
	{
		for (String push : List.of("AddTimeSheetToCalendarListener", "EditTimeSheetToCalendarListener", "DeleteTimeSheetToCalendarListener"))
		{
			// An empty message carries no timesheet, and each calendar listener fails with its own
			// name in the reply.
			assertTrue(request(push, message()).toString()
			                                   .startsWith("FAILED: " + push + " - "), push);
		}
	}

	@Test
	void startUpdatesGiveAnEmptyStationTheUnallocatedMemberAndLoadTheSessionResource()
	{
		PackingSession<?> session = session();
		// The session's state item stores the timesheet resource id as text under
		// timeSheetsResourceId.
		assertEquals(session.getTimeSheetsResourceId()
		                    .toString(), stored(session.getStateId()).get("timeSheetsResourceId")
		                                                             .asText(), "named in the session's stored state");
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		// With the session's station 0 sheets removed, the updater should find that station empty.
		inTransaction(s -> service.removeTimeSheets(s, session.getId(), null, 0));

		// StaffTimeSheetsUpdater fills the empty station with one sheet of member -10111 that
		// starts at the session's planning date.
		runUpdate(StaffTimeSheetsUpdater.class);
		List<PackingStaffTimesheet> atStation0 = inTransaction(s -> service.getStaffTimeSheets(s, session.getId(), 0, true));
		assertEquals(1, atStation0.size());
		PackingStaffTimesheet unallocated = atStation0.get(0);
		assertEquals(-10111, unallocated.getStaffMemberNumber());
		assertTrue(session.getPlanningDate()
		                  .isEqual(unallocated.getStartDateTime()));
		assertTrue(storedTimesheetIds().contains(unallocated.getId()), "kept in the session's timesheet resource");

		// The Unallocated sheet is left out of the list given to updateCache while the stored
		// resource keeps it, so only StaffTimeSheetLoadUpdate can bring it back.
		List<PackingStaffTimesheet> cacheOnly = new ArrayList<>(inTransaction(s -> service.getSessionTimeSheetsMap(s, session.getId())));
		cacheOnly.remove(unallocated);
		inTransaction(s -> service.updateCache(s, false, session.getId(), cacheOnly));
		runUpdate(StaffTimeSheetLoadUpdate.class);
		assertEquals(List.of(unallocated.getId()), ids(inTransaction(s -> service.getStaffTimeSheets(s, session.getId(), 0, true))),
		             "loaded again from the session's timesheet resource");
	}

	@Test
	void aLostTimesheetResourceIsMadeAnewForTheSession()
	{
		PackingSession<?> session = session();
		// The real resource id is kept so the finally block can restore it.
		UUID kept = session.getTimeSheetsResourceId();
		UUID lost = UUID.randomUUID();
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		IPackingSessionService<?> sessions = injector.getInstance(IPackingSessionService.class);
		// The cached session object itself now points at a random resource id with no item behind
		// it.
		session.setTimeSheetsResourceId(lost);
		try
		{
			// Reading timesheets with a missing resource must give an empty list and replace the
			// session's resource id with a new one, which the stored state then names.
			assertEquals(List.of(), inTransaction(s -> service.getSessionTimeSheetsMap(s, session.getId())));
			assertNotEquals(lost, session.getTimeSheetsResourceId());
			assertEquals(session.getTimeSheetsResourceId().toString(), stored(session.getStateId()).get("timeSheetsResourceId").asText());
		}
		finally
		{
			session.setTimeSheetsResourceId(kept);
			// Puts the real id back in the session cache and reads the timesheets again, so later
			// tests see the real resource.
			inTransaction(s -> sessions.updateCache(s, session.getId(), session, null)
			                           .chain(() -> service.getSessionTimeSheetsMap(s, session.getId())));
		}
	}

	@Test
	void unreadableStoredTimesheetsFailAnAddAndAreNotOverwritten()
	{
		UUID resource = session().getTimeSheetsResourceId();
		IResourceItemService<?> items = injector.getInstance(IResourceItemService.class);
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		// The stored bytes are saved first so the finally block can write them back unchanged.
		byte[] kept = inTransaction(s -> items.findByUUID(s, resource)
		                                      .chain(item -> item.getData(s)));
		inTransaction(s -> items.updateResourceData(s, "not json".getBytes(), resource));
		try
		{
			// An add against a resource that is not JSON must fail, and the bytes must still read
			// not json afterwards, showing the failed add wrote nothing.
			assertTrue(staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2201, "stationNumber", 1, "startTime", OffsetDateTime.now()
			                                                                                                                         .toString())).toString()
			                                                                                                                                      .startsWith("FAILED: StaffUpdate"));
			byte[] after = inTransaction(s -> items.findByUUID(s, resource)
			                                       .chain(item -> item.getData(s)));
			assertEquals("not json", new String(after));
		}
		finally
		{
			inTransaction(s -> items.updateResourceData(s, kept, resource)
			                        .chain(() -> service.getSessionTimeSheetsMap(s, SYSTEM.getSystemPackingSessionId())));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void theTimesheetsUpdaterIgnoresAFailureOfItsTimesheetWork() throws Exception
	{
		// StaffService keeps a private static staffMap keyed by UUID; reflection reaches it so the
		// member numbered -10111 can be taken out.
		var field = StaffService.class.getDeclaredField("staffMap");
		field.setAccessible(true);
		Map<UUID, PackingStaff> cache = (Map<UUID, PackingStaff>) field.get(null);
		// orElseThrow fails the test if the cache holds no such member.
		PackingStaff unallocated = cache.values().stream().filter(p -> p.getStaffId() == -10111).findFirst().orElseThrow();
		cache.remove(unallocated.getId());
		try
		{
			// With that member gone from the map, the updater must still return true, because
			// runUpdate asserts it.
			runUpdate(StaffTimeSheetsUpdater.class);
		}
		finally
		{
			// The member is put back even when the update fails, so later tests still find it.
			cache.put(unallocated.getId(), unallocated);
		}
	}

	@Test
	void updateTimesheetWithoutAnEndTimeLeavesTheShiftOpen()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		OffsetDateTime start = OffsetDateTime.now().minusHours(2).truncatedTo(ChronoUnit.SECONDS);
		PackingStaffTimesheet open = add(2211, 2, start, null);
		// The end the add gave this open sheet, one year after its start.
		OffsetDateTime end = open.getEndDateTime();
		// The edit moves the start back an hour and sends no endTime.
		assertEquals("success", request("UpdateTimesheetRequestListener", message("timeSheetId", open.getId().toString(), "staffNumber", 2211,
		                                                                          "startTime", start.minusHours(1).toString())));
		toWeb(web, "sessionTimesheetsEdit");
		assertTrue(end.isEqual(sheet(open.getId()).getEndDateTime()), "the stored end stays");
	}
}
