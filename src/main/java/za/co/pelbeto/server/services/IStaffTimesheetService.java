/*
 * Declares the time sheet operations of packing sessions. Every method takes the reactive
 * Hibernate session first and returns a Mutiny Uni, so callers can compose them within one
 * database session. Most lookups are keyed by the packing session id plus a staff number, station
 * number, time sheet id or time. Create and update take the full context: farm, staff member,
 * station, session, creator and system, with optional identity tokens.
 */
package za.co.pelbeto.server.services;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.UUID;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;

/**
 * Staff time sheets of packing sessions
 *
 * @param <J> this type
 */
public interface IStaffTimesheetService<J extends IStaffTimesheetService<J>>
{
	Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionId);

	Uni<List<PackingStaffTimesheet>> updateCache(Mutiny.Session session, boolean update, UUID packingSessionId, List<PackingStaffTimesheet> timeSheets);

	Uni<Boolean> removeTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber);

	/**
	 * Create and update share one parameter list, so a caller can switch between them without
	 * reshaping its arguments; the identity tokens are varargs and may be omitted.
	 */
	Uni<PackingStaffTimesheet> createTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station,
	                                           PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> createdBy,
	                                           ISystems<?, ?> system, UUID... identityToken);

	Uni<PackingStaffTimesheet> updateTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff, Station<?> station,
	                                           PackingSession<?> packingSession, PackingStaffTimesheet timesheet, IInvolvedParty<?, ?> createdBy,
	                                           ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Removal takes only the farm, session and time sheet, unlike create and update.
	 */
	Uni<PackingStaffTimesheet> removeTimesheet(Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession, PackingStaffTimesheet timesheet);

	Uni<PackingStaffTimesheet> isLoggedIn(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime atTime);

	Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session, PackingSession<?> packingSession, Station<?> station, OffsetDateTime atTime);

	Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber);

	/**
	 * The trailing boolean is what separates this overload from the one above. Without it, both
	 * would take a session, a UUID and an Integer, and the two could not coexist.
	 */
	Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, boolean station);

	/**
	 * The widest lookup: staff number, station number and a point in time together.
	 */
	Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber, OffsetDateTime atTime);

	Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionId, UUID timeSheetId);

	/**
	 * Differs from the overload above only by the extra staff number before the time sheet id.
	 */
	Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, UUID timeSheetId);

	Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime fromTime);

	Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime afterTime);
}
