/*
 * Drives the staff server's clocking handlers through the event bus and checks what they leave
 * behind: timesheets read through the timesheet service, station slots read from the system
 * session, and messages captured on UID.TimesheetProcessed, AddPriorityMessage and
 * DataToWebClient. Every request is built by message(), which stamps the system farm, a fixed shed
 * and the system packing session, so all tests share that one session. Staff are created before
 * the tests with their timesheets and stations 0 to 2 cleared, and most tests then work on staff
 * numbers of their own. Actions that no handler registers are run straight in a transaction
 * through perform().
 */
package za.co.pelbeto.staff.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.actions.UIDReceivedAction;
import za.co.pelbeto.staff.server.actions.clockin.DetermineClockingEventAction;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Clocking jobs (tag reads, clock-in and clock-out requests, grader log-in/out messages) run through the event
 * bus against the system farm and its current packing session, with staff 2000-2199 at stations 0, 1 and 2
 */
class ClockingJobsTest extends BootedProgram
{
	/**
	 * The shed every message names; tests swap in a random id to reach the not-found replies.
	 */
	static final UUID SHED = UUID.fromString("5e1f0000-0000-4000-8000-000000000003");
	/**
	 * Has no overrides, so the system farm, session and station slots come from the interface's
	 * default methods.
	 */
	static final IUWESystem SYSTEM = new IUWESystem() {};
	/**
	 * The members the shared createStaff step makes; tests that need a fresh member create it
	 * themselves and clear it first.
	 */
	static final int[] STAFF = {2001, 2002, 2011, 2012, 2021, 2031, 2041, 2051, 2052};

	/**
	 * Creates the staff through the CreateStaff job and clears what earlier runs left on them and on stations 0-2
	 */
	@BeforeAll
	static void createStaff()
	{
		for (int n : STAFF)
		{
			// The rfid 0xC00000 + n is the same number tagRead turns into an upper-case hex tag.
			assertEquals("success", request("CreateStaff", message("staffId", n, "firstName", "Clock", "lastName", "Staff" + n, "rfid", 0xC00000 + n)));
		}
		clearStaffAndStations(STAFF);
	}

	/**
	 * Removes each member's timesheets in the system session within one transaction, then fills
	 * all five slots of stations 0, 1 and 2 with -1.
	 */
	static void clearStaffAndStations(int... staffNumbers)
	{
		UUID sessionId = SYSTEM.getSystemPackingSessionId();
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		inTransaction(s -> {
			// The chain starts from a ready item, so with no staff numbers the transaction
			// completes at once with true.
			Uni<Boolean> chain = Uni.createFrom()
			                        .item(true);
			for (int n : staffNumbers)
			{
				// Each removal is chained onto the one before, so only one runs on the session at
				// a time, as a Hibernate Reactive session requires.
				chain = chain.chain(() -> service.removeTimeSheets(s, sessionId, n, null));
			}
			return chain;
		});
		for (int station = 0; station <= 2; station++)
		{
			// session() reads the session anew, in its own transaction, for each station.
			session().getStation(station)
			         .setStaffLoggedIn(sessionId, new Integer[]{-1, -1, -1, -1, -1});
		}
	}

	/**
	 * Arguments alternate key and value: an odd count fails on the missing value, and a key that
	 * is not a String fails its cast.
	 */
	static UWEServerMessage message(Object... keysAndValues)
	{
		UWEServerMessage message = new UWEServerMessage();
		message.setFarmId(SYSTEM.getSystemFarmId());
		message.setPackshedId(SHED);
		message.setPackingSessionId(SYSTEM.getSystemPackingSessionId());
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			message.getData()
			       .put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return message;
	}

	/**
	 * Wraps the message for the StaffUpdate handler; a null message is passed on as is and comes
	 * back as a failure reply.
	 */
	static Object staffUpdate(StaffAction action, UWEServerMessage message)
	{
		StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction<>(message);
		staffAction.setStaffAction(action);
		return request("StaffUpdate", staffAction);
	}

	/**
	 * Tests read get(0) as the earlier timesheet and get(1) as the one a move opened.
	 */
	static List<PackingStaffTimesheet> timesheets(int staffNumber)
	{
		IStaffTimesheetService<?> service = injector.getInstance(IStaffTimesheetService.class);
		return inTransaction(s -> service.getStaffTimeSheets(s, SYSTEM.getSystemPackingSessionId(), staffNumber));
	}

	/**
	 * The stored id as text, not the staff number; CreateTimesheetRequestListener takes these in
	 * staffIds.
	 */
	static String staffId(int staffNumber)
	{
		IStaffService<?> service = injector.getInstance(IStaffService.class);
		return inTransaction(s -> service.getStaff(s, staffNumber)).getId()
		                                                            .toString();
	}

	static PackingSession<?> session()
	{
		IPackingSessionService<?> service = injector.getInstance(IPackingSessionService.class);
		return inTransaction(s -> service.getSession(s, SYSTEM.getSystemPackingSessionId()));
	}

	/**
	 * The staff numbers logged in at the station; a number's index is the slot a grader message is
	 * checked at.
	 */
	static List<Integer> slots(int station)
	{
		return Arrays.asList(session().getStation(station)
		                              .getStaffLoggedIn(SYSTEM.getSystemPackingSessionId()));
	}

	/**
	 * An end after the present moment counts as open, so a clock-out at or before now reads as
	 * closed.
	 */
	static boolean open(PackingStaffTimesheet timesheet)
	{
		return timesheet.getEndDateTime()
		                .isAfter(OffsetDateTime.now());
	}

	/**
	 * Reads until done, for up to 30 seconds, what a published job leaves behind
	 */
	static <T> T eventually(Supplier<T> read, Predicate<T> done)
	{
		// The value is read once before any wait, so one already done returns at once; after 30
		// seconds the last value is returned as is and the caller's assertion fails on it.
		long until = System.currentTimeMillis() + 30000;
		T value = read.get();
		while (!done.test(value) && System.currentTimeMillis() < until)
		{
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
			value = read.get();
		}
		return value;
	}

	/**
	 * Runs an action that no handler registers, in a transaction, as its caller would
	 */
	static void perform(Action action)
	{
		// deferred runs the action only when the transaction subscribes, and a checked exception
		// becomes a failed Uni, which fails the promise and so the test.
		inTransaction(s -> Uni.createFrom().deferred(() -> {
			try
			{
				return action.perform(s);
			}
			catch (Exception e)
			{
				return Uni.createFrom().failure(e);
			}
		}));
	}

	/**
	 * Like a Function to a Uni, except that perform may throw a checked exception.
	 */
	interface Action
	{
		Uni<Void> perform(Mutiny.Session session) throws Exception;
	}

	/**
	 * The JSON data of a message to the web client
	 */
	static JsonNode json(UWEServerMessage toWeb)
	{
		// The data value's toString() must itself be JSON text for readTree to parse.
		try
		{
			return new ObjectMapper().readTree(toWeb.getData()
			                                        .get("data")
			                                        .toString());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Keys are numbered from 1 per member, all with the same time; member 2001 gives rfHex1
	 * "C007D1". With no staff numbers only the grader number is sent.
	 */
	static Map<String, Object> tagRead(int graderNumber, LocalDateTime at, int... staffNumbers)
	{
		Map<String, Object> read = new HashMap<>();
		read.put("graderNumber", graderNumber);
		for (int i = 0; i < staffNumbers.length; i++)
		{
			read.put("rfHex" + (i + 1), Integer.toHexString(0xC00000 + staffNumbers[i])
			                                   .toUpperCase());
			read.put("timeString" + (i + 1), at.toString());
		}
		return read;
	}

	/**
	 * What a UID.TimesheetProcessed hand-off says was done, as action@station
	 */
	@SuppressWarnings("unchecked")
	static List<String> acted(UWEServerMessage processed)
	{
		// Each entry becomes action@station, such as "CLOCK_IN_SOURCE@1"; a hand-off with no
		// "acted" list cannot go through here, so the no-tags case checks containsKey instead.
		List<Map<String, Object>> acted = (List<Map<String, Object>>) processed.getData()
		                                                                       .get("acted");
		return acted.stream()
		            .map(a -> a.get("action") + "@" + a.get("stationNumber"))
		            .toList();
	}

	@Test
	void tagReadsClockInThenOutAndMoveToAnotherStation()
	{
		// Captured before the first request so no hand-off goes by unseen.
		BlockingQueue<UWEServerMessage> processed = capture("UID.TimesheetProcessed");
		// Whole seconds, so the end time read back can be compared with equals against t2.
		LocalDateTime t1 = LocalDateTime.now()
		                                .minusMinutes(30)
		                                .truncatedTo(ChronoUnit.SECONDS);
		LocalDateTime t2 = t1.plusMinutes(10);

		// COM port 1 with grader 2 puts both members in at station 1, each named in the hand-off.
		assertEquals("success", request("UIDListener", message("comPort", 1, "message", tagRead(2, t1, 2001, 2002))));
		assertEquals(List.of("CLOCK_IN_SOURCE@1", "CLOCK_IN_SOURCE@1"), acted(next(processed)));
		assertTrue(open(timesheets(2001).get(0)));

		// A second read of 2001 at the same grader clocks out, ending the timesheet at the read's
		// time t2.
		assertEquals("success", request("UIDListener", message("comPort", 1, "message", tagRead(2, t2, 2001))));
		assertEquals(List.of("CLOCK_OUT_SOURCE@1"), acted(next(processed)));
		assertEquals(t2, timesheets(2001).get(0)
		                                 .getEndDateTime()
		                                 .toLocalDateTime());

		// Grader 3 answers for station 2: 2002's station 1 timesheet is closed and a new one
		// opened there.
		assertEquals("success", request("UIDListener", message("comPort", 1, "message", tagRead(3, t2, 2002))));
		assertEquals(List.of("CLOCK_OUT_OTHER@1", "CLOCK_IN_SOURCE@2"), acted(next(processed)));
		List<PackingStaffTimesheet> moved = timesheets(2002);
		assertEquals(List.of(1, 2), moved.stream()
		                                 .map(PackingStaffTimesheet::getStationNumber)
		                                 .toList());
		assertEquals(List.of(false, true), moved.stream()
		                                        .map(ClockingJobsTest::open)
		                                        .toList());
	}

	@Test
	void tagReadErrors()
	{
		BlockingQueue<UWEServerMessage> processed = capture("UID.TimesheetProcessed");
		// No server answers COM port 9; request turns the failure into "FAILED: " plus its
		// message.
		assertEquals("FAILED: UIDListener - Server not found for COM port",
		             request("UIDListener", message("comPort", 9, "message", tagRead(2, LocalDateTime.now(), 2001))));

		// This tag has no time field and matches no member; it is skipped, giving an empty acted
		// list.
		Map<String, Object> unknownTag = tagRead(2, LocalDateTime.now());
		unknownTag.put("rfHex1", "ABCDEF");
		assertEquals("success", request("UIDListener", message("comPort", 1, "message", unknownTag)));
		assertEquals(List.of(), acted(next(processed)), "an unknown tag is skipped");

		// A read with only a grader number carries no tags at all.
		assertEquals("success", request("UIDListener", message("comPort", 1, "message", tagRead(2, LocalDateTime.now()))));
		Map<String, Object> handOff = next(processed).getData();
		assertEquals("UIDTimesheetProcessed", handOff.get("handoffType"));
		assertFalse(handOff.containsKey("acted"), "no tags: the hand-off is forwarded as is");

		// An empty message and a null one fail with different messages.
		assertEquals("FAILED: StaffUpdate - UID acknowledge payload is missing", staffUpdate(StaffAction.UIDReceived, message()));
		assertEquals("FAILED: Null Server Message on StaffIdentifiableAction", staffUpdate(StaffAction.UIDReceived, null));
	}

	@Test
	void createTimesheetRequestClocksInAndOutOfAnotherStation()
	{
		BlockingQueue<UWEServerMessage> processed = capture("UID.TimesheetProcessed");
		// The window runs from an hour ago to seven hours ahead, so it covers the present.
		OffsetDateTime start = OffsetDateTime.now()
		                                     .minusHours(1)
		                                     .truncatedTo(ChronoUnit.SECONDS);
		OffsetDateTime end = start.plusHours(8);

		assertEquals("success", request("CreateTimesheetRequestListener", message("staffIds", List.of(staffId(2011), staffId(2012)), "stationNumber", 0,
		                                                                          "startTime", start.toString(), "endTime", end.toString())));
		assertEquals(List.of("CLOCK_IN_SOURCE@0", "CLOCK_IN_SOURCE@0"), acted(next(processed)));
		PackingStaffTimesheet created = timesheets(2011).get(0);
		assertEquals(0, created.getStationNumber());
		// isEqual compares instants, so an offset changed on the way back does not matter.
		assertTrue(start.isEqual(created.getStartDateTime()) && end.isEqual(created.getEndDateTime()));

		OffsetDateTime moveAt = start.plusMinutes(30);
		// No end time; the move closes 2012's station 0 timesheet at moveAt and opens one at
		// station 2.
		assertEquals("success", request("CreateTimesheetRequestListener", message("staffIds", List.of(staffId(2012)), "stationNumber", 2,
		                                                                          "startTime", moveAt.toString())));
		assertEquals(List.of("CLOCK_OUT_OTHER@0", "CLOCK_IN_SOURCE@2"), acted(next(processed)));
		List<PackingStaffTimesheet> moved = timesheets(2012);
		assertTrue(moveAt.isEqual(moved.get(0)
		                               .getEndDateTime()));
		assertEquals(2, moved.get(1)
		                     .getStationNumber());
	}

	@Test
	void createTimesheetRequestErrors()
	{
		BlockingQueue<UWEServerMessage> processed = capture("UID.TimesheetProcessed");
		List<String> ids = List.of(staffId(2011));
		assertEquals("FAILED: CreateTimesheetRequestListener - Station not found",
		             request("CreateTimesheetRequestListener", message("staffIds", ids, "stationNumber", 9)));
		// Each copy swaps one id for a random one to reach farm and session not found; the session
		// reply goes on past its prefix, hence startsWith.
		UWEServerMessage noFarm = message("staffIds", ids, "stationNumber", 0);
		noFarm.setFarmId(UUID.randomUUID());
		assertEquals("FAILED: CreateTimesheetRequestListener - Farm not found", request("CreateTimesheetRequestListener", noFarm));
		UWEServerMessage noSession = message("staffIds", ids, "stationNumber", 0);
		noSession.setPackingSessionId(UUID.randomUUID());
		assertTrue(request("CreateTimesheetRequestListener", noSession).toString()
		                                                                  .startsWith("FAILED: CreateTimesheetRequestListener - No state ID found for session"));

		assertEquals("success", request("CreateTimesheetRequestListener", message("staffIds", List.of(), "stationNumber", 0)));
		assertEquals("success", request("CreateTimesheetRequestListener", message("staffIds", ids, "stationNumber", 0, "startTime", OffsetDateTime.now()
		                                                                                                                                         .plusDays(1)
		                                                                                                                                         .toString())));
		// poll() does not wait, so this checks only what has arrived by the time it runs.
		assertNull(processed.poll(), "nothing published without staff nor for a later window");
	}

	@Test
	void importStaffFromStartingStationsClocksEachMemberInAtTheirStation()
	{
		// Pairs of staff number and starting station; station 9 does not exist.
		int[][] members = {{2061, 2}, {2062, 1}, {2063, 9}};
		for (int[] member : members)
		{
			assertEquals("success", request("CreateStaff", message("staffId", member[0], "firstName", "Clock", "lastName", "Staff" + member[0],
			                                                       "startingStationNumber", member[1])));
		}
		clearStaffAndStations(2061, 2062, 2063);
		// The imported timesheets must start at this planning date.
		OffsetDateTime planned = session().getPlanningDate();

		assertEquals("success", request("ImportStaffFromStartingStations", message()));
		for (int[] member : List.of(members[0], members[1]))
		{
			// Read until a timesheet appears, as the import's result may land after its reply.
			List<PackingStaffTimesheet> sheets = eventually(() -> timesheets(member[0]), l -> !l.isEmpty());
			assertEquals(1, sheets.size(), "staff " + member[0]);
			assertEquals(member[1], sheets.get(0)
			                              .getStationNumber());
			assertTrue(planned.isEqual(sheets.get(0)
			                                 .getStartDateTime()));
			// The member also takes a slot at their starting station.
			assertTrue(slots(member[1]).contains(member[0]));
		}
		assertEquals(List.of(), timesheets(2063), "no station 9: skipped");
	}

	@Test
	void importStaffFromStartingStationsErrors()
	{
		assertEquals("success", request("ImportStaffFromStartingStations", message("skipImportStaffStartingStations", true)));
		UWEServerMessage noShed = message();
		noShed.setPackshedId(UUID.randomUUID());
		assertEquals("FAILED: ImportStaffFromStartingStations - Packing shed not found", request("ImportStaffFromStartingStations", noShed));
		UWEServerMessage noFarm = message();
		noFarm.setFarmId(UUID.randomUUID());
		assertEquals("FAILED: ImportStaffFromStartingStations - Farm not found", request("ImportStaffFromStartingStations", noFarm));
	}

	@Test
	void requestClockInMovesTheStaffMemberFromAnotherStationOntoTheGrader()
	{
		// Grader messages go out through AddPriorityMessage; capture starts before the clock-in
		// request.
		BlockingQueue<UWEServerMessage> priority = capture("AddPriorityMessage");
		OffsetDateTime now = OffsetDateTime.now()
		                                   .truncatedTo(ChronoUnit.SECONDS);
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2021, "stationNumber", 0, "startTime", now.minusHours(1)
		                                                                                                                            .toString())));

		// Clocking in at station 1 ends the station 0 timesheet at the new start time.
		assertEquals("success", staffUpdate(StaffAction.RequestClockIn, message("staffNumber", 2021, "stationNumber", 1, "startTime", now.toString())));
		assertTrue(now.isEqual(timesheets(2021).get(0)
		                                       .getEndDateTime()), "clocked out of station 0");
		Map<Integer, LogInOutGraderMessage> lios = new HashMap<>();
		// Keyed by grader number, so the test does not rely on the order the two messages arrive
		// in.
		for (int i = 0; i < 2; i++)
		{
			UWEServerMessage sent = next(priority);
			assertEquals(1, sent.getData()
			                    .get("comPort"));
			LogInOutGraderMessage lio = (LogInOutGraderMessage) sent.getData()
			                                                        .get("txMessage");
			lios.put(lio.getGraderNumber(), lio);
		}
		assertEquals(Set.of(1, 2), lios.keySet(), "one message to each grader");
		// The slot is 2021's place in station 1; grader 2's message names the member last name
		// first at that slot, with state 1.
		int slot = slots(1).indexOf(2021);
		assertEquals("Staff2021, Clock", lios.get(2)
		                                     .getNameAt(slot));
		assertEquals(1, lios.get(2)
		                    .getStateMask()[slot], "logging in at station 1");

		// An unknown number on RequestClockIn fails with "ID" in the message; ClockOut below says
		// "Number".
		assertEquals("FAILED: StaffUpdate - Cannot find staff. ID: 2999",
		             staffUpdate(StaffAction.RequestClockIn, message("staffNumber", 2999, "stationNumber", 1, "startTime", now.toString())));
	}

	@Test
	void clockInAndClockOutSendTheGraderItsSlots()
	{
		BlockingQueue<UWEServerMessage> priority = capture("AddPriorityMessage");
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 2031, "stationNumber", 2, "uidPosition", 0)));
		// The first priority message carries the clock-in, with the member's name at their slot.
		LogInOutGraderMessage in = (LogInOutGraderMessage) next(priority).getData()
		                                                                .get("txMessage");
		int slot = slots(2).indexOf(2031);
		assertTrue(slot >= 0);
		assertEquals("Staff2031, Clock", in.getNameAt(slot));

		assertEquals("success", staffUpdate(StaffAction.ClockOut, message("staffNumber", 2031, "stationNumber", 2, "uidPosition", 0)));
		LogInOutGraderMessage out = (LogInOutGraderMessage) next(priority).getData()
		                                                                 .get("txMessage");
		// The log-out uses the slot found at clock-in: state 2 there, and the slot is then freed.
		assertEquals(2, out.getStateMask()[slot], "logging out");
		assertFalse(slots(2).contains(2031));

		assertEquals("FAILED: StaffUpdate - Cannot find staff. Number: 2999",
		             staffUpdate(StaffAction.ClockOut, message("staffNumber", 2999, "stationNumber", 2, "uidPosition", 0)));
	}

	@Test
	void requestClockOutEndsTheOpenTimesheetAndFreesTheSlot()
	{
		// Captured before the clock-out so its sessionTimesheetsEdit message is not missed.
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		OffsetDateTime start = OffsetDateTime.now()
		                                     .minusHours(2)
		                                     .truncatedTo(ChronoUnit.SECONDS);
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2041, "stationNumber", 0, "startTime", start.toString())));
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 2041, "stationNumber", 0, "uidPosition", 0)));
		assertTrue(slots(0).contains(2041));
		OffsetDateTime end = start.plusHours(1);

		// RequestClockOut names no station; the open timesheet and the slot at station 0 are found
		// from the staff number alone.
		assertEquals("success", staffUpdate(StaffAction.RequestClockOut, message("staffNumber", 2041, "endTime", end.toString())));
		assertTrue(end.isEqual(timesheets(2041).get(0)
		                                       .getEndDateTime()));
		assertFalse(slots(0).contains(2041));
		// The system's live station slots must drop 2041 too, not only the stored session.
		assertFalse(Arrays.asList(SYSTEM.getStationUUIDS(0))
		                  .contains(2041), "the live slots follow the station");
		// Each read takes the next web message, so other listeners' messages are passed over until
		// the edit arrives; next fails if nothing comes within 30 seconds.
		UWEServerMessage edit = eventually(() -> next(web), m -> "sessionTimesheetsEdit".equals(m.getData()
		                                                                                            .get("listener-name")));
		assertEquals(2041, json(edit).get("staffMemberNumber")
		                             .asInt());
	}

	@Test
	void clockOutEveryoneEndsEveryOpenTimesheet()
	{
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		OffsetDateTime start = OffsetDateTime.now()
		                                     .minusHours(1);
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2051, "stationNumber", 1, "startTime", start.toString())));
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2052, "stationNumber", 2, "startTime", start.toString())));

		assertEquals("success", staffUpdate(StaffAction.ClockOutEveryone, message()));
		assertFalse(open(timesheets(2051).get(0)));
		assertFalse(open(timesheets(2052).get(0)));
		Set<Integer> edited = new HashSet<>();
		// edited lives outside the lambda, so numbers gathered over several messages add up until
		// both are in.
		eventually(() -> {
			UWEServerMessage m = next(web);
			if ("sessionTimesheetsEdit".equals(m.getData()
			                                    .get("listener-name")))
			{
				edited.add(json(m).get("staffMemberNumber")
				                  .asInt());
			}
			return edited;
		}, e -> e.containsAll(List.of(2051, 2052)));
		assertTrue(edited.containsAll(List.of(2051, 2052)), edited.toString());

		UWEServerMessage noShed = message();
		noShed.setPackshedId(UUID.randomUUID());
		// The reply goes on past this prefix, hence startsWith.
		assertTrue(staffUpdate(StaffAction.ClockOutEveryone, noShed).toString()
		                                                            .startsWith("FAILED: StaffUpdate - Cannot find packingShed"));
	}

	@Test
	void createTimesheetRequestForAMemberAlreadyAtThatStationMakesNoSecondTimesheet()
	{
		assertEquals("success", request("CreateStaff", message("staffId", 2191, "firstName", "Clock", "lastName", "Staff2191")));
		clearStaffAndStations(2191);
		OffsetDateTime start = OffsetDateTime.now()
		                                     .minusHours(1)
		                                     .truncatedTo(ChronoUnit.SECONDS);
		// The second request, 30 minutes later at the same station, must not add a timesheet.
		for (OffsetDateTime at : List.of(start, start.plusMinutes(30)))
		{
			assertEquals("success", request("CreateTimesheetRequestListener", message("staffIds", List.of(staffId(2191)), "stationNumber", 1,
			                                                                          "startTime", at.toString())));
		}
		assertEquals(1, timesheets(2191).size());
	}

	@Test
	void createTimesheetRequestsSentTogetherAreAllKept()
	{
		List<Integer> members = List.of(2192, 2193, 2194, 2195);
		for (int n : members)
		{
			assertEquals("success", request("CreateStaff", message("staffId", n, "firstName", "Clock", "lastName", "Staff" + n)));
		}
		clearStaffAndStations(2192, 2193, 2194, 2195);
		String start = OffsetDateTime.now()
		                             .minusHours(1)
		                             .toString();
		List<String> ids = members.stream()
		                          .map(ClockingJobsTest::staffId)
		                          .toList();
		// One thread per request, so all four are in flight together.
		ExecutorService senders = Executors.newFixedThreadPool(ids.size());
		List<CompletableFuture<Object>> sent = ids.stream()
		                                          .map(id -> CompletableFuture.supplyAsync(() -> request("CreateTimesheetRequestListener", message(
				                                          "staffIds", List.of(id), "stationNumber", 2, "startTime", start)), senders))
		                                          .toList();
		assertTrue(sent.stream()
		               .allMatch(reply -> "success".equals(reply.join())));
		senders.shutdown();
		List<Integer> stored = new ArrayList<>();
		// The stored timesheet resource must hold all four members, none lost to the others'
		// writes.
		TimesheetJobsTest.stored(session().getTimeSheetsResourceId())
		                 .forEach(t -> stored.add(t.get("staffMemberNumber")
		                                           .asInt()));
		assertTrue(stored.containsAll(members), stored.toString());
	}

	@Test
	void requestClockInClocksOutOfEveryOtherStation()
	{
		assertEquals("success", request("CreateStaff", message("staffId", 2071, "firstName", "Clock", "lastName", "Staff2071")));
		clearStaffAndStations(2071);
		OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		// Open timesheets at two stations at once, both from an hour ago.
		for (int station : new int[]{0, 2})
		{
			assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2071, "stationNumber", station,
			                                                                      "startTime", now.minusHours(1).toString())));
		}

		assertEquals("success", staffUpdate(StaffAction.RequestClockIn, message("staffNumber", 2071, "stationNumber", 1, "startTime", now.toString())));
		assertEquals(List.of(false, false), timesheets(2071).stream().map(ClockingJobsTest::open).toList(), "clocked out of stations 0 and 2");
	}

	@Test
	void clockOutTakesAStationSnapshotShorterThanFiveSlots()
	{
		assertEquals("success", request("CreateStaff", message("staffId", 2081, "firstName", "Clock", "lastName", "Staff2081")));
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 2081, "stationNumber", 2, "uidPosition", 0)));
		// originalStationStates gives station 2 one slot instead of five; the clock-out must still
		// free 2081.
		assertEquals("success", staffUpdate(StaffAction.ClockOut, message("staffNumber", 2081, "stationNumber", 2, "uidPosition", 0,
		                                                                  "originalStationStates", Map.of(2, new Integer[]{2081}))));
		assertFalse(slots(2).contains(2081));
	}

	@Test
	void aScanOutAtTheSameStationSendsTheGraderItsLogOut()
	{
		BlockingQueue<UWEServerMessage> priority = capture("AddPriorityMessage");
		assertEquals("success", request("CreateStaff", message("staffId", 2091, "firstName", "Clock", "lastName", "Staff2091")));
		OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2091, "stationNumber", 2, "startTime", now.minusHours(1).toString())));
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 2091, "stationNumber", 2, "uidPosition", 0)));
		int slot = slots(2).indexOf(2091);
		// The clock-in's grader message is taken off the queue so the next one read is the
		// log-out.
		next(priority);

		DetermineClockingEventAction scan = injector.getInstance(DetermineClockingEventAction.class);
		// DetermineClockingEventAction has no handler, so it runs through perform; a scan at the
		// station the member is in clocks them out.
		perform(s -> scan.perform(s, message("staffNumber", 2091, "stationNumber", 2, "receivedTime", now.toString())));
		assertFalse(open(timesheets(2091).get(0)));
		LogInOutGraderMessage out = (LogInOutGraderMessage) next(priority).getData().get("txMessage");
		assertEquals(2, out.getStateMask()[slot], "logging out");
	}

	@Test
	void aTagReadOutOfTheStationNamesTheLeaverOnTheGrader()
	{
		BlockingQueue<UWEServerMessage> priority = capture("AddPriorityMessage");
		assertEquals("success", request("CreateStaff", message("staffId", 2101, "firstName", "Clock", "lastName", "Staff2101", "rfid", 0xC00000 + 2101)));
		OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		assertEquals("success", staffUpdate(StaffAction.AddTimesheet, message("staffNumber", 2101, "stationNumber", 2, "startTime", now.minusHours(1).toString())));
		assertEquals("success", staffUpdate(StaffAction.ClockIn, message("staffNumber", 2101, "stationNumber", 2, "uidPosition", 0)));
		int slot = slots(2).indexOf(2101);
		// Takes off the clock-in's grader message, so the next one read is the log-out.
		next(priority);

		UIDReceivedAction uid = injector.getInstance(UIDReceivedAction.class);
		// Grader 3 answers for station 2, where 2101 is in; the time is sent as HHmmss.
		Map<String, Object> read = Map.of("graderNumber", 3, "rfHex1", Integer.toHexString(0xC00000 + 2101).toUpperCase(),
		                                  "timeString1", now.toLocalTime().format(java.time.format.DateTimeFormatter.ofPattern("HHmmss")));
		perform(s -> uid.perform(s, message("message", read)));
		LogInOutGraderMessage out = (LogInOutGraderMessage) next(priority).getData().get("txMessage");
		assertEquals(2, out.getStateMask()[slot], "logging out");
		assertEquals("Staff2101, Clock", out.getNameAt(slot));
	}
}
