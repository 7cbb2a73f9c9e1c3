/*
 * Closes a staff member's open timesheet and removes them from that station's slot mapping for the
 * packing session. perform reads staffNumber and endTime from the message data and resolves the
 * enterprise, the GraderSystem system and its token. processClockOut then loads the farm and
 * session, finds the open timesheet, sets its end time and hands the save to
 * UpdateTimeSheetAction. After the save succeeds, the slot to clear is chosen from the message's
 * staffPosition, then an originalStationStates snapshot, then the live mapping. The slot is
 * cleared only if it still holds this staff member, the remaining staff are packed to the lowest
 * positions, and the result is mirrored into the IUWESystem cache; mapping errors are only logged.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Clocks a staff member out and clears their slot from the station's session mapping.
 */
@StaffActionable(StaffAction.RequestClockOut)
@Log4j2
public class RequestClockOutAction extends DefaultStaffAction<RequestClockOutAction>
{
	@Override
	public Uni<Void> performReactive(Mutiny.Session session)
	{
		UWEServerMessage serverMessage = ensureServerMessage(null);
		// Exceptions thrown while reading the message or building the chain become a failed Uni.
		try
		{
			return perform(session, serverMessage);
		}
		catch (Exception e)
		{
			return Uni.createFrom().failure(e);
		}
	}

	public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception
	{
		log.info("🔄 Processing request clock out action");

		// A missing staffNumber or endTime, a non-numeric staff number, or endTime that is not ISO
		// offset date-time text throws here, before any Uni is created.
		Integer staffNumber = Integer.valueOf(message.getData().get("staffNumber").toString());
		OffsetDateTime atTime = OffsetDateTime.parse(message.getData().get("endTime").toString());

		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(identityToken -> processClockOut(session, message, staffNumber, atTime, system, identityToken))
						)
				);
	}

	private Uni<Void> processClockOut(Mutiny.Session session,
									  UWEServerMessage message,
									  Integer staffNumber,
									  OffsetDateTime atTime,
									  ISystems<?, ?> system,
									  UUID... identityToken)
	{
		return farmService.getFarm(session, message.getFarmId(), system, identityToken)
				.chain(farm -> {
					farm.getPackingShed(message.getPackshedId());
					return packingSessionService.getSession(session, message.getPackingSessionId())
							.chain(packingSession -> timesheetService.isLoggedIn(session, packingSession.getId(), staffNumber, atTime)
									.chain(packingStaffTimesheet -> {
										// The instant stays the same and only the offset is moved
										// to the JVM default zone.
										packingStaffTimesheet.setEndDateTime(atTime.atZoneSameInstant(java.time.ZoneId.systemDefault()).toOffsetDateTime());
										// The start time and timesheet id go into the same message
										// that is then handed to UpdateTimeSheetAction.
										message.getData().put("startTime", packingStaffTimesheet.getStartDateTime());
										message.getData().put("timeSheetId", packingStaffTimesheet.getId());

										// A fresh instance from the injector; its server message
										// and staff number are set before perform is called.
										var updateTimeSheetAction = IGuiceContext.get(UpdateTimeSheetAction.class);
										updateTimeSheetAction.setServerMessage(message);
										updateTimeSheetAction.setStaffMemberNumber(staffNumber);
										try
										{
											return updateTimeSheetAction.perform(session, message)
													.chain(() -> {
														// Clear the slot the staff member occupied on the station and compact the mapping
														try
														{
															// This whole block sits inside a try, so a mapping
															// failure is logged and the clock-out still
															// completes.
															var station = packingSession.getStation(packingStaffTimesheet.getStationNumber());

															// Determine which slot to clear
															java.util.UUID sessionId = packingSession.getId();
															Integer stationNumber = packingStaffTimesheet.getStationNumber();
															int clearedPos = -1;
															// 0) If the message provides the exact hardware position, use it (authoritative)
															try
															{
																Object sp = message.getData() != null ? message.getData().get("staffPosition") : null;
																if (sp != null)
																{
																	// Only positions 0 to 4 are accepted; a value that
																	// is not a number is ignored and the next source is
																	// tried.
																	int cand = Integer.parseInt(sp.toString());
																	if (cand >= 0 && cand <= 4) clearedPos = cand;
																}
															}
															catch (Throwable ignored)
															{
															}
															// 1) Try to read original hardware snapshot if available
															if (clearedPos == -1)
															{
																try
																{
																	Object ossObj = message.getData() != null ? message.getData().get("originalStationStates") : null;
																	if (ossObj instanceof java.util.Map<?, ?> ossMap)
																	{
																		Object state = ossMap.get(stationNumber);
																		if (state == null) state = ossMap.get(stationNumber.intValue());
																		Integer[] orig = null;
																		// The snapshot may be an Integer array or a List; a
																		// List is padded to at least five, with -1 for
																		// non-numbers, so [7, "x"] becomes [7, -1, -1, -1,
																		// -1].
																		if (state instanceof Integer[])
																		{
																			orig = (Integer[]) state;
																		}
																		else if (state instanceof java.util.List<?> list)
																		{
																			orig = new Integer[Math.max(5, list.size())];
																			for (int i = 0; i < orig.length; i++)
																			{
																				Object v = i < list.size() ? list.get(i) : null;
																				orig[i] = (v instanceof Number) ? ((Number) v).intValue() : -1;
																			}
																		}
																		if (orig != null)
																		{
																			// If we have an original snapshot, prefer its position for this staff
																			for (int i = 0; i < Math.min(5, orig.length); i++)
																			{
																				Integer v = orig[i];
																				if (v != null && v.intValue() == staffNumber.intValue())
																				{
																					clearedPos = i;
																					break;
																				}
																			}
																		}
																	}
																}
																catch (Throwable ignored)
																{
																}
															}
															// 2) Fallback: scan the current session mapping for this staff member
															Integer[] slots = station.getStaffLoggedIn(sessionId);
															// The live scan treats positions past the array's
															// end as empty.
															if (clearedPos == -1)
															{
																if (slots != null)
																{
																	for (int i = 0; i < Math.max(5, slots.length); i++)
																	{
																		Integer v = i < slots.length ? slots[i] : null;
																		if (v != null && v.intValue() == staffNumber.intValue())
																		{
																			clearedPos = i;
																			break;
																		}
																	}
																}
															}
															if (clearedPos >= 0)
															{
																// Only clear the exact slot if the current mapping still holds this staff there.
																try
																{
																	Integer[] current = station.getStaffLoggedIn(sessionId);
																	// The slot is cleared only if it still holds this
																	// staff member, so a repeated clock-out or a slot
																	// already taken by someone else is left unchanged.
																	boolean needsClear = current != null && clearedPos < current.length && current[clearedPos] != null && current[clearedPos].intValue() == staffNumber.intValue();
																	if (needsClear)
																	{
																		// -1 marks the slot as empty.
																		station.putStaffMemberIntoSlot(sessionId, -1, clearedPos);
																	}
																}
																catch (Throwable t)
																{
																	log.warn("⚠️ Could not clear station slot on clock out: {}", t.toString());
																}

																// Repack the station mapping so remaining staff are compacted to the lowest positions
																try
																{
																	// Compaction keeps the first five positive ids in
																	// order, for example [-1, 12, -1, 5, -1] becomes
																	// [12, 5, -1, -1, -1].
																	Integer[] current = station.getStaffLoggedIn(sessionId);
																	Integer[] compacted = new Integer[5];
																	java.util.Arrays.fill(compacted, -1);
																	int write = 0;
																	if (current != null)
																	{
																		for (int i = 0; i < Math.min(5, current.length); i++)
																		{
																			Integer v = current[i];
																			if (v != null && v > 0 && write < 5)
																			{
																				compacted[write++] = v;
																			}
																		}
																	}
																	station.setStaffLoggedIn(sessionId, compacted);
																}
																catch (Throwable t)
																{
																	log.warn("⚠️ Could not compact left the station session mapping: {}", t.toString());
																}

																// Reflect clear into local station cache mapping for this station number
																try
																{
																	// If IUWESystem cannot be obtained, the cache mirror
																	// is skipped and only the log line is written.
																	za.co.pelbeto.config.IUWESystem sys = null;
																	try
																	{
																		sys = IGuiceContext.get(za.co.pelbeto.config.IUWESystem.class);
																	}
																	catch (Throwable ignored3)
																	{
																	}
																	if (sys != null)
																	{
																		Integer[] mirror = station.getStaffLoggedIn(sessionId);
																		if (mirror == null) mirror = new Integer[]{-1, -1, -1, -1, -1};
																		// Arrays.copyOf pads an Integer array with nulls,
																		// not -1, so a short mapping reaches the cache with
																		// null tail slots.
																		if (mirror.length < 5) mirror = java.util.Arrays.copyOf(mirror, 5);
																		sys.setStationUUIDS(stationNumber, mirror);
																	}
																	log.info("🧹 Cleared staff {} from station {} position {} in session mapping (idempotent)", staffNumber, stationNumber, clearedPos);
																}
																catch (Throwable t)
																{
																	log.warn("⚠️ Could not mirror slot clear to IUWESystem cache: {}", t.toString());
																}
															}
															else
															{
																// Reached when no source gave a position for this
																// staff member.
																log.debug("ℹ️ ClockOut mapping update skipped: staff {} already cleared or not present at station {}", staffNumber, stationNumber);
															}
														}
														catch (Throwable t)
														{
															log.warn("⚠️ Could not update station slot mapping on clock out: {}", t.toString());
														}

														// Always completes empty, so slot-mapping problems
														// never fail the clock-out itself.
														return Uni.createFrom().<Void>voidItem();
													})
													.invoke(() -> log.debug("✅ Updated timesheet end time for staff: {}", staffNumber));
										}
										catch (Exception e)
										{
											// Catches exceptions that
											// UpdateTimeSheetAction.perform throws synchronously
											// and turns them into a failed Uni.
											log.error("❌ Error updating timesheet: {}", e.getMessage(), e);
											return Uni.createFrom().failure(e);
										}
									})
							);
				});
	}
}
