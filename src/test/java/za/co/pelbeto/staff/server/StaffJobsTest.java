/*
 * Drives the staff jobs through the event bus against the server that BootedProgram boots, and
 * checks three things: the reply strings ("success" or "FAILED: <address> - <reason>"), messages
 * captured on other addresses, and staff read back through IStaffService inside a transaction.
 * message builds requests for the system farm and a fixed shed, create and action send the common
 * requests, and withSystem resolves enterprise, GraderSystem, token and farm in one chain so
 * service methods can be called directly. staffCache reaches the service's static staffMap by
 * reflection so a test can empty it and act like a restart. All tests share one server and its
 * state, so each uses its own staff numbers, and several restore what they change in finally
 * blocks.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import io.smallrye.mutiny.Uni;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.implementations.updates.StaffLoadUpdate;
import za.co.pelbeto.staff.server.implementations.updates.StaffSeparatorMoverUpdate;
import za.co.pelbeto.staff.server.implementations.updates.UWE2024FarmStaffResourceItemUpdate;
import za.co.pelbeto.web.dto.StaffDTO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Staff records and graders, run from the event bus; staff numbers 1000-1999
 */
class StaffJobsTest extends BootedProgram
{
	/**
	 * Shed id put on every message built by message().
	 */
	private static final UUID SHED = UUID.fromString("5e1f0000-0000-4000-8000-000000000003");
	/**
	 * Checksum 100 on graders 1 to 4: what a member holds once every grader is marked.
	 */
	private static final Map<Integer, Integer> ALL_GRADERS = Map.of(1, 100, 2, 100, 3, 100, 4, 100);

	@Test
	void createStaffMakesANewMemberThenUpdatesIt()
	{
		// Captured before the create so the push it triggers is not missed.
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
		assertEquals("success", create(1001, "Moss", null));
		PackingStaff made = staff(1001);
		// The full name is built from the "Ms" title and "Ann" first name that create() always
		// sends, plus last name and number.
		assertEquals("Ms Moss, Ann (1001)", made.getFullName());
		assertTrue(made.getEnabled());
		assertTrue(listed(next(web)).contains(1001), "the new member is sent to the web");

		// A second CreateStaff with the same staff number updates the member; the equal ids below
		// show it keeps its UUID.
		assertEquals("success", create(1001, "Mossel", null));
		assertEquals("Mossel", staff(1001).getLastName());
		assertEquals(made.getId(), staff(1001).getId(), "the existing member is updated, not made again");
	}

	@Test
	void importStaffPublishesCreateStaffPerRowAndSkipsUnallocated() throws Exception
	{
		// ImportStaff republishes one message per row on CreateStaff, and this capture sees them
		// alongside the real handler.
		BlockingQueue<UWEServerMessage> creates = capture("CreateStaff");
		// The middle row uses -10111, the number the Unallocated member gets, between two ordinary
		// rows.
		String file = Base64.getEncoder()
		                    .encodeToString(workbook(new Object[]{1010, "Dube", "Sipho"}, new Object[]{-10111, "Staff", "Unallocated"},
		                                             new Object[]{1011, "Naidoo", "Priya"}));
		assertEquals("success", request("ImportStaff", message(Map.of("base64Output", file))));
		// Messages arrive in row order: 1010, then 1011, and none for -10111.
		assertEquals(1010, next(creates).getData().get("staffId"));
		assertEquals(1011, next(creates).getData().get("staffId"));
		// The republished creates are handled asynchronously, so this polls up to 300 × 100 ms =
		// 30 s until both members exist.
		for (int i = 0; i < 300 && (staff(1011) == null || staff(1010) == null); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("Naidoo, Priya", staff(1011).getShortName());
		assertEquals("Dube, Sipho", staff(1010).getShortName());
		// Nothing is left after two reads, so the Unallocated row produced no third CreateStaff.
		assertTrue(creates.isEmpty(), "the Unallocated row is skipped");
	}

	@Test
	void importStaffFailsWithoutAReadableFile()
	{
		// Without base64Output the job fails; only the prefix is fixed, not the reason.
		assertTrue(request("ImportStaff", message(Map.of())).toString().startsWith("FAILED: ImportStaff - "));
		String notAWorkbook = Base64.getEncoder().encodeToString("not a workbook".getBytes());
		assertEquals("FAILED: ImportStaff - Can't open workbook - unsupported file type: UNKNOWN",
		             request("ImportStaff", message(Map.of("base64Output", notAWorkbook))));
	}

	@Test
	void saveAllStaffWritesTheExportFile() throws Exception
	{
		create(1020, "Export", null);
		// the path is fixed in SaveStaffListener; off Windows it lands under the working directory
		File file = new File("c:/PelbeTo2026/StaffExport_" + DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDate.now()) + ".xlsx");
		try
		{
			assertEquals("success", request("SaveAllStaff", message(Map.of())));
			// The export's header row starts with "staffId", and the rows below it must hold
			// member 1020 with last name Export.
			try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(file.toPath())))
			{
				Sheet sheet = book.getSheet("Sheet1");
				assertEquals("staffId", sheet.getRow(0).getCell(0).getStringCellValue());
				boolean found = false;
				for (Row row : sheet)
				{
					// getRowNum() > 0 is checked first so the header's text cell is never read as
					// a number; |= keeps found true once any row matches.
					found |= row.getRowNum() > 0 && row.getCell(0).getNumericCellValue() == 1020
					         && "Export".equals(row.getCell(1).getStringCellValue());
				}
				assertTrue(found, "the export holds the member");
			}
		}
		finally
		{
			// The file is deleted first, then its two parent directories; File.delete leaves a
			// directory in place if it still holds anything.
			file.delete();
			file.getParentFile().delete();
			file.getParentFile().getParentFile().delete();
		}
	}

	@Test
	void createUnallocatedStaffPublishesPlanFirstSession() throws Exception
	{
		BlockingQueue<UWEServerMessage> plan = capture("PlanFirstSession");
		assertEquals("success", request("CreateUnallocatedStaff", message(Map.of())));
		UWEServerMessage planned = next(plan);
		// The planned member carries staff number -10111, the same number the import skips.
		assertEquals(-10111, planned.getData().get("staffNumber"));
		// The member travels as a JSON string and is parsed back with the shared mapper.
		PackingStaff made = IJsonRepresentation.getObjectMapper().readValue(planned.getData().get("staff").toString(), PackingStaff.class);
		assertEquals("Unallocated", made.getLastName());
		assertNotNull(inTransaction(s -> staffService().getStaff(s, made.getId())), "the member is kept");
		// the start made the first Unallocated member: this second one is taken out again, so other classes keep theirs
		withSystem((s, farm, system, token) -> injector.getInstance(StaffService.class).removeCache(s, farm, made, system, token));
	}

	@Test
	void loadStaffToWebAndStaffDataFetchSendTheEnabledStaffSorted()
	{
		create(1030, "Web", null);
		// The expected list holds the enabled staff numbers sorted ascending; the web push must
		// match it exactly, order included.
		List<Integer> enabled = inTransaction(s -> staffService().getStaffEnabled(s)).stream().map(PackingStaff::getStaffId).sorted().toList();
		assertTrue(enabled.contains(1030));
		// Both addresses must push the same list, and StaffDataFetch's push names LoadStaffToWeb
		// as its listener.
		for (String address : List.of("LoadStaffToWeb", "StaffDataFetch"))
		{
			// Each pass captures afresh and closes its consumers at the end, so the second pass
			// reads only its own push.
			BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");
			assertEquals("success", request(address, message(Map.of())));
			UWEServerMessage toWeb = next(web);
			assertEquals("LoadStaffToWeb", toWeb.getData().get("listener-name"));
			assertTrue(toWeb.isSuccess());
			assertEquals(enabled, listed(toWeb), address);
			closeConsumers();
		}
	}

	@Test
	void setAllMissingStaffQueuesAFramePerMissingGraderForTheSelectedStaff()
	{
		// Two members with tags and no checksums; only 1040 is selected below.
		create(1040, "Lee", 0xABC123);
		create(1041, "Unselected", 0xABC124);
		StaffDTO selected = new StaffDTO();
		selected.setStaffId(1040);
		// The selected member is identified by a DTO holding only its staff number.
		assertEquals("success", request("SetAllMissingStaff", message(Map.of("selectedStaff", List.of(selected)))));
		// One frame per missing grader, 1 to 4, carrying the short name and the tag in upper-case
		// hex: 0xABC123 gives ABC123.
		assertEquals(List.of("SSR|grader=1|staff=1040|name=Lee, Ann|hex=ABC123", "SSR|grader=2|staff=1040|name=Lee, Ann|hex=ABC123",
		                     "SSR|grader=3|staff=1040|name=Lee, Ann|hex=ABC123", "SSR|grader=4|staff=1040|name=Lee, Ann|hex=ABC123"), frames(1040));
		// 1041 misses the same graders but was not selected, so it gets no frame.
		assertEquals(List.of(), frames(1041));
	}

	@Test
	void deleteStaffDisablesTheMember()
	{
		create(1050, "Gone", null);
		// DeleteStaff takes the member's UUID as a string under "staffId", not the staff number.
		assertEquals("success", action(StaffAction.DeleteStaff, Map.of("staffId", staff(1050).getId().toString())));
		assertFalse(staff(1050).getEnabled());
		// The disabled member is still found by getStaff above but is dropped from the enabled
		// list.
		assertTrue(inTransaction(s -> staffService().getStaffEnabled(s)).stream().noneMatch(p -> p.getStaffId() == 1050));
	}

	@Test
	void setStaffChecksumMarksTheGradersOfOneNumberOrOfAList()
	{
		create(1060, "One", 0x1060);
		create(1061, "Grader", 0x1061);
		create(1062, "ListA", 0x1062);
		create(1063, "ListB", 0x1063);
		// A staff number without a grader number marks all four graders.
		assertEquals("success", action(StaffAction.SetStaffChecksum, Map.of("staffNumber", 1060)));
		assertEquals(ALL_GRADERS, staff(1060).getGraderChecksums());
		// With graderNumber 2 only that grader is marked.
		assertEquals("success", action(StaffAction.SetStaffChecksum, Map.of("staffNumber", 1061, "graderNumber", 2)));
		assertEquals(Map.of(2, 100), staff(1061).getGraderChecksums());

		// A list of DTOs under "data" marks the given grader on each listed member.
		assertEquals("success", action(StaffAction.SetStaffChecksum, Map.of("data", dtos(1062, 1063), "graderNumber", 3)));
		assertEquals(Map.of(3, 100), staff(1062).getGraderChecksums());
		assertEquals(Map.of(3, 100), staff(1063).getGraderChecksums());
	}

	@Test
	void setStaffChecksumBatchMarksEveryGraderOfEveryEnabledMember()
	{
		create(1070, "Batch", 0x1070);
		// A new member with a tag starts with all 4 graders missing; the batch brings that count
		// to 0.
		assertEquals(4, staff(1070).getMissingGraders());
		assertEquals("success", action(StaffAction.SetStaffChecksumBatch, Map.of()));
		assertEquals(ALL_GRADERS, staff(1070).getGraderChecksums());
		assertEquals(0, staff(1070).getMissingGraders());
	}

	@Test
	void resetAllStaffChecksumsZeroesTheListedStaffOnly()
	{
		create(1080, "ById", 0x1080);
		create(1081, "ByNumber", 0x1081);
		create(1082, "Kept", 0x1082);
		// A "data" list without graderNumber marks every grader of each member, which is why 1082
		// holds ALL_GRADERS below.
		action(StaffAction.SetStaffChecksum, Map.of("data", dtos(1080, 1081, 1082)));
		StaffDTO byId = new StaffDTO();
		byId.setId(staff(1080).getId().toString());
		// The list mixes a DTO found by UUID, one found by staff number, and 1999, which was never
		// created.
		List<StaffDTO> list = List.of(byId, dtos(1081).get(0), dtos(1999).get(0));

		assertEquals("success", action(StaffAction.ResetAllStaffChecksums, Map.of("staffList", list)), "an unknown member is skipped");
		// Reset writes 0 for each grader rather than removing the entries.
		assertEquals(Map.of(1, 0, 2, 0, 3, 0, 4, 0), staff(1080).getGraderChecksums());
		assertEquals(Map.of(1, 0, 2, 0, 3, 0, 4, 0), staff(1081).getGraderChecksums());
		assertEquals(ALL_GRADERS, staff(1082).getGraderChecksums());
		assertEquals("success", action(StaffAction.ResetAllStaffChecksums, Map.of("staffList", List.of())));
		assertEquals(ALL_GRADERS, staff(1082).getGraderChecksums(), "an empty list changes nothing");
	}

	@Test
	void checkStaffChecksumSavesTheChecksumsOfEveryEnabledMember()
	{
		create(1090, "Check", 0x1090);
		// The checksum is added to the cached object only; stored() reads the warehouse and still
		// sees no checksums.
		staff(1090).addGraderChecksum(4, 100);
		assertEquals(Map.of(), stored(1090).getGraderChecksums());
		// The job saves what the cached member holds, so the stored member gains grader 4's
		// checksum.
		assertEquals("success", action(StaffAction.CheckStaffChecksum, Map.of("graderNumber", 4)));
		assertEquals(Map.of(4, 100), stored(1090).getGraderChecksums());
	}

	@Test
	void jobsFailOnAnUnknownFarmShedOrStaffMember()
	{
		// A random UUID that matches no farm, shed or member.
		UUID nowhere = UUID.randomUUID();
		UWEServerMessage m = message(Map.of("staffId", 1900, "lastName", "Nowhere"));
		m.setFarmId(nowhere);
		// The failure names the address that failed, and nothing is created.
		assertEquals("FAILED: CreateStaff - Farm not found", request("CreateStaff", m));
		assertNull(staff(1900));
		m = message(Map.of());
		m.setFarmId(nowhere);
		assertEquals("FAILED: CreateUnallocatedStaff - Farm not found", request("CreateUnallocatedStaff", m));

		create(1901, "Stays", 0x1901);
		String id = staff(1901).getId().toString();
		// An unknown farm fails DeleteStaff and SetStaffChecksumBatch with a "Cannot find farm"
		// reply naming the id.
		for (StaffAction a : List.of(StaffAction.DeleteStaff, StaffAction.SetStaffChecksumBatch))
		{
			m = message(Map.of("staffId", id));
			m.setFarmId(nowhere);
			assertEquals("FAILED: StaffUpdate - Cannot find farm. ID: " + nowhere, action(a, m));
		}
		// An unknown shed fails all three actions with a "Cannot find packingShed" reply.
		for (StaffAction a : List.of(StaffAction.DeleteStaff, StaffAction.SetStaffChecksumBatch, StaffAction.CheckStaffChecksum))
		{
			m = message(Map.of("staffId", id));
			m.setPackshedId(nowhere);
			assertEquals("FAILED: StaffUpdate - Cannot find packingShed. ID: " + nowhere, action(a, m));
		}
		assertEquals("FAILED: StaffUpdate - Cannot find staff. ID: " + nowhere, action(StaffAction.DeleteStaff, Map.of("staffId", nowhere.toString())));
		// After every failure member 1901 is unchanged: still enabled, with no checksums.
		assertTrue(staff(1901).getEnabled());
		assertEquals(Map.of(), staff(1901).getGraderChecksums());
	}

	@Test
	void staffMadeInOneRunAreLoadedInTheNext() throws Exception
	{
		create(1100, "Restart", 0x1100);
		action(StaffAction.SetStaffChecksum, Map.of("staffNumber", 1100, "graderNumber", 1));
		// withSystem hands back the farm object itself; the test changes it and expects the
		// updates to see the change.
		Farm<?> farm = withSystem((s, f, system, token) -> Uni.createFrom().item(f));
		UUID before = farm.getStaffResourceItemId();

		// a farm without a staff resource (as before 2024) gets one at start, kept on the farm
		farm.setStaffResourceItemId(null);
		// With the id cleared, the update makes a new staff resource, and the next asserts show it
		// differs from the old one.
		runUpdate(UWE2024FarmStaffResourceItemUpdate.class);
		UUID after = farm.getStaffResourceItemId();
		assertNotNull(after);
		assertNotEquals(before, after);
		IResourceItemService<?> resources = IGuiceContext.get(IResourceItemService.class);
		// The farm's state resource is read as JSON; its staffResourceItemId must equal the new
		// id.
		byte[] state = inTransaction(s -> resources.findByUUID(s, farm.getStateId()).chain(ri -> ri.getData(s)));
		assertEquals(after.toString(), IJsonRepresentation.getObjectMapper().readTree(state).get("staffResourceItemId").asText(), "saved with the farm");
		runUpdate(UWE2024FarmStaffResourceItemUpdate.class);
		assertEquals(after, farm.getStaffResourceItemId(), "the next start makes no other");

		// the next start: an empty staff cache is filled again from the farm's staff resource
		staffCache().clear();
		// StaffLoadUpdate refills the emptied cache; the last name and the grader 1 checksum set
		// above come back.
		runUpdate(StaffLoadUpdate.class);
		assertEquals("Restart", staff(1100).getLastName());
		assertEquals(Map.of(1, 100), staff(1100).getGraderChecksums());
	}

	@Test
	void staffKeptAsPartiesAreFoundThroughTheFarmLinkWhenTheStaffListIsGone() throws Exception
	{
		create(1120, "Party", 0x1120);
		Farm<?> farm = withSystem((s, f, system, token) -> Uni.createFrom().item(f));
		// The staff list id is kept so the finally block can put it back for later tests.
		UUID staffList = farm.getStaffResourceItemId();
		staffCache().clear();
		farm.setStaffResourceItemId(null);
		try
		{
			// With the cache and the staff list gone, getAllStaff still finds the member from
			// party data: names, username, tag and enabled flag.
			PackingStaff party = withSystem((s, f, system, token) -> staffService().getAllStaff(s, f, system, token))
					.stream().filter(p -> p.getStaffId() == 1120).findFirst().orElseThrow();
			assertEquals("Ann", party.getFirstName());
			assertEquals("Party", party.getLastName());
			assertEquals(staff(1120).getUserName(), party.getUserName());
			assertEquals(Integer.valueOf(0x1120), party.getRfid());
			assertTrue(party.getEnabled());
		}
		finally
		{
			farm.setStaffResourceItemId(staffList);
		}
	}

	@Test
	void staffSeparatorMoverMovesLegacyFarmStaffIntoTheStaffStore() throws Exception
	{
		create(1110, "Legacy", null);
		PackingStaff legacy = staff(1110);
		Farm<?> farm = withSystem((s, f, system, token) -> Uni.createFrom().item(f));
		// The farm's legacy staff map starts empty.
		assertEquals(0, farm.getStaffCount());
		staffCache().remove(legacy.getId());
		// The member leaves the cache and sits only in the legacy map, keyed by staff number, as
		// the mover expects.
		farm.setStaffMap(new HashMap<>(Map.of(1110, legacy)));
		try
		{
			runUpdate(StaffSeparatorMoverUpdate.class);
		}
		finally
		{
			// Emptied again even if the update throws, so other tests see no legacy staff.
			farm.setStaffMap(new HashMap<>());
		}
		// The same UUID shows the member was moved, not made again.
		assertEquals(legacy.getId(), staff(1110).getId());
	}

	/**
	 * Every request targets the system farm from IUWESystem and SHED; putAll copies the data, so
	 * callers may pass immutable Map.of maps.
	 */
	private static UWEServerMessage message(Map<String, Object> data)
	{
		UWEServerMessage m = new UWEServerMessage();
		m.setFarmId(new IUWESystem() {}.getSystemFarmId());
		m.setPackshedId(SHED);
		m.getData().putAll(data);
		return m;
	}

	/**
	 * A HashMap is used because the tag is optional and Map.of rejects null values; returns the
	 * CreateStaff reply.
	 */
	private static Object create(int staffId, String lastName, Integer rfid)
	{
		Map<String, Object> data = new HashMap<>(Map.of("staffId", staffId, "title", "Ms", "firstName", "Ann", "lastName", lastName));
		if (rfid != null)
		{
			data.put("rfid", rfid);
		}
		return request("CreateStaff", message(data));
	}

	private static Object action(StaffAction action, Map<String, Object> data)
	{
		return action(action, message(data));
	}

	/**
	 * Wraps the message in a StaffIdentifiableAction carrying the action and sends it to
	 * StaffUpdate, so failures read "FAILED: StaffUpdate - ...".
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Object action(StaffAction action, UWEServerMessage m)
	{
		StaffIdentifiableAction sia = new StaffIdentifiableAction(m);
		sia.setStaffAction(action);
		return request("StaffUpdate", sia);
	}

	/**
	 * DTOs with only the staff number set, for jobs that take a staff list.
	 */
	private static List<StaffDTO> dtos(int... staffIds)
	{
		return java.util.Arrays.stream(staffIds).mapToObj(n -> {
			StaffDTO dto = new StaffDTO();
			dto.setStaffId(n);
			return dto;
		}).toList();
	}

	private static IStaffService<?> staffService()
	{
		return injector.getInstance(IStaffService.class);
	}

	/**
	 * Reads through the service's cache; returns null for an unknown number, as the failure test
	 * shows.
	 */
	private static PackingStaff staff(int staffId)
	{
		return inTransaction(s -> staffService().getStaff(s, staffId));
	}

	/**
	 * The member as the warehouse holds it (party, classifications, checksum resource), not the cache
	 */
	private static PackingStaff stored(int staffId)
	{
		// The UUID comes from the cached member, so the member must already exist.
		UUID id = staff(staffId).getId();
		return withSystem((s, farm, system, token) -> injector.getInstance(StaffService.class).toStaff(s, farm, id, system, token));
	}

	/**
	 * staffMap is a static field, read with get(null); clearing it changes the live server's state
	 * for later tests.
	 */
	@SuppressWarnings("unchecked")
	private static Map<UUID, PackingStaff> staffCache() throws Exception
	{
		var field = StaffService.class.getDeclaredField("staffMap");
		field.setAccessible(true);
		return (Map<UUID, PackingStaff>) field.get(null);
	}

	@SuppressWarnings("unchecked")
	private static List<Integer> listed(UWEServerMessage toWeb)
	{
		// The push carries StaffDTO objects, not JSON, because messages cross the bus through the
		// local codec.
		return ((List<StaffDTO>) toWeb.getData().get("data")).stream().map(StaffDTO::getStaffId).toList();
	}

	private static List<String> frames(int staffId)
	{
		// Payloads queued on the sender singleton under key 1; the "|staff=N|" delimiters keep
		// 1040 from matching 10400.
		return MultiTimedComPortSender.getInstance().getMessages().getOrDefault(1, List.of()).stream()
		                              .map(MessageSpec::getPayload)
		                              .filter(p -> p.contains("|staff=" + staffId + "|"))
		                              .toList();
	}

	/**
	 * An import file in the layout StaffService.exportStaff writes, with staff number, last and first name filled
	 */
	private static byte[] workbook(Object[]... rows) throws Exception
	{
		try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = book.createSheet("Sheet1");
			// Eleven header columns; each row fills only columns 0 to 2 and sets enabled in column
			// 10 to true.
			String[] header = {"staffId", "lastName", "firstName", "rfid", "startingStationNumber", "contactNumber", "emergencyContactNumber",
					"title", "gender", "username", "enabled"};
			Row top = sheet.createRow(0);
			for (int i = 0; i < header.length; i++)
			{
				top.createCell(i).setCellValue(header[i]);
			}
			for (int r = 0; r < rows.length; r++)
			{
				// Data rows start at 1, below the header.
				Row row = sheet.createRow(r + 1);
				row.createCell(0).setCellValue((Integer) rows[r][0]);
				row.createCell(1).setCellValue((String) rows[r][1]);
				row.createCell(2).setCellValue((String) rows[r][2]);
				row.createCell(10).setCellValue(true);
			}
			book.write(out);
			return out.toByteArray();
		}
	}

	private static void runUpdate(Class<? extends ISystemUpdate> update)
	{
		IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		// Looks up the configured enterprise and runs the update's update(s, e) in one
		// transaction; the class name labels a false result.
		Boolean done = inTransaction(s -> enterprises.getEnterprise(s, ActivityMasterConfiguration.applicationEnterpriseName)
		                                             .chain(e -> IGuiceContext.get(update).update(s, e)));
		assertTrue(done, update.getSimpleName());
	}

	/**
	 * The shape of the work withSystem runs once session, farm, system and token are resolved.
	 */
	private interface SystemWork<T>
	{
		Uni<T> run(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID identityToken);
	}

	/**
	 * Runs the work with the system farm, the GraderSystem and its token, as the jobs resolve them
	 */
	private static <T> T withSystem(SystemWork<T> work)
	{
		IEnterpriseService<?> enterprises = IGuiceContext.get(IEnterpriseService.class);
		IFarmService<?> farms = IGuiceContext.get(IFarmService.class);
		// The chain resolves enterprise, then the GraderSystem, then its token, then the system
		// farm, and finally the work, all in one transaction.
		return inTransaction(s -> enterprises.getEnterprise(s, ActivityMasterConfiguration.applicationEnterpriseName)
		                                     .chain(e -> IActivityMasterService.getISystem(s, "GraderSystem", e)
		                                                                       .chain(system -> IActivityMasterService.getISystemToken(s, "GraderSystem", e)
		                                                                                                              .chain(token -> farms.getFarm(s, new IUWESystem() {}.getSystemFarmId(), system, token)
		                                                                                                                                   .chain(farm -> work.run(s, farm, system, token))))));
	}

	@Test
	void staffReadFromTheWarehouseKeepTheirStationsAndUnsetValuesAndAreFoundByUsername() throws Exception
	{
		// The starting station is set on create; the current station is added as a classification
		// afterwards.
		assertEquals("success", request("CreateStaff", message(Map.of("staffId", 1130, "firstName", "Ann", "lastName", "Stations", "startingStationNumber", 2))));
		PackingStaff made = staff(1130);
		withSystem((s, farm, system, token) -> IGuiceContext.get(IInvolvedPartyService.class).find(s, made.getId())
				.chain(ip -> ip.addOrUpdateClassification(s, StaffClassifications.StaffMemberCurrentStationNumber.toString(), "3", system, token)));
		PackingStaff read = stored(1130);
		// Both stations come back from the warehouse as numbers: 2 and 3.
		assertEquals(List.of(2, 3), List.of(read.getStartingStationNumber(), read.getCurrentStationNumber()));
		// No tag or gender was sent, so both read back as null, not as empty values.
		assertNull(read.getRfTagString(), "no tag");
		assertNull(read.getGender());

		// Taking the member out of the cache makes findStaffMember search by username.
		staffCache().remove(made.getId());
		try
		{
			PackingStaff found = withSystem((s, farm, system, token) -> injector.getInstance(StaffService.class)
					.findStaffMember(s, farm.getName(), farm, made.getUserName(), system, token));
			assertEquals(made.getId(), found.getId());
		}
		finally
		{
			// putIfAbsent puts the member back unless the lookup has already re-added one.
			staffCache().putIfAbsent(made.getId(), made);
		}
	}
}
