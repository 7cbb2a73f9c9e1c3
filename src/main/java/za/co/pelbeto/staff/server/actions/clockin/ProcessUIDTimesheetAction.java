/*
 * Turns a grader's UID acknowledge into clock-in and clock-out timesheet changes, then publishes a
 * handoff message. performReactive passes the server message to perform, which resolves the
 * enterprise, the GraderSystem system and its token, then the farm and packing session, before
 * handleUIDTimesheets does the work. Up to five RF hex and time pairs are read from the payload,
 * and each non-blank hex becomes one entry. Entries run one after another on a single Uni chain,
 * and a failure in one entry is logged and swallowed so later entries still run. Every action
 * taken goes into a shared list that is attached to the final "UIDTimesheetProcessed" publication;
 * if no hex is present, a handoff without that list is published instead.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Handles UID entries received from grader hardware.
 *
 * For each UID entry on the message:
 * - If the staff member is not logged in: create a clock-in on the UID station
 * - If the staff member is logged in on another station: clock out there and clock in on the UID station
 * - If the staff member is logged in on the UID station: clock out
 *
 * When all entries are processed a "UIDTimesheetProcessed" handoff is published.
 */
@StaffActionable(StaffAction.UIDReceived)
@Log4j2
public class ProcessUIDTimesheetAction extends DefaultStaffAction<ProcessUIDTimesheetAction>
{
	/**
	 * Publishes one handoff per handled message: after all entries finish, or at once when the
	 * payload has no hex.
	 */
	@Inject
	@Named("UID.TimesheetProcessed")
	private VertxEventPublisher<UWEServerMessage> uidTimesheetProcessedPublisher;

	@Override
	public Uni<Void> performReactive(Mutiny.Session session)
	{
		UWEServerMessage message = ensureServerMessage(null);
		// Anything thrown while the chain is being built becomes a failed Uni, so callers only
		// ever see a failure item and never an exception.
		try
		{
			return perform(session, message);
		}
		catch (Exception e)
		{
			return Uni.createFrom().failure(e);
		}
	}

	public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception
	{
		// The lookups are nested so the enterprise is in scope for both the system and the token
		// call; the token flows on as the identityToken varargs.
		return enterpriseService
				.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(token -> process(session, message, system, token))));
	}

	private Uni<Void> process(Mutiny.Session session,
	                          UWEServerMessage message,
	                          ISystems<?, ?> system,
	                          UUID... identityToken)
	{
		// The farm and the packing session are fetched in turn; if either fails, the whole Uni
		// fails before any entry is touched.
		return farmService.getFarm(session, message.getFarmId(), system, identityToken)
				.chain(farm -> packingSessionService.getSession(session, message.getPackingSessionId())
						.chain(packingSession -> handleUIDTimesheets(session, message, farm, packingSession, system, identityToken)));
	}

	private Uni<Void> handleUIDTimesheets(Mutiny.Session session,
	                                      UWEServerMessage message,
	                                      Farm<?> farm,
	                                      PackingSession<?> packingSession,
	                                      ISystems<?, ?> system,
	                                      UUID... identityToken)
	{
		// Extract the acknowledge payload from the message
		UIDSecondMessageAcknowledge acknowledge = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
				.convertValue(message.getData().get("message"), UIDSecondMessageAcknowledge.class);
		// Jackson's convertValue returns null for a null input, so a missing "message" data entry
		// ends here as a failed Uni.
		if (acknowledge == null)
		{
			return Uni.createFrom().failure(new IllegalArgumentException("UID acknowledge payload is missing"));
		}
		// For example, grader 1 becomes station 0; every station lookup, new timesheet and acted
		// record uses this 0-based value.
		int stationNumber = acknowledge.getGraderNumber() - 1; // 1-based -> 0-based
		List<Map<String, Object>> entries = new ArrayList<>();
		{
			// The hex and time arrays are indexed together, so the time at position u belongs to
			// the hex at position u.
			String[] hexes = new String[]{acknowledge.getRfHex1(), acknowledge.getRfHex2(), acknowledge.getRfHex3(),
					acknowledge.getRfHex4(), acknowledge.getRfHex5()};
			String[] times = new String[]{acknowledge.getTimeString1(), acknowledge.getTimeString2(), acknowledge.getTimeString3(),
					acknowledge.getTimeString4(), acknowledge.getTimeString5()};
			for (int u = 0; u < hexes.length; u++)
			{
				String hex = hexes[u];
				// A skipped slot keeps its numbering: if only rfHex3 is set, there is one entry
				// and its uidIndex is 2.
				if (hex == null || hex.isBlank()) continue;
				java.util.Map<String, Object> e = new java.util.HashMap<>();
				e.put("hex", hex);
				LocalDateTime atTime = null;
				try
				{
					// Text that is missing or is not ISO local date-time leaves atTime null, and
					// null later means "now".
					if (times[u] != null) atTime = LocalDateTime.parse(times[u]);
				}
				catch (Throwable ignored)
				{
				}
				e.put("atTime", atTime);
				e.put("uidIndex", u);
				entries.add(e);
			}
		}

		// With no usable hex, the handoff carries neither stationNumber nor acted.
		if (entries.isEmpty())
		{
			log.warn("UID message contained no explicit rfHexN fields — forwarding to session composition as-is");
			// forward message to session composition by publishing the UIDTimesheetProcessed handoff
			UWEServerMessage handoff = new UWEServerMessage();
			UweServerMessagePropagation.populate(message, handoff, PropagationPolicy.SET_IF_ABSENT);
			handoff.getData().put("handoffType", "UIDTimesheetProcessed");
			uidTimesheetProcessedPublisher.publish(handoff);
			return Uni.createFrom().voidItem();
		}

		// Sequential processing: handle each UID entry one-by-one on the reactive session
		Uni<Void> chain = Uni.createFrom().voidItem();
		// This one list is filled by the callbacks of every entry and is published as-is once the
		// chain completes.
		final List<Map<String, Object>> acted = java.util.Collections.synchronizedList(new ArrayList<>());

		for (Map<String, Object> e : entries)
		{
			// Each entry is chained onto the previous Uni, so an entry's lookups start only after
			// the previous entry has finished or recovered; the loop only builds the pipeline.
			chain = chain.chain(() ->
			{
				String hex = (String) e.get("hex");
				LocalDateTime atTime = (LocalDateTime) e.get("atTime");
				Integer uidIndex = (Integer) e.get("uidIndex");
				// The failure handlers on this chain log the error and recover with an empty item,
				// so an unknown hex or a failed update skips only this entry and adds no acted
				// record.
				return staffService.getStaffByHex(session, hex)
						.chain(staff -> {
							// A parsed local time is read in the JVM default zone; without a time,
							// the current instant is used.
							java.time.OffsetDateTime at = atTime == null ? java.time.OffsetDateTime.now() : atTime.atZone(java.time.ZoneId.systemDefault()).toOffsetDateTime();
							return timesheetService
									.isLoggedIn(session, packingSession.getId(), staff.getStaffId(), at)
									.chain((PackingStaffTimesheet existing) -> {
										// isLoggedIn yields the open timesheet, or null when there
										// is none; null leads to a clock-in.
										boolean isLogged = existing != null;

										if (isLogged)
										{
											return Uni.createFrom().item(existing).chain(ts -> {
												Integer active = ts.getStationNumber();
												// A null station number becomes -1, which fails the
												// first test, so such a timesheet is closed as if it
												// were on the UID station.
												int activeInt = active == null ? -1 : active;
												if (activeInt >= 0 && activeInt != stationNumber)
												{
													// priorStation may be null; priorIdx then stays -1.
													Station<?> priorStation = packingSession.getStation(activeInt);
													Integer[] priorSlots = (priorStation == null) ? null : priorStation.getStaffLoggedIn(packingSession.getId());
													int priorIdx = -1;
													if (priorSlots != null)
													{
														// Only the first five slots are searched, and ids of
														// zero or less are not treated as staff.
														for (int i = 0; i < Math.min(5, priorSlots.length); i++)
														{
															Integer sid = priorSlots[i];
															if (sid != null && sid > 0 && sid.equals(staff.getStaffId()))
															{
																priorIdx = i;
																break;
															}
														}
													}
													final int priorIdxFinal = priorIdx;
													// The old timesheet is closed and saved before the
													// new one is created on the UID station.
													ts.setEndDateTime(at);
													return timesheetService.updateTimesheet(session, farm, staff, priorStation, packingSession, ts, null, system, identityToken)
															.invoke(t -> {
																// For example, moving from station 2 to station 0
																// records CLOCK_OUT_OTHER with stationNumber 2, then
																// CLOCK_IN_SOURCE with 0.
																java.util.Map<String, Object> a = makeActed(staff, uidIndex, activeInt, "CLOCK_OUT_OTHER");
																a.put("slotIndex", priorIdxFinal);
																acted.add(a);
															})
															.replaceWithVoid()
															.chain(() -> {
																Station<?> station = packingSession.getStation(stationNumber);
																PackingStaffTimesheet newTs = new PackingStaffTimesheet();
																newTs.setStationNumber(stationNumber);
																newTs.setStartDateTime(at);
																return timesheetService.createTimesheet(session, farm, staff, station, packingSession, newTs, null, system, identityToken)
																		.invoke(t -> acted.add(makeActed(staff, uidIndex, stationNumber, "CLOCK_IN_SOURCE")))
																		.replaceWithVoid();
															});
												}
												else
												{
													// Logged in on the UID station itself: this scan is
													// a clock-out, and slotIndex is -1 if the station
													// mapping does not hold the staff member.
													Station<?> station = packingSession.getStation(stationNumber);
													Integer[] curSlots = (station == null) ? null : station.getStaffLoggedIn(packingSession.getId());
													int curIdx = -1;
													if (curSlots != null)
													{
														for (int i = 0; i < Math.min(5, curSlots.length); i++)
														{
															Integer sid = curSlots[i];
															if (sid != null && sid > 0 && sid.equals(staff.getStaffId()))
															{
																curIdx = i;
																break;
															}
														}
													}
													final int curIdxFinal = curIdx;
													ts.setEndDateTime(at);
													return timesheetService.updateTimesheet(session, farm, staff, station, packingSession, ts, null, system, identityToken)
															.invoke(t -> {
																java.util.Map<String, Object> a = makeActed(staff, uidIndex, stationNumber, "CLOCK_OUT_SOURCE");
																a.put("slotIndex", curIdxFinal);
																acted.add(a);
															})
															.replaceWithVoid();
												}
											});
										}
										else
										{
											// Not logged in: a new timesheet opens at the UID
											// station and starts at the scan time.
											Station<?> station = packingSession.getStation(stationNumber);
											PackingStaffTimesheet newTs = new PackingStaffTimesheet();
											newTs.setStationNumber(stationNumber);
											newTs.setStartDateTime(at);
											return timesheetService.createTimesheet(session, farm, staff, station, packingSession, newTs, null, system, identityToken)
													.invoke(t -> acted.add(makeActed(staff, uidIndex, stationNumber, "CLOCK_IN_SOURCE")))
													.replaceWithVoid();
										}
									});
						})
						.onFailure().invoke(err -> log.error("❌ Failed to process UID entry hex={} at station {}", hex, stationNumber, err))
						.onFailure().recoverWithUni(err -> Uni.createFrom().voidItem());
			});
		}

		// On final completion publish consolidated handoff so session-level composition can act
		return chain.invoke(() -> {
			// Runs once every entry has finished or recovered; the records in acted follow the
			// entry order, and stationNumber is the 0-based value.
			UWEServerMessage out = new UWEServerMessage();
			UweServerMessagePropagation.populate(message, out, PropagationPolicy.SET_IF_ABSENT);
			out.getData().put("handoffType", "UIDTimesheetProcessed");
			out.getData().put("stationNumber", stationNumber);
			out.getData().put("acted", acted);
			uidTimesheetProcessedPublisher.publish(out);
		}).replaceWithVoid();
	}

	/**
	 * The hex stored here comes from the staff record, and stationNumber may be the prior station
	 * rather than the UID station.
	 */
	private java.util.Map<String, Object> makeActed(za.co.pelbeto.client.staff.PackingStaff staff, Integer uidIndex, int stationNumber, String action)
	{
		java.util.Map<String, Object> m = new java.util.HashMap<>();
		m.put("staffId", staff.getStaffId());
		m.put("hex", staff.getRFIDHex());
		m.put("uidIndex", uidIndex);
		m.put("stationNumber", stationNumber);
		m.put("action", action);
		return m;
	}

}
