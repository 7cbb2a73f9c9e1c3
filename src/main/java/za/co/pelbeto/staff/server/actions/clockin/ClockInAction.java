/*
 * Handles a staff clock-in at a grading station: it places the staff member into one of five
 * station slots for the current packing session, optionally records a timesheet, and publishes a
 * full station log-in message on the priority queue. perform resolves the enterprise, the
 * "GraderSystem" system and its token, then hands off to processClockIn. processClockIn calls
 * getLogInLio, which updates the slot array, the per-station cache and the session cache, then
 * builds a one-slot message through processStaffPositions and its two helpers. processClockIn then
 * copies that into a fresh message, fills every slot from the session's logged-in staff, marks the
 * clocking-in slot and publishes. The incoming message's data map is shared across these steps:
 * getLogInLio writes "uuids" into it, and processClockIn writes "comPort" and "txMessage" before
 * publishing that same message.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.LogUtils;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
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
 * An action implementation responsible for processing staff clock-in operations.
 *
 * <p>This action performs several key responsibilities:
 * <ul>
 *   <li>Logs staff members into packing stations when they clock in</li>
 *   <li>Manages station staff assignments and position tracking</li>
 *   <li>Generates appropriate LogInOutGraderMessage instances for the grading system</li>
 *   <li>Updates session and cache data with new staff assignments</li>
 * </ul>
 *
 * <p>The action handles the complexities of station staff management where multiple
 * staff members can be assigned to a station (up to 5 per station) and maintains
 * proper position tracking and message generation for the grading system hardware.
 *
 * <p>Key features:
 * <ul>
 *   <li>Handles staff first log-in and re-login scenarios</li>
 *   <li>Manages position assignments for multi-staff stations</li>
 *   <li>Generates proper LogInOutGraderMessage for hardware communication</li>
 *   <li>Updates all relevant caches and session state</li>
 * </ul>
 *
 * <p>Typical usage:
 * <pre>
 * {@literal @}StaffActionable(value = StaffAction.ClockIn)
 * public class ClockInAction extends DefaultStaffAction<ClockInAction> {
 *     public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
 *         // Process clock in logic...
 *     }
 * }
 * </pre>
 *
 * @see StaffActionable
 */
@StaffActionable(StaffAction.ClockIn)
@Log4j2
public class ClockInAction
        extends DefaultStaffAction<ClockInAction> {

    /**
     * Publisher for the event channel named "AddPriorityMessage"; processClockIn sends the
     * original incoming message on it once "comPort" and "txMessage" have been added to its data.
     */
    @Inject
    @Named("AddPriorityMessage")
    private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;

    /**
     * Dedicated rolling logger for station-table and message traces, kept out of Jackson
     * serialization. It is assigned only in setup, so an instance built outside Guice injection
     * would reach getLogInLio with this still null.
     */
    @JsonIgnore
    private org.apache.logging.log4j.core.Logger uidLog;

    @Inject
    void setup() {
        // Each entry in this logger is written as a bracketed timestamp followed by the bracketed
        // message text.
        uidLog = LogUtils.getSpecificRollingLogger("UID", "uid", "[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n", true);
    }

    /**
     * Performs asynchronous processing of a staff clock-in request.
     *
     * <p>This implementation orchestrates the complete clock-in workflow:
     * <ol>
     *   <li>Retrieves the appropriate system and identity token</li>
     *   <li>Loads the farm and packing shed</li>
     *   <li>Extracts staff and station information from the message</li>
     *   <li>Generates a LogInOutGraderMessage for the grading hardware</li>
     *   <li>Publishes the resulting message to the priority message queue</li>
     * </ol>
     *
     * <p>The method handles complex scenarios where:
     * <ul>
     *   <li>Staff are logging in for the first time at a station</li>
     *   <li>Staff are re-logging in at an already configured station</li>
     *   <li>Multiple staff need to be positioned in the station display</li>
     * </ul>
     *
     * @param session the Hibernate Mutiny session for database operations
     * @param message the server message containing staff clock-in details
     * @return a Uni that completes when the clock-in processing finishes
     * @throws Exception if any error occurs during processing
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message)
            throws Exception {
        // The lookups below are nested chains, so each lookup starts only after the previous one
        // has produced its item. A failure at any stage fails the returned Uni without
        // processClockIn being reached.
        log.trace("🔄 Processing clock in action");
        // The enterprise is resolved by the configured application name and is needed for both of
        // the grader-system lookups that follow.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> {
                    // The system entry named "GraderSystem" is scoped to the resolved enterprise
                    // and is passed on to every later farm, session and timesheet call.
                    return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> {
                                // The identity token for the same system travels as the varargs
                                // identityToken through processClockIn and getLogInLio.
                                return IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> {
                                            // Only this call receives all four resolved values;
                                            // its Uni becomes the result of perform.
                                            return processClockIn(session, message, system, identityToken);
                                        });
                            });
                });
    }

    /**
     * Loads the farm, reads the staff number, station number and UI position from the message
     * data, and asks getLogInLio for the per-member message with both include-station and mask
     * flags set to true. It then turns the result into a complete station message and publishes
     * it.
     */
    private Uni<Void> processClockIn(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID... identityToken) {
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // This packing shed supplies the grader-to-server mapping used for the
                    // outgoing message's timing, retry and com-port values.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // A missing key makes toString throw, and a non-numeric value makes parsing
                    // throw. Both happen inside the chain function, so Mutiny turns them into a
                    // failure of the returned Uni. Because these lines sit outside the try below,
                    // the error log there is not written for them.
                    Integer staffId = Integer.valueOf(message.getData().get("staffNumber")
                            .toString());
                    // stationNumber is the zero-based index used with getStation, while the grader
                    // number is stationNumber + 1. For example, station 0 is grader 1.
                    Integer stationNumber = Integer.parseInt(message.getData()
                            .get("stationNumber")
                            .toString());
                    // The UI position is passed through unchanged to setUidPosition on the
                    // per-member message.
                    Integer uidPosition = Integer.parseInt(message.getData()
                            .get("uidPosition")
                            .toString());
                    // This try only covers exceptions raised while getLogInLio assembles its
                    // pipeline. Failures inside the later stages arrive as Uni failures and bypass
                    // this catch.
                    try {
                        // Passing true, true asks getLogInLio to include the earlier-slot staff
                        // and to apply the mask flag to those entries.
                        return getLogInLio(session, message, stationNumber, staffId, uidPosition, true, true, system, identityToken)
                                .chain(lioList -> {
                                    // Aggregate multiple LIO messages into a single full-state message
                                    LogInOutGraderMessage logInOut = null;
                                    // The graders-server location map is keyed by grader number,
                                    // so station 2 looks up key 3 to find the server number. That
                                    // server supplies the timing properties and com port for the
                                    // outgoing messages.
                                    Server server = packingShed.getServer(packingShed.getGradersServerLocation()
                                            .get(stationNumber + 1));
                                    // These properties give the general delay, retry and timeout
                                    // values used by both message constructors below.
                                    var connection = server.getProperties();
                                    // If the list is null or empty, nothing below runs: the method
                                    // falls through to the void item at the end and nothing is
                                    // published. getLogInLio as shown always emits a one-element
                                    // list.
                                    if (lioList != null && !lioList.isEmpty()) {
                                        if (lioList.size() == 1) {
                                            // A single message is used as the aggregate directly,
                                            // without building a base.
                                            logInOut = lioList.get(0);
                                        } else {
                                            // Create a base with server/station and merge each partial into it
                                            logInOut = new LogInOutGraderMessage(connection.getGeneralMessageDelay(),
                                                    connection.getGeneralMessageRetry(), connection.getGeneralMessageTimeout(),
                                                    connection.getGeneralMessageRetry(), server.getConnection()
                                                            .getComPort(), packingShed.getGradersServerLocation()
                                                            .get(stationNumber + 1));
                                            // The base gets the same grader number as the
                                            // per-member messages so the merges combine data for
                                            // one grader.
                                            logInOut.setGraderNumber(stationNumber + 1);
                                            // Partials are merged in list order into the base. A
                                            // merge that throws is passed over and the loop
                                            // continues with the next partial.
                                            for (LogInOutGraderMessage partial : lioList) {
                                                try {
                                                    // The second argument is passed as true for every
                                                    // merge in this class.
                                                    logInOut.merge(partial, true);
                                                } catch (Exception e) {
                                                    // ignore merge exceptions
                                                }
                                            }
                                        }
                                        // Build the outgoing station message from the aggregated one
                                        LogInOutGraderMessage liogm = new LogInOutGraderMessage(connection.getGeneralMessageDelay(),
                                                connection.getGeneralMessageRetry(), connection.getGeneralMessageTimeout(),
                                                connection.getGeneralMessageRetry(), server.getConnection()
                                                        .getComPort(), packingShed.getGradersServerLocation()
                                                        .get(stationNumber + 1));
                                        // liogm is a fresh message for the same server, com port
                                        // and grader; the aggregate's content is merged into it.
                                        // The lambdas below then mutate it in place until it is
                                        // published.
                                        liogm.setGraderNumber(stationNumber + 1);
                                        // If this merge throws, liogm keeps only its constructor
                                        // values and grader number, and processing still
                                        // continues.
                                        try {
                                            // From here on, liogm is captured by the fill loop,
                                            // the slot-marking step and the publish step, so all
                                            // three act on this one instance in that order.
                                            liogm.merge(logInOut, true);
                                        } catch (Exception e) {
                                            // ignore
                                        }
                                        // Fill every slot from the staff currently logged in at the station
                                        return packingSessionService.getSession(session, message.getPackingSessionId())
                                                .chain(packingSession -> {
                                                    // This runs after getLogInLio has placed the member
                                                    // and updated the session cache. The logged-in list
                                                    // read here is treated as slot order, where list
                                                    // index equals slot.
                                                    Station<?> station = packingSession.getStation(stationNumber);
                                                    // Each entry is a staff id, and its position in the
                                                    // list is the slot it fills in liogm.
                                                    List<Integer> stationStaff = station.getSessionStaffLoggedIn(packingSession.getId());
                                                    // The staff service is taken from the Guice context
                                                    // rather than injected, and it is used inside every
                                                    // lookup in the fill loop.
                                                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                                    // fill starts as an already-completed void Uni. Each
                                                    // loop pass chains one more lookup onto it, so the
                                                    // lookups run one after another in slot order rather
                                                    // than at the same time.
                                                    Uni<Void> fill = Uni.createFrom().voidItem();
                                                    // The mask must have at least five entries before
                                                    // the loop indexes 0–4. A missing or shorter mask is
                                                    // replaced outright with five zeros.
                                                    if (liogm.getStateMask() == null || liogm.getStateMask().length < 5) {
                                                        liogm.setStateMask(new Integer[] { 0, 0, 0, 0, 0 });
                                                    }
                                                    // At most five slots are filled. Staff beyond the
                                                    // fifth are ignored, and with fewer staff the
                                                    // remaining slots keep whatever the merge put there.
                                                    for (int i = 0; i < Math.min(5, stationStaff.size()); i++) {
                                                        // The loop variable is copied because a lambda can
                                                        // only capture an effectively final value.
                                                        final int p = i;
                                                        Integer sid = stationStaff.get(i);
                                                        // The supplier form of chain defers the lookup until
                                                        // the previous lookup has completed.
                                                        fill = fill.chain(() -> staffService.getStaff(session, sid)
                                                                .invoke(sc -> {
                                                                    // A found staff member writes their short name and
                                                                    // RFID into the slot with the mask flag false. A
                                                                    // null result blanks the slot instead.
                                                                    if (sc != null) {
                                                                        // Case p maps to setPerson(p + 1), so list index 0
                                                                        // fills person 1 and index 4 fills person 5.
                                                                        switch (p) {
                                                                            case 0:
                                                                                liogm.setPerson1(sc.getShortName(), sc.getRFIDHex(), false);
                                                                                // The state is set to 3 only where it is still 0, so
                                                                                // a nonzero value brought in by the merge is kept.
                                                                                // For example, mask [0,2,0,0,0] with three staff
                                                                                // becomes [3,2,3,0,0].
                                                                                if (liogm.getStateMask()[0] == 0) {
                                                                                    liogm.getStateMask()[0] = 3;
                                                                                }
                                                                                break;
                                                                            case 1:
                                                                                liogm.setPerson2(sc.getShortName(), sc.getRFIDHex(), false);
                                                                                if (liogm.getStateMask()[1] == 0) {
                                                                                    liogm.getStateMask()[1] = 3;
                                                                                }
                                                                                break;
                                                                            case 2:
                                                                                liogm.setPerson3(sc.getShortName(), sc.getRFIDHex(), false);
                                                                                if (liogm.getStateMask()[2] == 0) {
                                                                                    liogm.getStateMask()[2] = 3;
                                                                                }
                                                                                break;
                                                                            case 3:
                                                                                liogm.setPerson4(sc.getShortName(), sc.getRFIDHex(), false);
                                                                                if (liogm.getStateMask()[3] == 0) {
                                                                                    liogm.getStateMask()[3] = 3;
                                                                                }
                                                                                break;
                                                                            case 4:
                                                                                liogm.setPerson5(sc.getShortName(), sc.getRFIDHex(), false);
                                                                                if (liogm.getStateMask()[4] == 0) {
                                                                                    liogm.getStateMask()[4] = 3;
                                                                                }
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    } else {
                                                                        // ensure empty strings for cleared slots
                                                                        switch (p) {
                                                                            case 0:
                                                                                liogm.setPerson1("", "", false);
                                                                                break;
                                                                            case 1:
                                                                                liogm.setPerson2("", "", false);
                                                                                break;
                                                                            case 2:
                                                                                liogm.setPerson3("", "", false);
                                                                                break;
                                                                            case 3:
                                                                                liogm.setPerson4("", "", false);
                                                                                break;
                                                                            case 4:
                                                                                liogm.setPerson5("", "", false);
                                                                                break;
                                                                            default:
                                                                                break;
                                                                        }
                                                                    }
                                                                })
                                                                .replaceWithVoid());
                                                    }
                                                    // After the last lookup, the packing session is
                                                    // emitted so the slot-marking and publish steps can
                                                    // read its station.
                                                    return fill.replaceWith(packingSession);
                                                })
                                                .invoke(ps -> {
                                                    // Any Throwable in this block is caught and dropped,
                                                    // so the slot mark is simply not applied and the
                                                    // publish step still runs.
                                                    try {
                                                        // With no station for this number, the mask is left
                                                        // exactly as the fill loop set it.
                                                        Station<?> station = ps.getStation(stationNumber);
                                                        if (station == null) {
                                                            return;
                                                        }
                                                        // This list is read again from the session, so it
                                                        // reflects the staff as they stand after the fill
                                                        // loop.
                                                        List<Integer> staffList = station.getSessionStaffLoggedIn(ps.getId());
                                                        if (staffList == null) {
                                                            return;
                                                        }
                                                        // Compute target slot index
                                                        int slot = staffList.indexOf(staffId);
                                                        // The target slot is the staff member's index in the
                                                        // logged-in list. If the member is absent, or sits
                                                        // past index 4, the slot position held by liogm is
                                                        // used instead.
                                                        if (slot < 0 || slot > 4) {
                                                            // Fallback: try provided slotPosition
                                                            Integer sp = liogm.getSlotPosition();
                                                            // A null slot position becomes -1, which the range
                                                            // check below treats as no slot to mark.
                                                            slot = (sp != null ? sp.intValue() : -1);
                                                        }
                                                        // Only slots 0–4 are marked. For any other value the
                                                        // mask keeps the 3s and zeros from the fill loop.
                                                        if (slot >= 0 && slot <= 4) {
                                                            // The mask is re-checked because the merge or fill
                                                            // steps could leave it shorter than five entries.
                                                            if (liogm.getStateMask() == null || liogm.getStateMask().length < 5) {
                                                                liogm.setStateMask(new Integer[] { 0, 0, 0, 0, 0 });
                                                            }
                                                            // Value 1 marks the member who is clocking in and
                                                            // overrides the 3 the fill loop gave that slot. For
                                                            // example, staff at index 2 among three turns
                                                            // [3,3,3,0,0] into [3,3,1,0,0].
                                                            liogm.getStateMask()[slot] = 1;
                                                        }
                                                    } catch (Throwable ignore) {
                                                    }
                                                })
                                                .invoke(ps -> {
                                                    // The com port comes from the same server that
                                                    // supplied the message's constructor values, so the
                                                    // published message names the port that liogm was
                                                    // built for.
                                                    message.getData()
                                                            .put("comPort", server.getConnection()
                                                                    .getComPort());
                                                    // The message put on the queue is the original
                                                    // incoming one, with the finished grader message
                                                    // stored under "txMessage".
                                                    message.getData()
                                                            .put("txMessage", liogm);
                                                    // Publishing happens inside invoke, so it runs
                                                    // synchronously as the session item passes through,
                                                    // before the returned Uni completes.
                                                    addPriorityMessagePublisher.publish(message);
                                                })
                                                .replaceWithVoid();
                                    }
                                    // Reached only when getLogInLio emitted a null or empty list.
                                    // The clock-in then completes without publishing anything.
                                    return Uni.createFrom().voidItem();
                                });
                    } catch (Exception e) {
                        // The exception is logged and returned as a failed Uni rather than thrown,
                        // so callers see all errors as failures.
                        log.error("❌ Error processing clock in: {}", e.getMessage(), e);
                        return Uni.createFrom()
                                .failure(e);
                    }
                });
    }

    /**
     * Generates a LogInOutGraderMessage for a staff member logging into or out of a station.
     *
     * <p>This method retrieves the appropriate farm, packing shed, and session information,
     * then determines the appropriate staff position and configuration for the station.
     * It handles both the initial staff setup (when a station is first assigned) and
     * subsequent staff reassignments.
     *
     * <p>The method:
     * <ul>
     *   <li>Finds the next available position in the station staff array</li>
     *   <li>Updates station and session data structures with the new staff member</li>
     *   <li>Creates a properly configured LogInOutGraderMessage</li>
     *   <li>Fills position data based on other active staff at the station</li>
     *   <li>Creates a timesheet when one is supplied in the message data</li>
     * </ul>
     *
     * @param session        the Hibernate Mutiny session for database operations
     * @param message        the server message with clock-in context
     * @param stationNumber  the station number where the staff is being assigned
     * @param staffNumber    the ID of the staff member being assigned
     * @param uidPosition    the user interface position for the staff member
     * @param includeStation whether to include other staff at the station in the message
     * @param maskStation    the mask flag applied to the other staff entries
     * @return a Uni that emits a list of configured LogInOutGraderMessage instances
     */
    public Uni<List<LogInOutGraderMessage>> getLogInLio(Mutiny.Session session, UWEServerMessage message, int stationNumber, Integer staffNumber, Integer uidPosition, boolean includeStation, boolean maskStation, ISystems<?, ?> system, UUID... identityToken) {
        // Trace output goes to the dedicated UID logger and not to the class log.
        uidLog.trace("🔄 Generating LogInOut message for staff {} at station {}", staffNumber, stationNumber);

        // The farm is loaded again here rather than taken from processClockIn, so this method can
        // be called on its own with only the message, system and token.
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // The packing session named in the message provides the station and its
                    // per-session staff mapping.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // The station is looked up by the same zero-based number the
                                // caller parsed from the message.
                                Station<?> station = packingSession.getStation(stationNumber);
                                // The per-station slot array comes from the
                                // getStationUUIDS/setStationUUIDS pair, keyed by station number.
                                // When none is held, it is seeded below.
                                Integer[] uuids = getStationUUIDS(stationNumber);
                                // With no held array, the slot array is seeded from the station's
                                // mapping for this session. If that mapping is also empty, five
                                // empty slots are used.
                                if (uuids == null || uuids.length == 0) {
                                    // Initialize from current session mapping to reflect existing people
                                    var stationUuids = station.getStaffLoggedIn(packingSession.getId());
                                    if (stationUuids != null && stationUuids.length > 0) {
                                        // Copying means the writes into uuids below don't go
                                        // straight into the array returned by getStaffLoggedIn;
                                        // the station only sees them through setStaffLoggedIn.
                                        uuids = java.util.Arrays.copyOf(stationUuids, stationUuids.length);
                                    } else {
                                        // -1 marks an empty slot, and five entries match the five
                                        // person fields of the grader message.
                                        uuids = new Integer[] { -1, -1, -1, -1, -1 };
                                    }
                                    // Storing the seeded array means the next clock-in at this
                                    // station reuses it instead of seeding again.
                                    setStationUUIDS(station.getStationNumber(), uuids);
                                }
                                // The index of a staff id in this list is treated as that member's
                                // slot, both here and in processStaffPositions.
                                List<Integer> staffLoggedInSession = station.getSessionStaffLoggedIn(packingSession.getId());

                                // Reuse the staff member's existing slot, otherwise take the next open slot
                                int placedSlot;
                                // A member already in the session list keeps their slot and is not
                                // re-slotted on the station. For example, with list [12, 7], staff
                                // 7 gets slot 1.
                                if (staffLoggedInSession.contains(staffNumber)) {
                                    placedSlot = staffLoggedInSession.indexOf(staffNumber);
                                    uuids[placedSlot] = staffNumber;
                                } else {
                                    // A final alias is needed so the IntStream filter lambda can
                                    // read the array.
                                    final Integer[] finalUuids = uuids;
                                    // Prefer the first empty slot (-1)
                                    int emptySlot = IntStream.range(0, uuids.length)
                                            .filter(i -> finalUuids[i] == -1)
                                            .findFirst()
                                            .orElse(-1);
                                    // With no -1 left in uuids, the slot comes from
                                    // "staffPosition" in the message data if present. Otherwise it
                                    // is the first -1 in the session list, which may also be -1.
                                    if (emptySlot == -1) {
                                        // Fallback to UI/local index if provided
                                        if (message.getData()
                                                .containsKey("staffPosition")) {
                                            // A non-numeric "staffPosition" makes parsing throw
                                            // inside the chain function, which fails the returned
                                            // Uni.
                                            emptySlot = Integer.valueOf(message.getData()
                                                    .get("staffPosition")
                                                    .toString());
                                        } else { // Final fallback: first slot marked -1 in session mapping
                                            emptySlot = staffLoggedInSession.indexOf(-1);
                                        }
                                    }
                                    // Any out-of-range slot is forced to 0. For example, uuids
                                    // [3,5,8,9,11], no "staffPosition" and no -1 in the list give
                                    // slot 0, and the new member replaces the id there.
                                    if (emptySlot < 0 || emptySlot >= uuids.length)
                                        emptySlot = 0;
                                    // The slot is written both to the local array and to the
                                    // station's per-session slot mapping, so the two agree on
                                    // where the new member sits.
                                    uuids[emptySlot] = staffNumber;
                                    station.putStaffMemberIntoSlot(packingSession.getId(), staffNumber, emptySlot);
                                    // placedSlot records the chosen slot for the message built
                                    // further down, whichever branch chose it.
                                    placedSlot = emptySlot;
                                }

                                // The catch only covers the synchronous steps: storing the array,
                                // serializing it and starting the cache update. It rethrows as
                                // UnsupportedOperationException inside the chain function, which
                                // fails the returned Uni.
                                try {
                                    // The full five-entry array is stored on the station for this
                                    // session, including slots left at -1.
                                    station.setStaffLoggedIn(packingSession.getId(), uuids);
                                    // The slot array is written into the message data as a JSON
                                    // list, such as [12,7,-1,-1,-1]. This data map is the same one
                                    // processClockIn later publishes.
                                    message.getData()
                                            .put("uuids", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                    .writeValueAsString(Arrays.asList(uuids)));

                                    // This log line records the station number and the full slot
                                    // array after placement.
                                    uidLog.trace("ℹ️ Station Table Update - {} - {}", station.getStationNumber(), uuids);
                                    // The updated array is stored again so the next call for this
                                    // station starts from it.
                                    setStationUUIDS(station.getStationNumber(), uuids);
                                    // Everything after this point runs only once the session cache
                                    // update has completed, and a failed update fails the whole
                                    // result.
                                    return packingSessionService.updateCache(session, packingSession.getId(), packingSession, system, identityToken)
                                            .chain(() -> {
                                                PackingSessionIdentifiableAction sia = new PackingSessionIdentifiableAction(message);
                                                sia.setSessionAction(SessionAction.SetStationStaffLoggedInAction);

                                                // The staff service comes from the Guice context and
                                                // is handed on to processStaffPositions for the
                                                // earlier-slot lookups.
                                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                                // This lookup loads the member who is clocking in.
                                                // Their name and RFID fill the placed slot.
                                                return staffService.getStaff(session, staffNumber)
                                                        .chain(staff -> {
                                                            // Grader number stationNumber + 1 is mapped to a
                                                            // server number. That number picks the server and is
                                                            // also passed to the message constructor.
                                                            int serverNumber = packingShed.getGradersServerLocation()
                                                                    .get(stationNumber + 1);
                                                            Server server = packingShed.getServer(serverNumber);
                                                            var properties = server.getProperties();
                                                            // The per-member message uses the server's general
                                                            // delay, retry and timeout, the connection's com
                                                            // port, and the server number.
                                                            LogInOutGraderMessage lio = new LogInOutGraderMessage(properties.getGeneralMessageDelay(),
                                                                    properties.getGeneralMessageRetry(), properties.getGeneralMessageTimeout(),
                                                                    properties.getGeneralMessageRetry(), server.getConnection()
                                                                            .getComPort(), serverNumber);

                                                            // placedSlot is copied into a local here before it
                                                            // is passed to the slot setter and to
                                                            // processStaffPositions.
                                                            int slot = placedSlot;
                                                            // The slot position set here is what processClockIn
                                                            // falls back on when the member is not found in the
                                                            // logged-in list.
                                                            lio.setSlotPosition(slot);
                                                            lio.setUidPosition(uidPosition);
                                                            lio.setGraderNumber(stationNumber + 1);
                                                            // Send order is fixed at 1 for every clock-in
                                                            // message built here.
                                                            lio.setSendOrder(1);
                                                            // Populate other fields based on existing staff in station
                                                            return processStaffPositions(session, lio, staff, staffLoggedInSession, slot, uidPosition,
                                                                    includeStation, maskStation, staffService)
                                                                    .map(l -> {
                                                                        // The generated message text is logged before any
                                                                        // timesheet work, so it shows the message exactly as
                                                                        // processStaffPositions left it.
                                                                        uidLog.trace("ℹ️ LIO Clock In for Merge - {}", l.generateMessage());
                                                                        return l;
                                                                    })
                                                                    .chain(lio2 -> {
                                                                        // The timesheet is optional. It is missing, badly
                                                                        // formatted, unparseable or synchronously failing,
                                                                        // the step logs and passes lio2 on unchanged.
                                                                        try { // Add timesheet for this clock-in
                                                                            // The key "timeSheet" is checked first and
                                                                            // "timesheet" second, so either spelling is
                                                                            // accepted.
                                                                            Object tsObj = message.getData()
                                                                                    .get("timeSheet");
                                                                            if (tsObj == null)
                                                                                tsObj = message.getData()
                                                                                        .get("timesheet");
                                                                            if (tsObj == null) {
                                                                                uidLog.warn("ℹ️ No timesheet in message data during clock-in; skipping timesheet creation");
                                                                                return Uni.createFrom()
                                                                                        .item(lio2);
                                                                            }
                                                                            PackingStaffTimesheet ts;
                                                                            try {
                                                                                // Three payload forms are accepted: a timesheet
                                                                                // object used as is, a Map converted through the
                                                                                // default ObjectMapper, or any other value read as a
                                                                                // JSON string.
                                                                                if (tsObj instanceof PackingStaffTimesheet p) {
                                                                                    ts = p;
                                                                                } else if (tsObj instanceof java.util.Map) {
                                                                                    ts = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                            .convertValue(tsObj, PackingStaffTimesheet.class);
                                                                                } else {
                                                                                    var json = tsObj.toString();
                                                                                    // A string that is blank or does not start with "{"
                                                                                    // after trimming is skipped before any parsing is
                                                                                    // attempted.
                                                                                    if (json == null || json.isBlank() || !json.trim()
                                                                                            .startsWith("{")) {
                                                                                        uidLog.warn("⚠️ Invalid timesheet payload format during clock-in, skipping creation: {}", json);
                                                                                        return Uni.createFrom()
                                                                                                .item(lio2);
                                                                                    }
                                                                                    ts = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                            .readValue(json, PackingStaffTimesheet.class);
                                                                                }
                                                                            } catch (Exception ex) {
                                                                                // A parse failure only skips timesheet creation; the
                                                                                // clock-in message still goes through.
                                                                                uidLog.error("❌ Failed to parse timesheet during clock-in, skipping creation: {}", ex.getMessage(), ex);
                                                                                return Uni.createFrom()
                                                                                        .item(lio2);
                                                                            }
                                                                            // A missing id is filled with a random UUID so the
                                                                            // created timesheet can be matched by id in the
                                                                            // duplicate check below.
                                                                            if (ts.getId() == null) {
                                                                                ts.setId(UUID.randomUUID());
                                                                            }
                                                                            // onFailure().invoke only logs, so a failed creation
                                                                            // still fails this stage and the whole getLogInLio
                                                                            // result. A failed read of the session timesheet
                                                                            // list is recovered as an empty list instead.
                                                                            return timesheetService.createTimesheet(session, farm, staff, station, packingSession, ts, null, system, identityToken)
                                                                                    .onFailure()
                                                                                    .invoke(err -> uidLog.error("❌ Failed to create timesheet during clock-in: {}", err.getMessage(), err))
                                                                                    .chain(created -> timesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                                                                                            .onFailure()
                                                                                            .recoverWithItem(() -> new ArrayList<>())
                                                                                            .chain(list -> {
                                                                                                // Avoid duplicate entries if already present by id
                                                                                                boolean exists = list.stream()
                                                                                                        .anyMatch(t -> Objects.equals(t.getId(), created.getId()));
                                                                                                // The created timesheet is added only if no entry
                                                                                                // with the same id is already in the list. The full
                                                                                                // list is then written back to the timesheet cache.
                                                                                                if (!exists) {
                                                                                                    list.add(created);
                                                                                                }
                                                                                                // Like creation, a failed cache update is logged and
                                                                                                // still fails the result. On success the value is
                                                                                                // mapped back to the message.
                                                                                                return timesheetService.updateCache(session, true, packingSession.getId(), list)
                                                                                                        .onFailure()
                                                                                                        .invoke(err -> uidLog.error("❌ Failed to update timesheet cache during clock-in: {}", err.getMessage(), err))
                                                                                                        .map(v -> lio2);
                                                                                            }));
                                                                        } catch (Exception ex) {
                                                                            // Only exceptions thrown while this stage is being
                                                                            // set up land here; the clock-in still continues
                                                                            // with lio2.
                                                                            uidLog.error("❌ Exception while adding timesheet during clock-in: {}", ex.getMessage(), ex);
                                                                            return Uni.createFrom()
                                                                                    .item(lio2);
                                                                        }
                                                                    })
                                                                    .chain(liogm -> {
                                                                        // The result is always a one-element list, which is
                                                                        // why processClockIn normally takes its
                                                                        // single-message branch.
                                                                        List<LogInOutGraderMessage> list = new ArrayList<>();
                                                                        list.add(liogm);
                                                                        return Uni.createFrom()
                                                                                .item(list);
                                                                    });
                                                        });
                                            });
                                } catch (Exception e) {
                                    // The original exception is logged with its stack before being
                                    // rethrown in a form that carries only its message text.
                                    uidLog.error("❌ Error generating LIO message: {}", e.getMessage(), e);
                                    throw new UnsupportedOperationException(
                                            "Cannot generate LIO message: " + e.getMessage());
                                }
                            });
                });
    }

    /**
     * Processes the position assignment for a staff member within a station.
     *
     * <p>Based on the position in the station staff array, this method:
     * <ul>
     *   <li>Sets the appropriate position in the message</li>
     *   <li>Optionally fetches and includes information about other staff at the station</li>
     *   <li>Ensures proper positioning of all staff members in the message</li>
     * </ul>
     *
     * @param session               the Hibernate Mutiny session for database operations
     * @param lio                   the LogInOutGraderMessage being configured
     * @param graderStaff           the staff member being assigned to the position
     * @param sessionStaffLoggedIn  the list of staff members currently logged into the session
     * @param position              the position in the staff array where the staff member is being assigned
     * @param uidPosition           the user interface position for the staff member
     * @param sendStaff             whether to include other staff information in the message
     * @param maskStation           the mask flag applied to the other staff entries
     * @param staffService          the staff service for retrieving staff information
     * @return a Uni emitting the updated LogInOutGraderMessage
     */
    private Uni<LogInOutGraderMessage> processStaffPositions(Mutiny.Session session, LogInOutGraderMessage lio, 
                                                           PackingStaff graderStaff, List<Integer> sessionStaffLoggedIn, 
                                                           int position, Integer uidPosition, boolean sendStaff,
                                                           boolean maskStation, IStaffService<?> staffService) {
        
        // Ensure position is within valid range (0-4)
        int posIndex = position >= 0 && position <= 4 ? position : 0;
        
        // The member's own slot is set with the leading true flag. When sendStaff is true and the
        // list is long enough, the earlier slots are then filled from list indices 0 to posIndex −
        // 1 with the maskStation flag. For example, posIndex 2 with list [4,9,15] sets person3 to
        // the member, then person2 from 9 and person1 from 4. Later slots are never filled here.
        switch (posIndex) {
            case 0: // First position
                // Slot 0 has no earlier slots, so the message is returned right away.
                lio.setPerson1(true, graderStaff.getShortName(), graderStaff.getRFIDHex());
                return Uni.createFrom().item(lio);
                
            case 1: // Second position
                lio.setPerson2(true, graderStaff.getShortName(), graderStaff.getRFIDHex());
                
                // Add first staff member if available and requested
                if (sendStaff && sessionStaffLoggedIn.size() > 0) {
                    // Fetch first staff member reactively
                    return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
                        .chain(graderStaff1 -> {
                            // A null staff record leaves person1 as the constructor left it.
                            if (graderStaff1 != null) {
                                lio.setPerson1(graderStaff1.getShortName(), graderStaff1.getRFIDHex(), maskStation);
                            }
                            return Uni.createFrom().item(lio);
                        });
                }
                // This covers sendStaff being false or the list being empty: only the member's own
                // slot is set.
                return Uni.createFrom().item(lio);
                
            case 2: // Third position
                lio.setPerson3(true, graderStaff.getShortName(), graderStaff.getRFIDHex());
                
                // Add existing staff if available and requested
                if (sendStaff && sessionStaffLoggedIn.size() > 1) {
                    // Fetch second staff member reactively
                    return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
                        .chain(graderStaff2 -> {
                            // Lookups run highest index first: index 1 fills person2, and only
                            // after that does index 0 fill person1.
                            if (graderStaff2 != null) {
                                lio.setPerson2(graderStaff2.getShortName(), graderStaff2.getRFIDHex(), maskStation);
                            }
                            
                            // Fetch first staff member reactively
                            return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
                                .chain(graderStaff1 -> {
                                    if (graderStaff1 != null) {
                                        lio.setPerson1(graderStaff1.getShortName(), graderStaff1.getRFIDHex(), maskStation);
                                    }
                                    return Uni.createFrom().item(lio);
                                });
                        });
                }
                // With one or no listed staff, or sendStaff false, only person3 is set.
                return Uni.createFrom().item(lio);
                
            case 3: // Fourth position
                // More than two entries are required because the helper reads indices 2, 1 and 0.
                lio.setPerson4(true, graderStaff.getShortName(), graderStaff.getRFIDHex());
                
                // Add existing staff if available and requested
                if (sendStaff && sessionStaffLoggedIn.size() > 2) {
                    // The helper fills persons 3, 2 and 1 in that order and emits this same
                    // message instance.
                    return processPosition3Staff(session, lio, sessionStaffLoggedIn, maskStation, staffService);
                }
                return Uni.createFrom().item(lio);
                
            case 4: // Fifth position
                // More than three entries are required because the helper reads indices 3, 2, 1
                // and 0.
                lio.setPerson5(true, graderStaff.getShortName(), graderStaff.getRFIDHex());
                
                // Add existing staff if available and requested
                if (sendStaff && sessionStaffLoggedIn.size() > 3) {
                    // The helper fills persons 4 down to 1 and emits this same message instance.
                    return processPosition4Staff(session, lio, sessionStaffLoggedIn, maskStation, staffService);
                }
                return Uni.createFrom().item(lio);
                
            default:
                return Uni.createFrom().item(lio);
        }
    }
    
    /**
     * Helper method to process staff at position 3.
     */
    private Uni<LogInOutGraderMessage> processPosition3Staff(Mutiny.Session session, LogInOutGraderMessage lio, 
                                                           List<Integer> sessionStaffLoggedIn, boolean maskStation, 
                                                           IStaffService<?> staffService) {
        // Fetch third staff member (index 2)
        return staffService.getStaff(session, sessionStaffLoggedIn.get(2))
            .chain(graderStaff3 -> {
                // Fills person3, person2 and person1 from list indices 2, 1 and 0, each lookup
                // starting after the previous one completes. A null record leaves that person
                // field as it was. The caller guarantees at least three entries.
                if (graderStaff3 != null) {
                    lio.setPerson3(graderStaff3.getShortName(), graderStaff3.getRFIDHex(), maskStation);
                }
                
                // Fetch second staff member (index 1)
                return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
                    .chain(graderStaff2 -> {
                        // This runs only after the index-2 lookup has completed, so person fields
                        // are written highest slot first.
                        if (graderStaff2 != null) {
                            lio.setPerson2(graderStaff2.getShortName(), graderStaff2.getRFIDHex(), maskStation);
                        }
                        
                        // Fetch first staff member (index 0)
                        return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
                            .chain(graderStaff1 -> {
                                // The last lookup writes person1, then the same lio instance is
                                // emitted.
                                if (graderStaff1 != null) {
                                    lio.setPerson1(graderStaff1.getShortName(), graderStaff1.getRFIDHex(), maskStation);
                                }
                                return Uni.createFrom().item(lio);
                            });
                    });
            });
    }
    
    /**
     * Helper method to process staff at position 4.
     */
    private Uni<LogInOutGraderMessage> processPosition4Staff(Mutiny.Session session, LogInOutGraderMessage lio, 
                                                           List<Integer> sessionStaffLoggedIn, boolean maskStation, 
                                                           IStaffService<?> staffService) {
        // Fetch fourth staff member (index 3)
        return staffService.getStaff(session, sessionStaffLoggedIn.get(3))
            .chain(graderStaff4 -> {
                // Fills person4 down to person1 from list indices 3 to 0, one lookup at a time. A
                // null record leaves that field unchanged. The caller guarantees at least four
                // entries.
                if (graderStaff4 != null) {
                    lio.setPerson4(graderStaff4.getShortName(), graderStaff4.getRFIDHex(), maskStation);
                }
                
                // Fetch third staff member (index 2)
                return staffService.getStaff(session, sessionStaffLoggedIn.get(2))
                    .chain(graderStaff3 -> {
                        // This lookup starts only once person4 has been handled.
                        if (graderStaff3 != null) {
                            lio.setPerson3(graderStaff3.getShortName(), graderStaff3.getRFIDHex(), maskStation);
                        }
                        
                        // Fetch second staff member (index 1)
                        return staffService.getStaff(session, sessionStaffLoggedIn.get(1))
                            .chain(graderStaff2 -> {
                                // Person2 is filled third in this sequence.
                                if (graderStaff2 != null) {
                                    lio.setPerson2(graderStaff2.getShortName(), graderStaff2.getRFIDHex(), maskStation);
                                }
                                
                                // Fetch first staff member (index 0)
                                return staffService.getStaff(session, sessionStaffLoggedIn.get(0))
                                    .chain(graderStaff1 -> {
                                        if (graderStaff1 != null) {
                                            // After person1 is written, the same lio instance is
                                            // emitted with all four earlier slots handled.
                                            lio.setPerson1(graderStaff1.getShortName(), graderStaff1.getRFIDHex(), maskStation);
                                        }
                                        return Uni.createFrom().item(lio);
                                    });
                            });
                    });
            });
    }

    /**
     * Entry point used by the reactive dispatch. It obtains the server message from the base class
     * and runs the full clock-in.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // The argument passed is null; whatever message the base class supplies is used as-is for
        // the farm, session and data lookups.
        UWEServerMessage usm = ensureServerMessage(null);
        try {
            // perform declares a checked exception, so it is caught here and returned as a failed
            // Uni, keeping the reactive signature.
            return perform(session, usm);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }
}
