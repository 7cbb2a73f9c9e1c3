/*
 * Exercises the web-facing listeners and the measurement and bonus jobs on station 3. The
 * listeners are the timesheet lists, the station resources, the calendar options and the single
 * timesheet fetch. This file has its own message, staffUpdate and timesheets helpers, all bound to
 * the system farm's current packing session. Each test books sheets at fixed future times for its
 * own staff number, captures DataToWebClient or SessionUpdate, and reads the queue through next,
 * which skips messages from other listeners. Totals are checked by finding the sheet again by
 * equality among the member's timesheets.
 */
package za.co.pelbeto.staff.server;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsDTO;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Web views, measurements and bonus work, on staff 3000-3999 at station 3
 */
class WebViewJobsTest extends BootedProgram
{
	/**
	 * Every booking and every unit in this file uses this station, unless a test passes 9 to reach
	 * a missing one.
	 */
	private static final int STATION = 3;

	private static UUID sessionId()
	{
		// An empty anonymous IUWESystem is enough to reach its default getSystemPackingSessionId.
		return new IUWESystem() {}.getSystemPackingSessionId();
	}

	private static PackingSession<?> packingSession()
	{
		IPackingSessionService<?> sessions = injector.getInstance(IPackingSessionService.class);
		// Read afresh, in its own transaction, on each call.
		return inTransaction(s -> sessions.getSession(s, sessionId()));
	}

	/**
	 * A message of the system farm, its pack shed and current session, from the socket "web", with the data given as key, value pairs
	 */
	private static UWEServerMessage message(Object... keyValues)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(new IUWESystem() {}.getSystemFarmId());
		// The shed id comes from the current session each time, so every message built here costs
		// one session read.
		message.setPackshedId(packingSession().getPackshedId());
		message.setPackingSessionId(sessionId());
		message.setSocketId("web");
		// Arguments are taken in pairs; an odd count makes keyValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2)
		{
			message.getData().put((String) keyValues[i], keyValues[i + 1]);
		}
		return message;
	}

	private static Object staffUpdate(StaffAction staffAction, UWEServerMessage message)
	{
		// The action wraps the message and carries which staff job StaffUpdate should run.
		StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(message);
		action.setStaffAction(staffAction);
		return request("StaffUpdate", action);
	}

	/**
	 * Creates the staff member through CreateStaff and books a timesheet for them at station 3
	 */
	private static PackingStaffTimesheet clockedIn(int staffNumber, String start, String end)
	{
		// CreateStaff answers success even for a number created before, so a test may call this
		// twice for one member, as timesheetsListIsSentForScaleAndForBarcode does.
		assertEquals("success", request("CreateStaff", message("staffId", staffNumber, "firstName", "Web", "lastName", "Staff " + staffNumber)));
		return booked(staffNumber, start, end);
	}

	/**
	 * Books a timesheet at station 3 through AddTimesheet
	 */
	private static PackingStaffTimesheet booked(int staffNumber, String start, String end)
	{
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", staffNumber, "stationNumber", STATION,
		                                                                       "startTime", start, "endTime", end)));
		// The new sheet is found by its start instant, so two sheets of one member with the same
		// start could not be told apart; the first match is taken.
		return timesheets(staffNumber).stream()
		                              .filter(t -> t.getStartDateTime().isEqual(OffsetDateTime.parse(start)))
		                              .findFirst()
		                              .orElseThrow();
	}

	private static List<PackingStaffTimesheet> timesheets(int staffNumber)
	{
		IStaffTimesheetService<?> timesheets = injector.getInstance(IStaffTimesheetService.class);
		// This three-argument getStaffTimeSheets lists one member's sheets in the system packing
		// session.
		return inTransaction(s -> timesheets.getStaffTimeSheets(s, sessionId(), staffNumber));
	}

	private static Map<String, Object> unit(String createdDate, int count, double kgs, Object... flags)
	{
		// Map.of is immutable, so its entries are copied into a HashMap before the flags are put;
		// a flag with an existing key, such as packInstructionFileNumber, replaces the default of
		// 1.
		Map<String, Object> unit = new HashMap<>(Map.of("createdDate", createdDate, "count", count, "kgs", kgs,
		                                                "packInstructionFileNumber", 1, "stationNumber", STATION));
		for (int i = 0; i < flags.length; i += 2)
		{
			unit.put((String) flags[i], flags[i + 1]);
		}
		return unit;
	}

	private static ScaleTotalsType scaleResult(PackingStaffTimesheet timesheet)
	{
		// A sheet's totals are keyed by UUID, and this key is the entry the tests read as the
		// scale totals.
		return timesheet.getScaleResults()
		                .get(UUID.fromString("5e1f0000-0000-4000-8000-000000000030"));
	}

	/**
	 * The next message to the web client from the given listener, skipping those of others (e.g. the calendar pushes)
	 */
	private static UWEServerMessage next(BlockingQueue<UWEServerMessage> web, String listenerName)
	{
		UWEServerMessage toWeb = next(web);
		// Messages from other listeners are taken off the queue and dropped, so they are gone from
		// it afterwards.
		while (!listenerName.equals(toWeb.getData().get("listener-name")))
		{
			toWeb = next(web);
		}
		return toWeb;
	}

	@SuppressWarnings("unchecked")
	private static <T> T data(UWEServerMessage toWeb)
	{
		// The cast is unchecked: the caller's type argument decides it, and a wrong one fails only
		// where the value is used.
		return (T) toWeb.getData().get("data");
	}

	@Test
	void timesheetsListIsSentForScaleAndForBarcode()
	{
		// Two sheets for 3001: the unit below falls in the first one's hours, and the second stays
		// without any.
		PackingStaffTimesheet timesheet = clockedIn(3001, "2036-01-04T08:00:00Z", "2036-01-04T12:00:00Z");
		PackingStaffTimesheet idle = clockedIn(3001, "2036-01-04T13:00:00Z", "2036-01-04T14:00:00Z");
		// Only the scale unit goes in, at a time inside the first sheet's hours.
		assertEquals("success", staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                                    message("stationNumber", STATION, "staffNumber", 3001, "packingMeasurementUnit", unit("2036-01-04T09:10:00Z", 12, 54.0))));
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");

		assertEquals("success", request("StaffTimeSheetsListDataFetch", message("scaleOrBarcode", "Scale")));
		UWEServerMessage toWeb = next(web, "sessionTimesheets");
		assertEquals("web", toWeb.getData().get("socketId"));
		// Keyed by DTO id so that each sheet's entry can be picked out of the whole session list.
		Map<String, StaffTimesheetDTO> sent = this.<List<StaffTimesheetDTO>>data(toWeb).stream()
		                                                                           .collect(Collectors.toMap(StaffTimesheetDTO::getId, d -> d));
		StaffTimesheetDTO mine = sent.get(timesheet.getId().toString());
		// The 12.00 in the Scale title matches the single scale unit of 12 sent above.
		assertEquals("Staff 3001, Web (3001) (2036-01-04 08:00 to 2036-01-04 12:00) [12.00] EKW", mine.getTitle());
		assertEquals("var(--wa-color-success-fill-quiet)", mine.getBackgroundColor(), "a bonus earned");
		assertEquals("var(--wa-color-warning-fill-quiet)", sent.get(idle.getId().toString()).getBackgroundColor(), "nothing weighed");

		assertEquals("success", request("StaffTimeSheetsListDataFetch", message("scaleOrBarcode", "Barcode")));
		mine = this.<List<StaffTimesheetDTO>>data(next(web, "sessionTimesheets")).stream()
		                                                                     .filter(d -> d.getId().equals(timesheet.getId().toString()))
		                                                                     .findFirst()
		                                                                     .orElseThrow();
		// The only unit sent was a scale unit, so the Barcode count is 0.00, and an end still in
		// the future shows as open.
		assertEquals("Station 003 - Staff 3001, Web (3001) (2036-01-04 08:00 to open) [0.00] EKW", mine.getTitle(), "nothing scanned, an end still to come shows as open");
	}

	@Test
	void resourcesListHasTheEnabledStations()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		assertEquals("success", request("StaffTimeSheetsResourcesListDataFetch", message()));
		UWEServerMessage toWeb = next(web, "sessionTimesheetsResources");
		// The resources list goes to the whole group rather than only to the asking socket.
		assertTrue(toWeb.isSendToGroup());
		List<SessionTimeSheetResourceDTO> stations = data(toWeb);
		// The enabled stations come back ordered by number, with the numbers as text ids.
		assertEquals(List.of("0", "1", "2", "3"), stations.stream().map(SessionTimeSheetResourceDTO::getId).toList());
		assertEquals("Station 003", stations.get(3).getTitle());
		assertEquals("Line 1", stations.get(3).getGroupName());
	}

	@Test
	void optionsRunFromThePlanningDateToToday()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		assertEquals("success", request("StaffTimeSheetOptionsToWeb", message()));
		UWEServerMessage toWeb = next(web, "sessionTimesheetsOptions");
		FullCalendarDynamicOptionsDTO options = data(toWeb);
		// The range starts on the session's planning day and ends today, so its end moves with the
		// clock.
		assertEquals(LocalDate.of(2026, 12, 7), options.getValidRange().getStart());
		assertEquals(LocalDate.now(), options.getValidRange().getEnd());
	}

	@Test
	void timesheetToWebSendsANewOneOrTheOneAsked()
	{
		PackingStaffTimesheet timesheet = clockedIn(3002, "2036-01-05T08:00:00Z", "2036-01-05T12:00:00Z");
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");

		// With no timeSheetId the listener still sends a DTO, one without an id, for a new sheet.
		assertEquals("success", request("StaffTimeSheetToWeb", message()));
		UWEServerMessage toWeb = next(web, "staff-timesheet-by-id");
		assertTrue(toWeb.isSuccess());
		assertEquals("web", toWeb.getData().get("socketId"));
		assertNull(this.<StaffTimesheetDTO>data(toWeb).getId(), "a new timesheet");

		assertEquals("success", request("StaffTimeSheetToWeb", message("timeSheetId", timesheet.getId().toString())));
		assertEquals(timesheet.getId().toString(), this.<StaffTimesheetDTO>data(next(web, "staff-timesheet-by-id")).getId());
	}

	@Test
	void timesheetToWebSendsNothingForAnUnknownOrUnallocatedTimesheet()
	{
		PackingStaffTimesheet timesheet = clockedIn(3003, "2036-01-06T08:00:00Z", "2036-01-06T12:00:00Z");
		// -10111 is booked like any other member, giving a sheet the listener must not send.
		PackingStaffTimesheet unallocated = booked(-10111, "2036-01-06T13:00:00Z", "2036-01-06T14:00:00Z");
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");

		// Neither of the first two requests puts anything on the queue, which the single read
		// below checks by finding the third request's sheet first.
		assertEquals("success", request("StaffTimeSheetToWeb", message("timeSheetId", UUID.randomUUID().toString())));
		assertEquals("success", request("StaffTimeSheetToWeb", message("timeSheetId", unallocated.getId().toString())));
		assertEquals("success", request("StaffTimeSheetToWeb", message("timeSheetId", timesheet.getId().toString())));
		assertEquals(timesheet.getId().toString(), this.<StaffTimesheetDTO>data(next(web, "staff-timesheet-by-id")).getId(), "the first message sent is the third asked");
	}

	@Test
	void measurementGoesToTheSessionWithTheStaffAtTheStation()
	{
		clockedIn(3004, "2036-01-07T08:00:00Z", "2036-01-07T12:00:00Z");
		// An Unallocated sheet overlapping 3004's at the same station shows that -10111 is left
		// out when a real member is booked there.
		booked(-10111, "2036-01-07T08:00:00Z", "2036-01-07T12:00:00Z");
		// Captured before the request so its SessionUpdate message is queued.
		BlockingQueue<PackingSessionIdentifiableAction<?>> sessionUpdates = capture("SessionUpdate");

		assertEquals("success", request("AddMeasurementGetStaffCount", message("stationNumber", STATION,
		                                                                        "packingMeasurementUnit", unit("2036-01-07T09:00:00Z", 12, 54.0))));
		// The job's result is an AddMeasurementUnitToSessionAction sent to SessionUpdate, with
		// staff counts both in its data and inside the unit map.
		PackingSessionIdentifiableAction<?> action = next(sessionUpdates);
		assertEquals(SessionAction.AddMeasurementUnitToSessionAction, action.getSessionAction());
		Map<String, Object> data = action.getServerMessage().getData();
		assertEquals(1, data.get("staffCount"));
		assertEquals(Set.of(3004), data.get("involvedStaffIds"), "the Unallocated member is dropped when others are present");
		@SuppressWarnings("unchecked")
		Map<String, Object> unit = (Map<String, Object>) data.get("packingMeasurementUnit");
		assertEquals(List.of(3004), unit.get("staffAtStation"));
		assertEquals(1, unit.get("staffCountAtStation"));

		// This unit's creation time falls years before any sheet this file books at station 3, so
		// no real member was there.
		assertEquals("success", request("AddMeasurementGetStaffCount", message("stationNumber", STATION,
		                                                                        "packingMeasurementUnit", unit("2029-01-07T09:00:00Z", 1, 4.5))));
		assertEquals(Set.of(-10111), next(sessionUpdates).getServerMessage().getData().get("involvedStaffIds"), "nobody there: Unallocated");

		assertEquals("FAILED: AddMeasurementGetStaffCount - Station not found",
		             request("AddMeasurementGetStaffCount", message("stationNumber", 9, "packingMeasurementUnit", unit("2036-01-07T09:00:00Z", 1, 4.5))));
	}

	@Test
	void measurementUnitsAddToTheStaffTimesheetByType()
	{
		PackingStaffTimesheet timesheet = clockedIn(3005, "2036-01-08T08:00:00Z", "2036-01-08T12:00:00Z");

		// Three units at station 3: a scale unit of 12 weighing 54 kg, a barcode unit of 3, and a
		// waste unit of 6 kg.
		assertEquals("success", staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                                    message("stationNumber", STATION, "staffNumber", 3005, "packingMeasurementUnit", unit("2036-01-08T09:10:00Z", 12, 54.0))));
		assertEquals("success", staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                                    message("stationNumber", STATION, "staffNumber", 3005, "packingMeasurementUnit", unit("2036-01-08T10:10:00Z", 3, 13.5, "barcode", true))));
		assertEquals("success", staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                                    message("stationNumber", STATION, "staffNumber", 3005, "packingMeasurementUnit", unit("2036-01-08T10:20:00Z", 1, 6.0, "waste", true))));

		// The sheet is fetched again after the units arrive and matched by equals to the one
		// booked.
		timesheet = timesheets(3005).stream().filter(timesheet::equals).findFirst().orElseThrow();
		assertEquals(12, timesheet.getScaleTotalCount());
		assertEquals(54.0, timesheet.getScaleTotalKg());
		assertEquals(100.0, timesheet.getWeighedBonusCents(), 1e-9, "12 EKW against a target of 10, 2 EKW at 50 cents");
		assertEquals(3, timesheet.getBarcodeTotalCount());
		assertEquals(6.0, timesheet.getWasteTotalKg());
		// The waste and barcode units leave the scale count at 12 and are kept in their own
		// totals.
		assertEquals(10.0, timesheet.getScaleWastePercentage(), 1e-9);
	}

	@Test
	void measurementUnitFailsForAMissingStationOrPackInstruction()
	{
		clockedIn(3006, "2036-01-09T08:00:00Z", "2036-01-09T12:00:00Z");
		assertEquals("FAILED: StaffUpdate - Cannot find station. Number: 9",
		             staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                         message("stationNumber", 9, "staffNumber", 3006, "packingMeasurementUnit", unit("2036-01-09T09:00:00Z", 1, 4.5))));
		assertEquals("FAILED: StaffUpdate - Cannot find packInstruction. File number: 99",
		             staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                         message("stationNumber", STATION, "staffNumber", 3006,
		                                 "packingMeasurementUnit", unit("2036-01-09T09:00:00Z", 1, 4.5, "packInstructionFileNumber", 99))));
	}

	@Test
	void bulkMeasurementsRebuildTheStaffTimesheet()
	{
		PackingStaffTimesheet timesheet = clockedIn(3007, "2036-01-10T08:00:00Z", "2036-01-10T12:00:00Z");
		List<Map<String, Object>> units = List.of(unit("2036-01-10T09:10:00Z", 8, 36.0), unit("2036-01-10T10:10:00Z", 4, 18.0),
		                                          unit("2036-01-10T10:20:00Z", 2, 9.0, "barcode", true));
		// Sending the identical batch twice checks that a bulk send rebuilds the totals from its
		// units rather than adding to them.
		for (int i = 0; i < 2; i++)
		{
			assertEquals("success", staffUpdate(StaffAction.AddBulkMeasurementUnitToStaffStationAction,
			                                    message("stationNumber", STATION, "staffNumber", 3007, "staffCount", 1, "pmus", units)));
		}
		timesheet = timesheets(3007).stream().filter(timesheet::equals).findFirst().orElseThrow();
		assertEquals(12, timesheet.getScaleTotalCount(), "sent twice, counted once");
		// The 09:10 and 10:10 scale units fall in separate hours, giving hour totals of 8 and 4 in
		// that order; the barcode unit stays out of them.
		assertEquals(List.of(8, 4), scaleResult(timesheet).getPerHourTotals().values().stream().map(ScaleTotalsType::getUnitCount).toList());
		assertEquals(2, timesheet.getBarcodeTotalCount());

		assertEquals("FAILED: StaffUpdate - Cannot find station. Number: 9",
		             staffUpdate(StaffAction.AddBulkMeasurementUnitToStaffStationAction,
		                         message("stationNumber", 9, "staffNumber", 3007, "staffCount", 1, "pmus", units)));
	}

	@Test
	void bonusStructureIsAppliedToTheStaffTimesheets()
	{
		PackingStaffTimesheet timesheet = clockedIn(3008, "2036-01-11T08:00:00Z", "2036-01-11T12:00:00Z");
		assertEquals("success", staffUpdate(StaffAction.AddMeasurementUnitToStaffStationAction,
		                                    message("stationNumber", STATION, "staffNumber", 3008, "packingMeasurementUnit", unit("2036-01-11T09:10:00Z", 12, 54.0))));

		// The bonus arrives as a JSON string: a target of 10 units of 4.5 EKW, then 80 cents for
		// each EKW after it.
		assertEquals("success", staffUpdate(StaffAction.UpdateTimeSheetBonusStructureAction, message("staffNumber", 3008, "bonus",
				"{\"targetReachEKW\":4.5,\"numberOfUnitsOfTargetReachEKW\":10,\"payTheStaffMemberCentsPerEKWThereafter\":80}")));
		timesheet = timesheets(3008).stream().filter(timesheet::equals).findFirst().orElseThrow();
		// In measurementUnitsAddToTheStaffTimesheetByType the same 12 units gave 100 cents at 50
		// cents each; the new structure replaces that rate.
		assertEquals(160.0, timesheet.getWeighedBonusCents(), 1e-9, "2 EKW over the target at 80 cents");
		assertEquals(160.0, scaleResult(timesheet).getPerHourTotals().firstEntry().getValue().getBonusCents(), 1e-9, "the hour too");

		assertTrue(staffUpdate(StaffAction.UpdateTimeSheetBonusStructureAction, message("staffNumber", 3008)).toString().startsWith("FAILED: StaffUpdate"),
		           "no bonus payload");
	}
}
