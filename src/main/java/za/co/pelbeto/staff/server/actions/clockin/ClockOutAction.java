package za.co.pelbeto.staff.server.actions.clockin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.LogUtils;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Invoked when:
 *
 * <ul>
 *   <li>A member of staff is clocking out of a station</li>
 * </ul>
 *
 * <p>Flow:</p>
 * <ol>
 *   <li>Read <code>staffNumber</code> and <code>stationNumber</code> from the message</li>
 *   <li>Fetch the station's staff slots (or the client's <code>originalStationStates</code> snapshot)</li>
 *   <li>Resolve staff via <code>staffService.getStaff</code></li>
 *   <li>Clear the staff member's slot and compact the remaining staff</li>
 *   <li>Build the Log In Out message</li>
 *   <li>Publish the message</li>
 * </ol>
 *
 * @see StaffActionable
 * @see StaffAction
 */
@StaffActionable (StaffAction.ClockOut)
@Log4j2
public class ClockOutAction
		extends DefaultStaffAction<ClockOutAction>
{
	/**
	 * The publisher to publish the results to
	 */
	@Inject
	@Named ("AddPriorityMessage")
	private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;

	// Excluded from JSON so the logger is not serialized with the action.
	@JsonIgnore
	private org.apache.logging.log4j.core.Logger uidLog;

	/**
	 * Initializes the UID event logger on injection.
	 */
	@Inject
	void setup()
	{
		// All LogInOut tracing in this class goes to this dedicated "UID" rolling log.
		uidLog = LogUtils.getSpecificRollingLogger("UID", "uid",
				"[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n", true);
	}


	/**
	 * Perform the clock out action.
	 *
	 * @param session the Mutiny Session
	 * @param message the inbound UWE server message
	 * @return a Uni that completes when the clock out action is done
	 * @see StaffAction#ClockOut
	 */
	public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception
	{
		log.trace("🔄 Processing clock out action");

		// Get the necessary systems
		return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
				.chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
						.chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
								.chain(identityToken -> processClockOut(session, message, system, identityToken))));
	}

	/**
	 * Processes a clock out action.
	 *
	 * @param session the Mutiny Session
	 * @param message the inbound UWE server message
	 * @param system the graders system
	 * @param identityToken the identity token
	 * @return a Uni that completes when the clock out is processed
	 */
	private Uni<Void> processClockOut(Mutiny.Session session, UWEServerMessage message,
	                                   ISystems<?, ?> system, UUID... identityToken)
	{
		// Get farm and packing shed
		return farmService.getFarm(session, message.getFarmId(), system, identityToken)
				.chain(farm -> {
					var packingShed = farm.getPackingShed(message.getPackshedId());

					// Get the staff and station numbers
					Integer staffId = Integer.valueOf(message.getData().get("staffNumber")
							.toString());
					Integer stationNumber = Integer.parseInt(message.getData().get("stationNumber")
							.toString());

					// This catch only sees synchronous throws while building the chain. Failures
					// inside getLogOutLio arrive as a failed Uni instead.
					try
					{
						// Build the log out message
						return getLogOutLio(session, message, stationNumber, staffId, true, true, system, identityToken)
								.chain(lio -> {
									// The server lookup is keyed by stationNumber + 1, the same
									// value sent as the grader number. For example, station 0 uses
									// key 1.
									var server = packingShed.getServer(packingShed.getGradersServerLocation()
											.get(stationNumber + 1));
									// comPort and txMessage are added to the inbound message
									// itself, which is what gets published.
									message.getData().put("comPort", server.getConnection()
											.getComPort());
									message.getData().put("txMessage", lio);

									// Publish the message
									addPriorityMessagePublisher.publish(message);
									// Publishing does not wait on delivery; the Uni completes as
									// soon as publish returns.
									return Uni.createFrom().voidItem();
								});
					}
					catch (Exception e)
					{
						log.error("❌ Error processing clock out: {}", e.getMessage(), e);
						return Uni.createFrom()
								.failure(e);
					}
				});
	}

	/**
	 * Generates a Log In Out message for a staff member clocking out.
	 *
	 * @param session the Mutiny Session
	 * @param message the inbound UWE server message
	 * @param stationNumber the station number
	 * @param staffNumber the staff number clocking out
	 * @param includeStation whether to include the station
	 * @param maskStation whether to mask the station
	 * @param system the graders system
	 * @param identityToken the identity token
	 * @return a Uni emitting the LogInOutGraderMessage
	 */
	public Uni<LogInOutGraderMessage> getLogOutLio(org.hibernate.reactive.mutiny.Mutiny.Session session, UWEServerMessage message,
			int stationNumber, Integer staffNumber, boolean includeStation, boolean maskStation,
			ISystems<?, ?> system, UUID... identityToken)
	{
		uidLog.info("🔄 Generating LogInOut message for staff {} at station {}", staffNumber, stationNumber);

		// Get farm and packing shed
		return farmService.getFarm(session, message.getFarmId(), system, identityToken)
				.chain(farm -> {
					var packingShed = farm.getPackingShed(message.getPackshedId());

					// Get the packing session and station
					return packingSessionService.getSession(session, message.getPackingSessionId())
							.chain(packingSession -> {

								var station = packingSession.getStation(stationNumber);
								Integer[] initialStaffLoggedIn = station.getStaffLoggedIn(packingSession.getId());
								if (initialStaffLoggedIn == null) {
									// With no recorded staff the station is treated as five empty
									// slots; -1 marks an empty slot throughout.
									initialStaffLoggedIn = new Integer[] { -1, -1, -1, -1, -1 };
								}

								// Baseline: if the client supplied an originalStationStates snapshot for this station,
								// use it instead of the live station slots.
								try {
									Object ossObj = (message.getData() != null) ? message.getData().get("originalStationStates") : null;
									if (ossObj instanceof java.util.Map<?, ?> oss) {
										// A key is only found when it is an Integer; both lookups
										// box to the same Integer. A snapshot keyed by strings
										// finds nothing, and the live slots stay as the baseline.
										Object state = oss.get(stationNumber);
										if (state == null) {
											state = oss.get(Integer.valueOf(stationNumber));
										}
										if (state instanceof Integer[] arr) {
											// copyOf pads to at least five entries with null. For
											// example [4, 9, 2] becomes [4, 9, 2, null, null];
											// nulls count as empty later.
											initialStaffLoggedIn = java.util.Arrays.copyOf(arr, Math.max(5, arr.length));
										} else if (state instanceof java.util.List<?>) {
											java.util.List<?> l = (java.util.List<?>) state;
											// A list is padded to at least five entries, and
											// anything that is not a Number becomes -1. For
											// example [4, "x", 2] becomes [4, -1, 2, -1, -1].
											Integer[] arr = new Integer[Math.max(5, l.size())];
											for (int i = 0; i < arr.length; i++) {
												Object v = i < l.size() ? l.get(i) : null;
												arr[i] = (v instanceof Number) ? ((Number) v).intValue() : -1;
											}
											initialStaffLoggedIn = arr;
										}
									}
								} catch (Throwable t) {
									uidLog.warn("⚠️ Could not read originalStationStates snapshot: {}", t.toString());
								}
								// initialStaffLoggedIn is reassigned above, so the lambdas below
								// cannot capture it. This effectively final alias holds the
								// pre-clock-out layout and must not be mutated.
								Integer[] baselineSnapshot = initialStaffLoggedIn;

								java.util.Arrays.asList(baselineSnapshot);

								// Resolve the staff service from the injector
								IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

								return staffService.getStaff(session, staffNumber)
										.chain(staff -> {
											// An unknown staff number fails the chain before
											// anything on the station is changed.
											if (staff == null) {
												uidLog.error("❌ Staff not found for number: {}", staffNumber);
												return Uni.createFrom().failure(new IllegalStateException("Cannot find staff. Number: " + staffNumber));
											}

											// Create the Log In Out message
											int serverNumber = packingShed.getGradersServerLocation().get(stationNumber + 1);
											var server = packingShed.getServer(serverNumber);

											var properties = server.getProperties();
											var lio = new LogInOutGraderMessage(
													properties.getGeneralMessageDelay(),
													properties.getGeneralMessageRetry(),
													properties.getGeneralMessageTimeout(),
													properties.getGeneralMessageRetry(),
													server.getConnection()
															.getComPort(),
													serverNumber);

											// Both the grader number and the server key derive
											// from stationNumber + 1.
											lio.setSendOrder(1);
											lio.setGraderNumber(stationNumber + 1);
											lio.setComPort(server.getConnection().getComPort());

											// Use the UID position from the message, if supplied
											Integer msgUidPosition = null;
											try {
												Object up = message.getData().get("uidPosition");
												// An unparsable uidPosition is ignored, and the
												// message keeps its own default.
												if (up != null) msgUidPosition = Integer.parseInt(up.toString());
											} catch (Exception ignored) {}
											if (msgUidPosition != null) {
												lio.setUidPosition(msgUidPosition);
											}

											// Work on a local copy of the staff array
											var workingStaffLoggedIn = baselineSnapshot.clone();

											// Determine effective staff position: prefer explicit hint; else client baseline snapshot; else current working array
											int effectiveStaffPosition = -1;
											// Position priority: a staffPosition hint in 0 to 4
											// wins, then a match in the first five baseline slots,
											// then any index in the working copy. A non-numeric or
											// out-of-range hint is ignored.
											try {
												Object sp = (message.getData() != null) ? message.getData().get("staffPosition") : null;
												if (sp != null) {
													int cand = Integer.parseInt(sp.toString());
													if (cand >= 0 && cand <= 4) {
														effectiveStaffPosition = cand;
													}
												}
											} catch (Exception ignored) {}
											if (effectiveStaffPosition == -1) {
												for (int i = 0; i < Math.min(5, baselineSnapshot.length); i++) {
													Integer v = baselineSnapshot[i];
													// Ids are compared with intValue because == on two
													// Integer objects compares references. The match
													// uses staff.getStaffId, not the staffNumber used
													// for the lookup.
													if (v != null && v.intValue() == staff.getStaffId().intValue()) { effectiveStaffPosition = i; break; }
												}
											}
											if (effectiveStaffPosition == -1) {
												// indexOf scans the whole array, so a baseline
												// longer than five can yield an index above 4. That
												// index gets its working slot cleared but fails the
												// 0 to 4 check below.
												int idx = java.util.Arrays.asList(workingStaffLoggedIn).indexOf(staff.getStaffId());
												if (idx != -1) effectiveStaffPosition = idx;
											}

											// Clear the slot on the live station as well
											if (effectiveStaffPosition != -1) {
												// A failure clearing the live station slot is
												// swallowed. The local working copy is still
												// cleared, so the published list omits the member
												// either way.
												try { station.putStaffMemberIntoSlot(packingSession.getId(), -1, effectiveStaffPosition); } catch (Throwable ignore) {}
												workingStaffLoggedIn[effectiveStaffPosition] = -1;
											} else {
												try {
													uidLog.info("🛈 ClockOut no-op — staff not found in station slots | staffId={} station={} baseline={} msgUidPos={} staffPosMsg={}",
															staff.getStaffId(), stationNumber,
															java.util.Arrays.toString(baselineSnapshot),
															lio.getUidPosition(),
															(message.getData() != null ? message.getData().get("staffPosition") : null));
												} catch (Throwable t) { log.debug("ClockOut no-op logging failed: {}", t.toString()); }
											}

											// Compact working array so remaining staff fill left-to-right
											Integer[] compacted = new Integer[5];
											// Compaction treats null, -1, 0 and any negative id as
											// an empty slot and shifts the rest left. For example
											// [12, -1, 7, 0, 9] becomes [12, 7, 9, -1, -1]. Only
											// the first five entries are read.
											java.util.Arrays.fill(compacted, -1);
											int write = 0;
											for (int i = 0; i < Math.min(5, workingStaffLoggedIn.length); i++) {
												Integer v = workingStaffLoggedIn[i];
												if (v != null && v > 0 && write < 5) {
													compacted[write++] = v;
												}
											}
											Integer[] finalStaffLoggedIn = compacted;

											try {
												// Set the slot position (0-4) to indicate which slot is being logged out
												Integer outIndexObj = (effectiveStaffPosition != -1) ? effectiveStaffPosition : null;
												// The departing member is written with the boolean
												// first, while the other slots use a different
												// setPersonN overload with the boolean last.
												if (outIndexObj != null && outIndexObj >= 0 && outIndexObj <= 4) {
													int outIndex = outIndexObj;
													lio.setSlotPosition(outIndex);
													switch (outIndex) {
														case 0 -> lio.setPerson1(false, staff.getShortName(), staff.getRFIDHex());
														case 1 -> lio.setPerson2(false, staff.getShortName(), staff.getRFIDHex());
														case 2 -> lio.setPerson3(false, staff.getShortName(), staff.getRFIDHex());
														case 3 -> lio.setPerson4(false, staff.getShortName(), staff.getRFIDHex());
														case 4 -> lio.setPerson5(false, staff.getShortName(), staff.getRFIDHex());
														default -> {}
													}
												} else {
													// If we could not find effective position, try the staffPosition hint as a last resort
													int hintedPos = -1;
													try {
														Object sp = (message.getData() != null) ? message.getData().get("staffPosition") : null;
														if (sp != null) {
															int cand = Integer.parseInt(sp.toString());
															if (cand >= 0 && cand <= 4) hintedPos = cand;
														}
													} catch (Throwable ignore) {}
													if (hintedPos >= 0) {
														lio.setSlotPosition(hintedPos);
														switch (hintedPos) { case 0 -> lio.setPerson1(false, staff.getShortName(), staff.getRFIDHex()); case 1 -> lio.setPerson2(false, staff.getShortName(), staff.getRFIDHex()); case 2 -> lio.setPerson3(false, staff.getShortName(), staff.getRFIDHex()); case 3 -> lio.setPerson4(false, staff.getShortName(), staff.getRFIDHex()); case 4 -> lio.setPerson5(false, staff.getShortName(), staff.getRFIDHex()); default -> {} }
													} else {
														try {
															uidLog.info("🛈 ClockOut no-op — no slot position determined | staffId={} station={} uidPosition={} effectivePos={} (no staffPosition hint)",
																	staff.getStaffId(), stationNumber, lio.getUidPosition(), effectiveStaffPosition);
														} catch (Throwable t) { log.debug("ClockOut no-op (no slot) logging failed: {}", t.toString()); }
													}
												}

												// Ensure a StateMask exists
												if (lio.getStateMask() == null || lio.getStateMask().length < 5) {
													// A mask that is missing or shorter than five is
													// replaced with five zeros.
													lio.setStateMask(new Integer[]{0,0,0,0,0});
												}
												int outIdxFinal = (effectiveStaffPosition != -1) ? effectiveStaffPosition : (lio.getSlotPosition()==null?-1:lio.getSlotPosition());

												// Fill other person slots from the baseline snapshot (pre-clock-out states)
												Uni<Void> fillOthers = Uni.createFrom().voidItem();
												// Other person slots come from the uncompacted
												// baseline, so the message keeps the pre-clock-out
												// positions while "uuids" carries the compacted
												// list. The departing slot is skipped, and
												// outIdxFinal of -1 skips none.
												for (int i = 0; i < Math.min(5, baselineSnapshot.length); i++) {
													final int pos = i;
													if (pos == outIdxFinal) continue;
													Integer otherStaffNum = baselineSnapshot[pos];
													if (otherStaffNum != null && otherStaffNum > 0) {
														// The lookups are chained one after another, never
														// run in parallel, because a Hibernate Reactive
														// session must not run concurrent operations.
														fillOthers = fillOthers.chain(() -> staffService.getStaff(session, otherStaffNum)
																.invoke(other -> {
																	if (other != null) {
																		switch (pos) {
																			case 0 -> lio.setPerson1(other.getShortName(), other.getRFIDHex(), true);
																			case 1 -> lio.setPerson2(other.getShortName(), other.getRFIDHex(), true);
																			case 2 -> lio.setPerson3(other.getShortName(), other.getRFIDHex(), true);
																			case 3 -> lio.setPerson4(other.getShortName(), other.getRFIDHex(), true);
																			case 4 -> lio.setPerson5(other.getShortName(), other.getRFIDHex(), true);
																			default -> {}
																		}
																	}
																}).replaceWithVoid());
													}
												}

												// Clear payload after assembling
												lio.setPayload(null);

												// Store updated staff logged in list in message
												message.getData()
												       .put("uuids", writeValueAsString(Arrays.asList(finalStaffLoggedIn)));

												uidLog.trace("ℹ️ Station Table Update - {} - {}", station.getStationNumber(), finalStaffLoggedIn);

												// The station tables receive the compacted list,
												// matching the "uuids" value.
												setStationUUIDS(station.getStationNumber(), finalStaffLoggedIn);
												PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction(message);
												sia.setSessionAction(SessionAction.SetStationStaffLoggedInAction);

												// Return the LIO message (completes after slot population is ready)
												var outBase = fillOthers.replaceWith(lio);
												return outBase
														.invoke(li -> uidLog.trace("ℹ️ LIO Clock Out for Merge - {}", li.generateMessage()));
											} catch (Exception e) {
												uidLog.error("❌ Error generating LIO message: {}", e.getMessage(), e);
												return Uni.createFrom().failure(e);
											}
										});
							});
				});
	}

	/**
	 * Processes staff position 1 for log out.
	 */
	private Uni<LogInOutGraderMessage> processPosition1Staff(Mutiny.Session session, LogInOutGraderMessage lio, List<Integer> sessionStaffLoggedIn,
	                                                          boolean includeStaffMemberAsLoggedOut, IStaffService<?> staffService)
	{
		// The session list must hold at least one entry, or get throws IndexOutOfBoundsException.
		// A missing staff record is written as an empty slot with the flag true.
		return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
				.chain(existingStaff1 -> {
					if (existingStaff1 != null)
					{
						lio.setPerson1(existingStaff1.getShortName(), existingStaff1.getRFIDHex(), includeStaffMemberAsLoggedOut);
					}
					else
					{
						lio.setPerson1(null, null, true);
					}
					return Uni.createFrom()
							.item(lio);
				});
	}

	/**
	 * Processes staff position 2 for log out.
	 */
	private Uni<LogInOutGraderMessage> processPosition2Staff(Mutiny.Session session, LogInOutGraderMessage lio, List<Integer> sessionStaffLoggedIn,
	                                                          boolean includeStaffMemberAsLoggedOut, IStaffService<?> staffService)
	{
		// Fills position 2, then position 1, in sequence; it needs at least two entries in the
		// list.
		return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
				.chain(existingStaff2 -> {
					if (existingStaff2 != null)
					{
						lio.setPerson2(existingStaff2.getShortName(), existingStaff2.getRFIDHex(), includeStaffMemberAsLoggedOut);
					}
					else
					{
						lio.setPerson2(null, null, true);
					}

					// Process position 1
					return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
							.chain(existingStaff1 -> {
								if (existingStaff1 != null)
								{
									lio.setPerson1(existingStaff1.getShortName(), existingStaff1.getRFIDHex(), includeStaffMemberAsLoggedOut);
								}
								else
								{
									lio.setPerson1(null, null, true);
								}
								return Uni.createFrom()
										.item(lio);
							});
				});
	}

	/**
	 * Processes staff position 3 for log out.
	 */
	private Uni<LogInOutGraderMessage> processPosition3Staff(Mutiny.Session session, LogInOutGraderMessage lio, List<Integer> sessionStaffLoggedIn,
	                                                          boolean includeStaffMemberAsLoggedOut, IStaffService<?> staffService)
	{
		// Fills positions 3, 2 and 1 in sequence; it needs at least three entries in the list.
		return staffService.getStaff(session, sessionStaffLoggedIn.get(2))
				.chain(existingStaff3 -> {
					if (existingStaff3 != null)
					{
						lio.setPerson3(existingStaff3.getShortName(), existingStaff3.getRFIDHex(), includeStaffMemberAsLoggedOut);
					}
					else
					{
						lio.setPerson3(null, null, true);
					}

					// Process position 2
					return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
							.chain(existingStaff2 -> {
								if (existingStaff2 != null)
								{
									lio.setPerson2(existingStaff2.getShortName(), existingStaff2.getRFIDHex(), includeStaffMemberAsLoggedOut);
								}
								else
								{
									lio.setPerson2(null, null, true);
								}

								// Process position 1
								return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
										.chain(existingStaff1 -> {
											if (existingStaff1 != null)
											{
												lio.setPerson1(existingStaff1.getShortName(), existingStaff1.getRFIDHex(), includeStaffMemberAsLoggedOut);
											}
											else
											{
												lio.setPerson1(null, null, true);
											}
											return Uni.createFrom()
													.item(lio);
										});
							});
				});
	}

	/**
	 * Processes staff position 4 for log out.
	 */
	private Uni<LogInOutGraderMessage> processPosition4Staff(Mutiny.Session session, LogInOutGraderMessage lio, List<Integer> sessionStaffLoggedIn,
	                                                          boolean includeStaffMemberAsLoggedOut, IStaffService<?> staffService)
	{
		// Fills positions 4 down to 1 in sequence; it needs at least four entries in the list.
		return staffService.getStaff(session, sessionStaffLoggedIn.get(3))
				.chain(existingStaff4 -> {
					if (existingStaff4 != null)
					{
						lio.setPerson4(existingStaff4.getShortName(), existingStaff4.getRFIDHex(), includeStaffMemberAsLoggedOut);
					}
					else
					{
						lio.setPerson4(null, null, true);
					}

					// Process position 3
					return staffService.getStaff(session, sessionStaffLoggedIn.get(2))
							.chain(existingStaff3 -> {
								if (existingStaff3 != null)
								{
									lio.setPerson3(existingStaff3.getShortName(), existingStaff3.getRFIDHex(), includeStaffMemberAsLoggedOut);
								}
								else
								{
									lio.setPerson3(null, null, true);
								}

								// Process position 2
								return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
										.chain(existingStaff2 -> {
											if (existingStaff2 != null)
											{
												lio.setPerson2(existingStaff2.getShortName(), existingStaff2.getRFIDHex(), includeStaffMemberAsLoggedOut);
											}
											else
											{
												lio.setPerson2(null, null, true);
											}

											// Process position 1
											return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
													.chain(existingStaff1 -> {
														if (existingStaff1 != null)
														{
															lio.setPerson1(existingStaff1.getShortName(), existingStaff1.getRFIDHex(), includeStaffMemberAsLoggedOut);
														}
														else
														{
															lio.setPerson1(null, null, true);
														}
														return Uni.createFrom()
																.item(lio);
													});
										});
							});
				});
	}

	@Override
	public Uni<Void> performReactive(Mutiny.Session session)
	{
		// perform declares checked exceptions, so synchronous throws are turned into a failed Uni
		// here rather than escaping the caller.
		UWEServerMessage serverMessage = ensureServerMessage(null);
		try
		{
			return perform(session, serverMessage);
		}
		catch (Exception e)
		{
			return Uni.createFrom().failure(e);
		}
	}
}
