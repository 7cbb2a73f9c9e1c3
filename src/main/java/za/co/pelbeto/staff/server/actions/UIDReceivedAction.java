/*
 * Turns a grader's UID acknowledgement, which carries up to five scanned RF tag hex values with
 * times, into staff clock events and outbound LogInOutGraderMessage (LIO) messages for every
 * grader station it affects. perform resolves the enterprise, the "GraderSystem" system and its
 * token. processUIDReceived then loads the farm, packing shed and packing session, snapshots each
 * station's logged-in slots into the incoming message, and runs the tag entries one after another
 * through processRfHex. Each entry chooses clock-in, clock-out or duplicate handling through other
 * actions and adds LIO fragments to a shared StationLIOs keyed by zero-based station.
 * processAffectedStations then merges the fragments per station, fills names and hex, composes and
 * validates the five-slot state mask, and publishes each station's message in sequence on the
 * priority publisher.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.client.LogUtils;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomUtils;
import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.server.scoping.internal.StationLIOs;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.actions.clockin.ClockOutAction;
import za.co.pelbeto.staff.server.actions.clockin.DetermineClockingEventAction;
import za.co.pelbeto.staff.server.actions.clockin.RequestClockInAction;
import za.co.pelbeto.staff.server.actions.clockin.RequestClockOutAction;

/**
 * Staff action that runs the UID pipeline for one incoming server message. Apart from inherited
 * services, its own state is the injected priority publisher and a rolling logger. Everything else
 * lives in locals that are passed down the reactive chain, so nothing carries over from one UID
 * message to the next on the action itself.
 */
@Log4j2
public class UIDReceivedAction extends DefaultStaffAction<UIDReceivedAction>
{

    /**
     * Outbound channel for every station LIO, including the all-logout message sent on error. Each
     * published message carries "comPort" and "txMessage" entries in its data.
     */
    @Inject
    @Named("AddPriorityMessage")
    private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;
    /**
     * Kept out of JSON serialisation of the action. It is assigned in setup once injection has
     * finished.
     */
    @JsonIgnore
    private org.apache.logging.log4j.core.Logger uidLog;
    
    /**
     * Reactive entry point. It takes the action's server message from the inherited
     * ensureServerMessage and turns any exception thrown while perform builds the pipeline into a
     * failed Uni, so callers see a single failure channel.
     */
    @Override
    public Uni<Void> performReactive(Session session)
    {
        UWEServerMessage message = ensureServerMessage(null);
        try
        {
            return perform(session, message);
        }
        catch (Exception e)
        {
            return Uni.createFrom().failure(e);
        }
    }

    @Inject
    void setup() {
        uidLog = LogUtils.getSpecificRollingLogger("UID", "uid", "[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n", true);
    }


    /**
     * Declares Exception so that performReactive can wrap synchronous failures. The three lookups
     * below run strictly in order because each one needs the result of the previous one.
     */
    public Uni<Void> perform(Session session, UWEServerMessage message) throws Exception
    {
        log.trace("🔄 Processing UID received action");

        // The enterprise is found by BootConfigServer.applicationName. The "GraderSystem" system
        // and its identity token found from it are passed unchanged to the farm lookup and to the
        // clock actions further down.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processUIDReceived(session, message, system, identityToken))));
    }

    /**
     * Builds the main UID pipeline. It resolves the farm, shed and session, decodes the
     * acknowledgement, snapshots station states, then chains every tag entry and finally publishes
     * per station. The StationLIOs instance and the snapshot map created here are the state that
     * the later steps share.
     */
    private Uni<Void> processUIDReceived(Session session, UWEServerMessage message,
                                         ISystems<?, ?> system,
                                         java.util.UUID... identityToken)
    {
        // Farm and packing shed come from the ids in the incoming message. The packing session is
        // loaded separately by its own id rather than through the farm.
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // The "message" entry of the incoming data is converted by the
                                // default object mapper into the acknowledgement. It supplies the
                                // one-based grader number and the five rfHex/timeString pairs.
                                UIDSecondMessageAcknowledge acknowledge = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(
                                        message.getData().get("message"),
                                        UIDSecondMessageAcknowledge.class
                                );

                                // One StationLIOs per UID message. All tag entries add fragments
                                // to it under zero-based station numbers, and
                                // processAffectedStations reads it afterwards, so its contents
                                // decide which stations receive a message.
                                StationLIOs stationLIOs = new StationLIOs();
                                stationLIOs.setSession(packingSession);

                                // Grader numbers are one-based and station numbers are zero-based.
                                // For example, grader 3 becomes station 2, and every later lookup
                                // and message uses this value.
                                int stationNumber = acknowledge.getGraderNumber() - 1;
                                try {
                                    // The message is marked successful before any work runs. The
                                    // error path further down does not reset this flag.
                                    message.setSuccess(true);

                                    // The server that owns the sending grader supplies the
                                    // properties and com port for the template LIO. That template
                                    // is shared and mutated by every tag entry.
                                    Server server = findServerForStation(packingShed, stationNumber);
                                    UWEGraderConnectionProperties<?> properties = server.getProperties();
                                    LogInOutGraderMessage newMessage = createLogInOutMessage(properties, server);

                                    // Snapshot original station states up-front so downstream checks can rely on truth
                                    // Shape is a Map<Integer, Integer[]> keyed by station number, containing per-position values >0 when logged in, else -1
                                    Map<Integer, Integer[]> originalStationStates = new java.util.HashMap<>();
                                    // Takes a copy of each station's slot array for this session.
                                    // A null array becomes five -1 values, and a shorter array is
                                    // padded with nulls, so [12, 7] becomes [12, 7, null, null,
                                    // null]. If a station throws, the entries already added are
                                    // kept and only a warning is logged.
                                    try {
                                        for (Station<?> stSnap : packingSession.getStations()) {
                                            Integer[] arr = stSnap.getStaffLoggedIn(packingSession.getId());
                                            Integer[] copy;
                                            if (arr == null) {
                                                // Default 5 positions with -1 representing empty slots
                                                copy = new Integer[]{ -1, -1, -1, -1, -1 };
                                            } else {
                                                // Ensure we keep a defensive copy of whatever the session returns
                                                copy = java.util.Arrays.copyOf(arr, Math.max(5, arr.length));
                                            }
                                            // The key is the station's own number, which is the
                                            // same zero-based key used by StationLIOs and by the
                                            // mask composition later.
                                            originalStationStates.put(stSnap.getStationNumber(), copy);
                                        }
                                    } catch (Throwable t) {
                                        log.warn("Could not snapshot station states: {}", t.getMessage());
                                    }
                                    // Attach the snapshot into the server message so downstream readers can consume it
                                    try {
                                        // The snapshot is stored under "originalStationStates" in
                                        // the incoming message's data, where fresh per-station
                                        // messages built later by propagation from this message
                                        // can pick it up.
                                        if (message != null && message.getData() != null && originalStationStates != null) {
                                            message.getData().put("originalStationStates", originalStationStates);
                                        }
                                    } catch (Throwable t) {
                                        log.warn("Could not attach originalStationStates to message: {}", t.toString());
                                    }

                                    // All tag entries finish before any station is processed. The
                                    // merge in processAffectedStations therefore sees every
                                    // fragment from this acknowledgement.
                                    return processRfHexEntries(session, message, farm, packingSession, stationLIOs, newMessage, acknowledge, stationNumber, system, identityToken)
                                            .chain(() -> processAffectedStations(session, message, farm, packingShed, packingSession, stationLIOs, stationNumber, originalStationStates));

                                } catch (Exception e) {
                                    // Only exceptions thrown while the pipeline is being assembled
                                    // land here, such as a missing server. Failures inside the
                                    // returned Uni propagate to the caller instead. The handler
                                    // publishes an all-logout LIO and completes normally.
                                    log.error("❌ Error processing UID: {}", e.getMessage(), e);
                                    return handleErrorAndLogOutGrader(message, packingShed, stationNumber);
                                }
                            });
                });
    }
    
    /**
     * Scans every server's graders and returns the first server holding a grader whose number is
     * stationNumber + 1. It returns null when none matches, and processAffectedStations and the
     * error handler skip the station in that case.
     */
    private Server findServerForStation(PackingShed<?> packingShed, int stationNumber) {
        // Station numbers are zero-based; grader numbers are one-based
        for (Server server : packingShed.getServers()) {
            for (Grader grader : server.getGraders()) {
                // The comparison uses Integer.equals against the boxed stationNumber + 1, so
                // station 0 matches grader 1.
                if (grader.getGraderNumber().equals(stationNumber + 1)) {
                    return server;
                }
            }
        }
        return null;
    }
    
    /**
     * Builds an LIO template from the server's general message delay and timeout, its com port and
     * its server number. The grader number is left unset, so every caller sets it before the
     * message is used.
     */
    private LogInOutGraderMessage createLogInOutMessage(UWEGraderConnectionProperties<?> properties, Server server) {
        return new LogInOutGraderMessage(
                properties.getGeneralMessageDelay(),
                5.0,
                properties.getGeneralMessageTimeout(),
                5.0,
                server.getConnection().getComPort(),
                server.getServerNumber());
    }
    
    /**
     * Handles the acknowledgement's five fixed hex/time pairs. A pair whose hex is null or empty
     * is skipped, and uidPosition is the field suffix minus one. For example, when only rfHex2 and
     * rfHex4 are present, two steps run, with uidPosition 1 and then 3.
     */
    private Uni<Void> processRfHexEntries(Session session, UWEServerMessage message,
                                          Farm<?> farm,
                                          PackingSession<?> packingSession,
                                          StationLIOs stationLIOs,
                                          LogInOutGraderMessage newMessage,
                                          UIDSecondMessageAcknowledge acknowledge,
                                          int stationNumber,
                                          ISystems<?, ?> system,
                                          java.util.UUID... identityToken)
    {
        // Starting from a void item and chaining each step makes the entries run strictly one
        // after another. This matters because they share stationLIOs, the newMessage template and
        // the first-time map in the incoming message's data, so entry 2 sees what entry 1
        // recorded.
        Uni<Void> chain = Uni.createFrom().voidItem();
        if (!Strings.isNullOrEmpty(acknowledge.getRfHex1())) {
            chain = chain.chain(() -> processRfHex(session, message, farm, packingSession,
                    stationLIOs, newMessage, acknowledge.getRfHex1(), acknowledge.getTimeString1(), 0, stationNumber, system, identityToken));
        }
        if (!Strings.isNullOrEmpty(acknowledge.getRfHex2())) {
            chain = chain.chain(() -> processRfHex(session, message, farm, packingSession,
                    stationLIOs, newMessage, acknowledge.getRfHex2(), acknowledge.getTimeString2(), 1, stationNumber, system, identityToken));
        }
        if (!Strings.isNullOrEmpty(acknowledge.getRfHex3())) {
            chain = chain.chain(() -> processRfHex(session, message, farm, packingSession,
                    stationLIOs, newMessage, acknowledge.getRfHex3(), acknowledge.getTimeString3(), 2, stationNumber, system, identityToken));
        }
        if (!Strings.isNullOrEmpty(acknowledge.getRfHex4())) {
            chain = chain.chain(() -> processRfHex(session, message, farm, packingSession,
                    stationLIOs, newMessage, acknowledge.getRfHex4(), acknowledge.getTimeString4(), 3, stationNumber, system, identityToken));
        }
        if (!Strings.isNullOrEmpty(acknowledge.getRfHex5())) {
            chain = chain.chain(() -> processRfHex(session, message, farm, packingSession,
                    stationLIOs, newMessage, acknowledge.getRfHex5(), acknowledge.getTimeString5(), 4, stationNumber, system, identityToken));
        }
        return chain;
    }
    
    
        
    /**
     * Handles one scanned tag. It resolves the staff member by hex and picks the station slot. It
     * then either records an unknown-tag event, handles an exact or near duplicate within the
     * batch, or asks DetermineClockingEventAction which clock path to run. Every path ends by
     * adding LIO fragments to stationLIOs or doing nothing, and then completes.
     */
    private Uni<Void> processRfHex(Session session, UWEServerMessage message,
                                   Farm<?> farm,
                                   PackingSession<?> packingSession,
                                   StationLIOs stationLIOs,
                                   LogInOutGraderMessage newMessage,
                                   String hex,
                                   String timeString,
                                   int uidPosition,
                                   int stationNumber,
                                   ISystems<?, ?> system,
                                   java.util.UUID... identityToken)
    {
        // The staff service is taken from the Guice context on each call. getStaffByHex may yield
        // null, and that case is handled after the slot has been resolved.
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        return staffService.getStaffByHex(session, hex)
                .chain(staff -> {
                    // Ensure the LIO message names STATION+1 once grader is known
                    newMessage.setGraderNumber(stationNumber + 1);
                    // Compute destination slot from current session for the target station
                    int resolvedStationSlot = -1;
                    // Picks the slot for this staff member in the target station. It uses their
                    // index in the session's logged list when that index is 0..4, otherwise the
                    // first null or -1 slot among the first five. For example, with logged [12,
                    // -1, 7, -1, -1], staff 7 gets slot 2 and staff 9 gets slot 1.
                    try {
                        Station<?> stForSlot = packingSession.getStation(stationNumber);
                        if (stForSlot != null) {
                            java.util.List<Integer> logged = stForSlot.getSessionStaffLoggedIn(packingSession.getId());
                            if (logged != null) {
                                // When staff is null, indexOf searches for a null entry, so a list
                                // containing nulls can still yield an index here.
                                int idx = logged.indexOf(staff != null ? staff.getStaffId() : null);
                                // An index beyond 4 or a missing index falls through to the
                                // empty-slot scan. Any exception in the lookup is swallowed,
                                // leaving the slot at -1.
                                if (idx >= 0 && idx <= 4) {
                                    resolvedStationSlot = idx;
                                } else {
                                    // Fallback: if staff is not present in the logged list yet (e.g., early clock-in),
                                    // place them into the first empty (-1) slot; else fall back to 0
                                    for (int i = 0; i < Math.min(5, logged.size()); i++) {
                                        Integer v = logged.get(i);
                                        if (v == null || v == -1) { resolvedStationSlot = i; break; }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Anything unresolved ends at slot 0. For example, a full list [3, 4, 5, 6, 8]
                    // with staff 9 absent gives slot 0.
                    if (resolvedStationSlot < 0 || resolvedStationSlot > 4) {
                        // Final fallback to slot 0 only if nothing else could be resolved
                        resolvedStationSlot = 0;
                    }
                    // The slot is written into the shared template before each entry, so the
                    // template always reflects the entry currently being processed.
                    newMessage.setSlotPosition(resolvedStationSlot);
                    // Unknown tag: an "ERROR-TAG" event with value -1 is added under grader number
                    // minus one. No timesheet or clock action follows. The station-null check only
                    // adds a log line.
                    if (staff == null) {
                        log.error("❌ No staff found for tag, cannot allocate an unknown staff id: {} / {}", hex,
                                Long.parseLong(hex, 16));
                        LogInOutGraderMessage errorMessage = newMessage.addEvent("ERROR-TAG", hex, -1);
                        stationLIOs.addMessage(errorMessage.getGraderNumber() - 1, errorMessage);

                        Station<?> station = packingSession.getStation(stationNumber);
                        if (station == null) {
                            log.error("❌ Station not attached to the session: {}", stationNumber);
                        }
                        return Uni.createFrom().voidItem();
                    }

                    // getTime places the grader's clock time on today's date. The system default
                    // zone then gives the offset, so "0715" becomes today at 07:15:00 with the
                    // local offset.
                    LocalDateTime time = getTime(timeString);
                    Station<?> station = packingSession.getStation(stationNumber);

                    // This timesheet is not saved here. It is serialised into the outgoing data
                    // for the clock actions to consume.
                    PackingStaffTimesheet staffTimesheet = new PackingStaffTimesheet();
                    staffTimesheet.setStationNumber(stationNumber);
                    staffTimesheet.setStaffMemberNumber(staff.getStaffId());
                    OffsetDateTime offsetDateTime = time.atZone(java.time.ZoneId.systemDefault())
                            .toOffsetDateTime();
                    staffTimesheet.setStartDateTime(offsetDateTime);
                    int stationSlotPosition = -1; // uninitialized
                    // Build a fresh server message for this UID entry
                    UWEServerMessage serverMessage = new UWEServerMessage();

                    // A fresh message per entry keeps keys from one tag away from the others.
                    // Fields are copied from the incoming message under the SET_IF_ABSENT policy,
                    // and the entry-specific keys are added next.
                    UweServerMessagePropagation.populate(message, serverMessage,  PropagationPolicy.SET_IF_ABSENT);
                    stationSlotPosition = resolvedStationSlot;
                    // Persist the uidPosition and staffPosition consistently in the message
                    int finalStationSlotPosition = stationSlotPosition;
                    // staffPosition is the resolved slot and uidPosition is the tag's index in the
                    // acknowledgement. staffId is the entity id while staffNumber is the staff
                    // number. receivedTime is an ISO string and timeSheet is the serialised
                    // timesheet.
                    serverMessage.getData().put("staffPosition", finalStationSlotPosition);
                    serverMessage.getData().put("uidPosition", uidPosition);
                    serverMessage.getData().put("staffId", staff.getId());
                    serverMessage.getData().put("staffNumber", staff.getStaffId());
                    serverMessage.getData().put("stationNumber", stationNumber);
                    serverMessage.getData().put("receivedTime", staffTimesheet.getStartDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
                    serverMessage.getData().put("timeSheet", writeValueAsString(staffTimesheet));
                    // Duplicate / near-duplicate UID guard: track first occurrence of each staff within this UIDReceivedAction batch
                    try {
                        // The first-time map lives in the incoming message's data under
                        // "uidBatchStaffFirstTime". Because entries run sequentially, every later
                        // entry of the same acknowledgement finds the map created by the first. It
                        // is keyed by staff number and holds an ISO_DATE_TIME string.
                        Object batchObj = message.getData() != null ? message.getData().get("uidBatchStaffFirstTime") : null;
                        Map<Integer, String> firstTimes; // staffId -> first time string (ISO_DATE_TIME)
                        if (batchObj instanceof Map<?, ?> tmp) {
                            @SuppressWarnings("unchecked") Map<Integer, String> casted = (Map<Integer, String>) tmp;
                            firstTimes = casted;
                        } else {
                            firstTimes = new HashMap<>();
                            // If the incoming data is null, the new map is never stored, so each
                            // entry starts with an empty map and sees no earlier occurrences.
                            if (message.getData() != null) {
                                message.getData().put("uidBatchStaffFirstTime", firstTimes);
                            }
                        }
                        // A null result means this staff member has not appeared earlier in the
                        // batch, and the entry is recorded below and processed normally.
                        String existingFirstIso = firstTimes.get(staff.getStaffId());
                        if (existingFirstIso != null) {
                            OffsetDateTime firstTime = OffsetDateTime.parse(existingFirstIso);
                            // OffsetDateTime.equals compares both the local time and the offset.
                            // For example, tags 1 and 3 for the same person both stamped "0715"
                            // yield equal values, so the second is dropped.
                            if (firstTime.equals(offsetDateTime)) {
                                // Exact duplicate – drop second occurrence for this UID sequence
                                log.warn("⚠️ Duplicate UID entry for staff {} at station {} with identical timestamp {} – ignoring second entry", staff.getStaffId(), stationNumber, offsetDateTime);
                                return Uni.createFrom().voidItem();
                            } else {
                                // Near-duplicate – interpret as a clock-out spanning the first and second timestamps
                                // Important: create a fresh message per stage to avoid cross-contamination (e.g., returnLIOs)
                                UWEServerMessage coMsg = new UWEServerMessage();
                                // Near duplicate: a second tag with a different time becomes a
                                // clock-out. For example, first 07:15 and second 16:30 give
                                // startTime 07:15 and endTime 16:30. DetermineClockingEventAction
                                // is not consulted for this entry.
                                UweServerMessagePropagation.populate(serverMessage, coMsg,  PropagationPolicy.SET_IF_ABSENT);
                                coMsg.getData().put("startTime", firstTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                coMsg.getData().put("endTime", offsetDateTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                coMsg.getData().put("uidPosition", uidPosition);
                                coMsg.getData().put("stationNumber", stationNumber);
                                coMsg.getData().put("staffNumber", staff.getStaffId());
                                // ClockOutAction builds the logout fragment from coMsg. A non-null
                                // fragment is added under its grader number minus one before the
                                // clock-out request runs.
                                ClockOutAction clockOutAction = IGuiceContext.get(ClockOutAction.class);
                                clockOutAction.setServerMessage(coMsg);
                                // Build the clock-out LIO fragment for this station using coMsg
                                return clockOutAction.getLogOutLio(session, coMsg, stationNumber, staff.getStaffId(), false, false, system, identityToken)
                                        .chain(clockOutLio -> {
                                            if (clockOutLio != null) {
                                                stationLIOs.addMessage(clockOutLio.getGraderNumber() - 1, clockOutLio);
                                            }
                                            // Now request the clock-out using the SECOND timestamp as end time
                                            RequestClockOutAction rcoa = IGuiceContext.get(RequestClockOutAction.class);
                                            // The request message is derived from coMsg by
                                            // propagation, with staffNumber and endTime set
                                            // explicitly so that the second timestamp becomes the
                                            // end of the shift.
                                            UWEServerMessage rcoaMsg = new UWEServerMessage();
                                            UweServerMessagePropagation.populate(coMsg, rcoaMsg,  PropagationPolicy.SET_IF_ABSENT);
                                            // ensure required keys
                                            rcoaMsg.getData().put("staffNumber", staff.getStaffId());
                                            rcoaMsg.getData().put("endTime", offsetDateTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                            rcoa.setServerMessage(rcoaMsg);
                                            // Exceptions thrown synchronously by perform become a
                                            // failed Uni, which stops the remaining entries and
                                            // the station publishing chained after them.
                                            try {
                                                return rcoa.perform(session, rcoaMsg);
                                            } catch (Exception e) {
                                                return Uni.createFrom().failure(e);
                                            }
                                        });
                            }
                        } else {
                            // First sighting of this staff number: its ISO time is stored, and the
                            // entry continues to the normal clock decision below.
                            firstTimes.put(staff.getStaffId(), offsetDateTime.format(DateTimeFormatter.ISO_DATE_TIME));
                        }
                    } catch (Throwable t) {
                        // An exception anywhere in the guard, such as an unparseable stored time,
                        // is logged and the entry falls through to normal processing rather than
                        // being dropped.
                        log.warn("⚠️ Failed duplicate/near-duplicate detection handling: {}", t.toString());
                        // Continue processing normally if anomaly occurs
                    }


                    // The clocking decision works on serverMessage and the resolved staff. It
                    // yields a ClockInAction value that selects one of the branches below.
                    DetermineClockingEventAction determineClockingEventAction =
                            IGuiceContext.get(DetermineClockingEventAction.class);
                    determineClockingEventAction.setServerMessage(serverMessage);

                    return determineClockingEventAction.checkActionToPerform(session, serverMessage, staff, staff.getStaffId(),
                                    stationNumber,offsetDateTime, system, identityToken)
                            .chain(clockInActionEnum -> {
                                // Collects the fragments produced by the chosen branch before they
                                // are copied into stationLIOs.
                                List<LogInOutGraderMessage> messages = new ArrayList<>();
                                try {
                                    // Clock-in path: RequestClockInAction runs with "returnLIOs"
                                    // set, and its returned fragments are added afterwards.
                                    if (clockInActionEnum == ClockInAction.ClockIn ||
                                        clockInActionEnum == ClockInAction.ClockInAndNotify)
                                    {
                                        // Prepare the clock-in request and ask it to return its LIO fragments
                                        serverMessage.getData().put("returnLIOs","true");
                                        // After this line the message holds both "timeSheet" and
                                        // "timesheet" keys with the same serialised timesheet.
                                        serverMessage.getData().put("timesheet", writeValueAsString(staffTimesheet));

                                        RequestClockInAction requestClockInAction
                                                = IGuiceContext.get(RequestClockInAction.class);

                                        // The action receives the same serverMessage that it is
                                        // then performed with, so both views carry the keys set
                                        // above.
                                        requestClockInAction.setServerMessage(serverMessage);
                                        requestClockInAction.setStaffAction(StaffAction.ClockIn);

                                        // Deferring means perform is only invoked on subscription,
                                        // after the earlier chain steps. Synchronous exceptions
                                        // become a failed Uni.
                                        return Uni.createFrom().deferred(() -> {
                                            try {
                                                return requestClockInAction.perform(session, serverMessage);
                                            } catch (Exception e) {
                                                return Uni.createFrom().failure(e);
                                            }
                                        })
                                        .chain(() -> {
                                            // Collect any LIO fragments produced by the action and persist them to StationLIOs
                                            messages.addAll(requestClockInAction.getReturnLIOs());
                                            // Null fragments are skipped. Each fragment is stored
                                            // under its own grader number minus one, which can
                                            // differ from the station that sent the UID.
                                            for (LogInOutGraderMessage logInOutGraderMessage : messages)
                                            {
                                                if (logInOutGraderMessage != null)
                                                {
                                                    stationLIOs.addMessage(logInOutGraderMessage.getGraderNumber() - 1, logInOutGraderMessage);
                                                }
                                            }
                                            return Uni.createFrom().voidItem();
                                        });
                                    }
                                    else if (clockInActionEnum == ClockInAction.ClockOut ||
                                             clockInActionEnum == ClockInAction.ClockOutAndNotify)
                                    {
                                        // Clock-out path: a logout fragment from ClockOutAction,
                                        // then RequestClockOutAction, then all collected fragments
                                        // go to stationLIOs.
                                        ClockOutAction clockOutAction = IGuiceContext.get(ClockOutAction.class);
                                        UWEServerMessage clockOutMessage = new UWEServerMessage();
                                        UweServerMessagePropagation.populate(serverMessage, clockOutMessage,  PropagationPolicy.SET_IF_ABSENT);
                                        // Provide explicit fields for downstream resolution
                                        clockOutMessage.getData().put("staffPosition", finalStationSlotPosition);
                                        clockOutMessage.getData().put("uidPosition", uidPosition);
                                        clockOutMessage.getData().put("staffId", staff.getId());
                                        clockOutMessage.getData().put("staffNumber", staff.getStaffId());
                                        clockOutMessage.getData().put("stationNumber", stationNumber);
                                        // Snapshot original station states now so downstream steps can reference the before-session state
                                        try {
                                            // Snapshots only this station. A null array becomes
                                            // five -1 values and a short one is padded with nulls,
                                            // so [9] becomes [9, null, null, null, null]. This
                                            // single-station map replaces "originalStationStates"
                                            // in serverMessage, and a missing station or any error
                                            // leaves the data unchanged.
                                            Map<Integer, Integer[]> oss = new HashMap<>();
                                            Station<?> stSnap = packingSession.getStation(stationNumber);
                                            if (stSnap != null) {
                                                Integer[] snap = stSnap.getStaffLoggedIn(packingSession.getId());
                                                if (snap == null) snap = new Integer[]{ -1, -1, -1, -1, -1 };
                                                if (snap.length < 5) snap = java.util.Arrays.copyOf(snap, 5);
                                                oss.put(stationNumber, snap);
                                                serverMessage.getData().put("originalStationStates", oss);
                                                clockOutMessage.getData().put("originalStationStates", oss);
                                            }
                                        } catch (Throwable ignored) {}
                                        clockOutMessage.getData().put("receivedTime", staffTimesheet.getStartDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
                                        clockOutMessage.getData().put("timeSheet", writeValueAsString(staffTimesheet));

                                        // setServerMessage and getLogOutLio both work on
                                        // serverMessage for this path.
                                        clockOutAction.setServerMessage(serverMessage);
                                        clockOutAction.setStaffAction(StaffAction.ClockOut);
                                        return clockOutAction.getLogOutLio(session, serverMessage, stationNumber, staff.getStaffId(), false, false,
                                                        system,
                                                        identityToken)
                                                .chain(clockOutLio ->
                                                {
                                                    // The fragment is added even when null, because the
                                                    // final loop filters nulls.
                                                    messages.add(clockOutLio);
                                                    RequestClockOutAction requestClockOutAction =
                                                            IGuiceContext.get(RequestClockOutAction.class);

                                                    // "returnLIOs" is set on the same serverMessage that
                                                    // RequestClockOutAction receives.
                                                    serverMessage.getData().put("returnLIOs","true");
                                                    requestClockOutAction.setServerMessage(serverMessage);
                                                    requestClockOutAction.setStaffAction(StaffAction.RequestClockOut);
                                                    // onFailure().invoke only logs. The failure still
                                                    // propagates, so the following chain does not run
                                                    // and none of the collected fragments, including the
                                                    // logout fragment, reach stationLIOs.
                                                    return Uni.createFrom().deferred(() -> {
                                                                try
                                                                {
                                                                    return requestClockOutAction.perform(session, serverMessage);
                                                                }
                                                                catch (Exception e)
                                                                {
                                                                    return Uni.createFrom().failure(e);
                                                                }
                                                            })
                                                            .onFailure().invoke(ex -> log.error("❌ Error performing clock out action: {}", ex.getMessage(), ex))
                                                            .chain(() -> {
                                                                // Copies every non-null fragment, keyed by its
                                                                // grader number minus one.
                                                                for (LogInOutGraderMessage logInOutGraderMessage : messages)
                                                                {
                                                                    if(logInOutGraderMessage != null) {
                                                                        stationLIOs.addMessage(logInOutGraderMessage.getGraderNumber() - 1, logInOutGraderMessage);
                                                                    }
                                                                }
                                                                return Uni.createFrom().voidItem();
                                                            });
                                                });
                                    }
                                    else if (clockInActionEnum == ClockInAction.DuplicateClockInAction ||
                                             clockInActionEnum == ClockInAction.DuplicateClockAction) {
                                        // Both duplicate results build a single fragment.
                                        // isActiveDuplicate is true only for
                                        // DuplicateClockInAction and is passed as the first
                                        // argument of the person setter.
                                        boolean isActiveDuplicate = clockInActionEnum == ClockInAction.DuplicateClockInAction;
                                        IStaffService<?> svc = IGuiceContext.get(IStaffService.class);
                                        // The staff member is looked up by hex again. A non-null
                                        // result is preferred, and otherwise the member resolved
                                        // earlier is used.
                                        return svc.getStaffByHex(session, hex)
                                                .onItem().invoke(resolved -> {
                                                    try {
                                                        PackingStaff theStaff = resolved != null ? resolved : staff;
                                                        if (theStaff == null) {
                                                            log.warn("Duplicate UID but no staff could be resolved for hex {} at station {} pos {}", hex, stationNumber, uidPosition);
                                                            return;
                                                        }
                                                        // A fresh fragment rather than the shared template,
                                                        // so it carries only the grader number, uidPosition,
                                                        // slot and one person row.
                                                        LogInOutGraderMessage fragment = new LogInOutGraderMessage();
                                                        fragment.setGraderNumber(stationNumber + 1);
                                                        // keep original uidPosition and add slot mapping
                                                        fragment.setUidPosition(uidPosition);
                                                        // Prefer to resolve the current session slot based on staff membership; fallback to slot 0
                                                        int resolvedSlot = -1;
                                                        // The slot is the staff number's index in the
                                                        // session list, and 0 when it is not found or is
                                                        // above 4. Unlike the earlier slot resolution, there
                                                        // is no scan for an empty slot.
                                                        try {
                                                            if (packingSession != null) {
                                                                Station<?> st = packingSession.getStation(stationNumber);
                                                                if (st != null) {
                                                                    List<Integer> logged = st.getSessionStaffLoggedIn(packingSession.getId());
                                                                    if (logged != null) {
                                                                        int idx = logged.indexOf(theStaff.getStaffId());
                                                                        resolvedSlot = idx;
                                                                    }
                                                                }
                                                            }
                                                        } catch (Throwable ignored) {}
                                                        if (resolvedSlot < 0 || resolvedSlot > 4) resolvedSlot = 0;
                                                        fragment.setSlotPosition(resolvedSlot);
                                                        switch (resolvedSlot) {
                                                            case 0 -> fragment.setPerson1(isActiveDuplicate, theStaff.getShortName(), theStaff.getRFIDHex());
                                                            case 1 -> fragment.setPerson2(isActiveDuplicate, theStaff.getShortName(), theStaff.getRFIDHex());
                                                            case 2 -> fragment.setPerson3(isActiveDuplicate, theStaff.getShortName(), theStaff.getRFIDHex());
                                                            case 3 -> fragment.setPerson4(isActiveDuplicate, theStaff.getShortName(), theStaff.getRFIDHex());
                                                            case 4 -> fragment.setPerson5(isActiveDuplicate, theStaff.getShortName(), theStaff.getRFIDHex());
                                                            default -> log.warn("Ignoring invalid slot position {} (uidPos={}) for duplicate UID at station {}", resolvedSlot, uidPosition, stationNumber);
                                                        }
                                                        // The fragment is keyed by station number (grader
                                                        // number minus one) and joins the merge in
                                                        // processAffectedStations.
                                                        stationLIOs.addMessage(fragment.getGraderNumber() - 1, fragment);
                                                    } catch (Throwable t) {
                                                        // Any error while composing is only logged, and the
                                                        // entry completes without a fragment.
                                                        log.warn("While composing duplicate UID LIO fragment (station={}, uidPos={}): {}", stationNumber, uidPosition, t.toString());
                                                    }
                                                })
                                                .replaceWithVoid();
                                    }
                                    else
                                    {
                                        // A result matching no branch, including null, is logged
                                        // with the timesheet and the entry completes.
                                        log.warn("No action to perform?" + staffTimesheet);
                                    }
                                    return Uni.createFrom().voidItem();
                                }
                                catch (Exception e1)
                                {
                                    // Synchronous failures such as serialisation errors fail the
                                    // entry. This fails the sequential chain, so later entries and
                                    // the station publishing do not run.
                                    log.error("❌ Cannot process timesheet event from UID: {}", e1.getMessage(), e1);
                                    return Uni.createFrom().failure(e1);
                                }
                            });
                });
    }
    
    /**
     * Two passes over the stations in StationLIOs. The first merges each station's fragments into
     * one LIO built from that station's server. The second, chained one station at a time, fills
     * names and hex, composes the state mask, validates the message, logs it and publishes it.
     */
    private Uni<Void> processAffectedStations(Session session, UWEServerMessage message, Farm<?> farm, PackingShed<?> packingShed, 
                                             PackingSession<?> packingSession, StationLIOs stationLIOs, int stationNumber,
                                             java.util.Map<Integer, Integer[]> originalStationStates) {
        // Keyed by the Station object returned by packingSession.getStation. The second pass looks
        // it up again with the same call.
        java.util.Map<Station<?>, LogInOutGraderMessage> allStationMessages = new java.util.HashMap<>();
        
        for (int i : stationLIOs.getAffectedStations()) {
            // Skip invalid station identifiers
            if (i < 0) continue;
            // Tells merge whether this station sent the UID, which is the same distinction the
            // mask rules use later.
            boolean stationThatSentUID = i == stationNumber;
            List<LogInOutGraderMessage> myMessages = stationLIOs.getMessages(i);
            Station<?> station = packingSession.getStation(i);
            // A station whose grader has no server is skipped here and again in the second pass,
            // so it receives no message.
            Server serverWorkout = findServerForStation(packingShed, i);
            if (serverWorkout == null) {
                log.warn("⚠️ Server to work on grader message is null - Station {}", i);
                continue;
            }
            UWEGraderConnectionProperties<?> propertiesWorkout = serverWorkout.getProperties();
            LogInOutGraderMessage stationMessage = createLogInOutMessage(propertiesWorkout, serverWorkout);
            // Grader number is station + 1, for example station 4 gets grader 5.
            stationMessage.setGraderNumber(i + 1);
            
            // Merge children in UID position order to ensure 0->1->2->3->4 processing
            List<LogInOutGraderMessage> ordered = new ArrayList<>(myMessages);
            // Fragments are ordered by uidPosition with nulls last. For example, positions [2,
            // null, 0] merge in the order 0, 2, null, so earlier tags in the acknowledgement are
            // applied first.
            ordered.sort((a, b) -> {
                Integer ua = a.getUidPosition();
                Integer ub = b.getUidPosition();
                if (ua == null && ub == null) return 0;
                if (ua == null) return 1;
                if (ub == null) return -1;
                return Integer.compare(ua, ub);
            });
            // Each fragment is merged into the station message in sorted order, so a later tag can
            // overwrite what an earlier one set.
            for (int z = 0; z < ordered.size(); z++) {
                LogInOutGraderMessage myMessage = ordered.get(z);
                stationMessage.merge(myMessage, stationThatSentUID);
            }
            
            // One merged message per station. Nothing is published in this pass.
            allStationMessages.put(station, stationMessage);
        }
        
        // Now publish messages for ALL affected stations (source and propagated)
        Uni<Void> chain = Uni.createFrom().voidItem();
        
        // The second pass walks the same affected-station list in the same order.
        for (int i : stationLIOs.getAffectedStations()) {
            // Skip invalid station identifiers
            if (i < 0) continue;
            // A final copy is needed so the lambda below sees this station rather than the loop
            // variable.
            final int currentStation = i;
            
            // Chaining publishes stations one by one. A failure, such as a validation exception,
            // stops this station and every later one, while stations already published stay sent.
            chain = chain.chain(() -> {
                boolean stationThatSentUID = currentStation == stationNumber;
                Station<?> station = packingSession.getStation(currentStation);
                Server serverWorkout = findServerForStation(packingShed, currentStation);
                if (serverWorkout == null) {
                    log.warn("⚠️ Server to work on grader message is null - Station {}", currentStation);
                    return Uni.createFrom().voidItem();
                }
                
                int comPort = serverWorkout.getConnection().getComPort();
                LogInOutGraderMessage stationMessage = allStationMessages.get(station);
                // The id joins the station number, com port and a random int. For example, station
                // 2 on com port 4 gives "station2_lio_4_" followed by that number.
                stationMessage.setId("station" + currentStation + "_lio_" + comPort + "_" + RandomUtils.secure().randomInt());
                
                // processStationStaff fills names and hex from the mask as merged. The mask is
                // recomposed only after it completes.
                return processStationStaff(session, packingSession, station, currentStation, stationMessage, originalStationStates)
                        .chain(() -> {
                            // Build the state mask:
                            // - For the source station (which sent the UID): normalise the merged mask and retain occupied slots (3)
                            // - For propagated stations: logouts (2/4) become 4, otherwise retain (3) originally logged-in slots, else 0
                            if (!stationThatSentUID) {
                                // Baseline state comes from original snapshot, not current message (which may have been toggled)
                                Integer[] original = originalStationStates != null
                                        ? originalStationStates.getOrDefault(currentStation, new Integer[]{ -1, -1, -1, -1, -1 })
                                        : new Integer[]{ -1, -1, -1, -1, -1 };
                                // Any mask values the source station placed for this child
                                Integer[] current = stationMessage.getStateMask();
                                // For a station that did not send the UID, only logouts and
                                // retained presence are allowed. For example, current [0, 2, 0, 0,
                                // 0] with original [5, 8, -1, -1, -1] gives [3, 4, 0, 0, 0].
                                Integer[] composed = new Integer[]{0,0,0,0,0};
                                for (int k = 0; k < 5; k++) {
                                    // Values are compared by absolute value, and a null or missing
                                    // entry counts as 0.
                                    int cur = (current != null && k < current.length && current[k] != null) ? Math.abs(current[k]) : 0;
                                    boolean wasLoggedIn = original != null && k < original.length && original[k] != null && original[k] > 0;
                                    if (cur == 2 || cur == 4) {
                                        // Apply logout from the source to the child
                                        composed[k] = 4;
                                    } else {
                                        // Retain baseline presence from pre-session state: 3 if logged-in, 0 if empty
                                        composed[k] = wasLoggedIn ? 3 : 0;
                                    }
                                }
                                // The composed array replaces the merged mask entirely for a
                                // station that did not send the UID.
                                stationMessage.setStateMask(composed);
                            } else {
                                // The sending station keeps its merged operations after
                                // normalisation to absolute values. Occupied slots without an
                                // operation are then marked 3.
                                updateStateMasks(stationMessage, true);
                                // Baseline retention for the source: every occupied position without an operation is marked
                                // as retain (3), so no occupied row is sent with mask 0.
                                try {
                                    // For example, mask [1, 0, 0, 0, 0] with slots [4, 6, -1, -1,
                                    // -1] becomes [1, 3, 0, 0, 0].
                                    Integer[] mask = stationMessage.getStateMask();
                                    if (mask == null) mask = new Integer[]{0,0,0,0,0};
                                    // Prefer IUWESystem mapping (current slot->staff), else live session, else original snapshot
                                    Integer[] stationSlots = null;
                                    // Occupancy comes from IUWESystem first, then the live session
                                    // array, then the snapshot, which is the same order validation
                                    // uses.
                                    try {
                                        IUWESystem sys = null;
                                        try { sys = IGuiceContext.get(IUWESystem.class); } catch (Throwable ignoreSysMissing) {}
                                        if (sys != null) {
                                            stationSlots = sys.getStationUUIDS(currentStation);
                                        }
                                    } catch (Throwable ignore) {}
                                    if (stationSlots == null) {
                                        try { stationSlots = station.getStaffLoggedIn(packingSession.getId()); } catch (Throwable ignore) {}
                                    }
                                    if (stationSlots == null && originalStationStates != null) {
                                        stationSlots = originalStationStates.getOrDefault(currentStation, null);
                                    }
                                    for (int k = 0; k < 5; k++) {
                                        int curMask = (mask != null && k < mask.length && mask[k] != null) ? Math.abs(mask[k]) : 0;
                                        boolean slotOccupied = false;
                                        try {
                                            if (stationSlots != null && k < stationSlots.length) {
                                                Integer v = stationSlots[k];
                                                slotOccupied = (v != null && v > 0);
                                            }
                                        } catch (Throwable ignore) {}
                                        // Only slots with mask 0 are changed, so an existing
                                        // operation on an occupied slot stays as it is.
                                        if (curMask == 0 && slotOccupied) {
                                            // Retain occupied position to satisfy rule: nonzero ops include all existing staff
                                            mask[k] = 3; // retain position
                                        }
                                    }
                                    stationMessage.setStateMask(mask);
                                } catch (Throwable t) {
                                    log.warn("While applying baseline retain masks on source station {}: {}", currentStation, t.toString());
                                }
                            }
                            
                            // Create a fresh outbound message per station to avoid cross-contamination of keys like returnLIOs
                            UWEServerMessage serverMessage = new UWEServerMessage();
                            // The outbound message is built from the incoming message and carries
                            // only the com port and this station's LIO as extra keys.
                            UweServerMessagePropagation.populate(message, serverMessage,  PropagationPolicy.SET_IF_ABSENT);
                            serverMessage.getData().put("comPort", comPort);
                            // Validation runs after these keys are set. If it throws, the chain
                            // fails before publishing, so this station and all later ones are not
                            // sent.
                            serverMessage.getData().put("txMessage", stationMessage);
                            // Compliance gate: ensure station message follows all requested rules; if not, fail hard
                            validateStationMessageCompliance(stationMessage, stationThatSentUID, station, packingSession, originalStationStates, currentStation);

                            // Log the final LIO for this station before queuing
                            log.trace("ℹ️ Final Station [{}] LIO - {}", currentStation, stationMessage.generateMessage());
                            // The TX line is written twice: to a per-port rolling logger named
                            // "uid_" plus the com port under "uids", and to the general "uid"
                            // logger.
                            org.apache.logging.log4j.core.Logger uidGraderLogger = LogUtils.getSpecificRollingLogger("uid_" + comPort,
                                    "uids",
                                    "[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n",
                                    false);
                            uidGraderLogger.info(" TX " + stationMessage.generateMessage());
                            org.apache.logging.log4j.core.Logger uidLogger = LogUtils.getSpecificRollingLogger("uid",
                                    "",
                                    "[%d{yyyy-MM-dd HH:mm:ss.SSS}] [%msg]%n",
                                    false);
                            uidLogger.info(" TX " + stationMessage.generateMessage());

                            // Publishes to the "AddPriorityMessage" channel. The next station runs
                            // only after this step completes.
                            addPriorityMessagePublisher.publish(serverMessage);
                            return Uni.createFrom().voidItem();
                        });
            });
        }
        
        // A chain built from an empty station list simply completes without publishing anything.
        return chain;
    }

    /**
     * Hard compliance validation of the LIO being sent to this station. Throws IllegalStateException if any requirement is violated.
     */
    private void validateStationMessageCompliance(LogInOutGraderMessage msg,
                                                  boolean isSource,
                                                  Station<?> station,
                                                  PackingSession<?> session,
                                                  java.util.Map<Integer, Integer[]> originalStates,
                                                  int stationNumber) {
        // Five fixed slots are required. A null mask or any other length fails immediately.
        Integer[] mask = msg.getStateMask();
        if (mask == null || mask.length != 5) {
            throw new IllegalStateException("LIO validation failed: state mask must have exactly 5 elements");
        }
        // 1) Legal values 0..4 (compared on absolute value)
        for (int k = 0; k < 5; k++) {
            // Null counts as 0 and negatives are judged by their absolute value, so -3 is treated
            // as 3.
            int v = mask[k] == null ? 0 : Math.abs(mask[k]);
            if (v < 0 || v > 4) throw new IllegalStateException("LIO validation failed: illegal mask value " + v + " at position " + k);
        }
        // 2) Placement by role
        for (int k = 0; k < 5; k++) {
            // The sending station may use 0..3 and other stations may use 0, 3 or 4. For example,
            // a 4 on the sending station or a 2 on another station throws.
            int v = mask[k] == null ? 0 : Math.abs(mask[k]);
            if (isSource) {
                if (v == 4) throw new IllegalStateException("LIO validation failed: source station cannot use mask 4 at position " + k);
            } else {
                if (v == 1 || v == 2) throw new IllegalStateException("LIO validation failed: non-source station cannot use mask " + v + " at position " + k);
                // 0,3,4 allowed
            }
        }
        // 3) Complete-state rule: every occupied position must carry a nonzero mask
        Integer[] liveArr = null;
        // Occupancy is looked up in the same order as the baseline marking in
        // processAffectedStations, so slots marked 3 there pass the check here.
        try {
            // Prefer IUWESystem station map when available
            IUWESystem sys = null;
            try { sys = IGuiceContext.get(IUWESystem.class); } catch (Throwable ignore) {}
            if (sys != null) {
                liveArr = sys.getStationUUIDS(stationNumber);
            }
        } catch (Throwable ignore) {}
        if (liveArr == null) {
            try { liveArr = station.getStaffLoggedIn(session.getId()); } catch (Throwable ignore) {}
        }
        if (liveArr == null && originalStates != null) {
            liveArr = originalStates.getOrDefault(stationNumber, null);
        }
        // When no occupancy source is found, both the complete-state check and the name/hex check
        // are skipped.
        if (liveArr != null) {
            for (int k = 0; k < Math.min(5, liveArr.length); k++) {
                Integer occupant = liveArr[k];
                boolean filled = occupant != null && occupant > 0;
                int eff = mask[k] == null ? 0 : Math.abs(mask[k]);
                // For example, occupancy [4, 6, -1, -1, -1] with mask [1, 0, 0, 0, 0] fails at
                // position 1.
                if (filled && eff == 0) {
                    throw new IllegalStateException("LIO validation failed: complete-state rule violated at position " + k + " (occupied slot with mask 0)");
                }
                // If the row carries data (mask>0), both name and hex must be present
                if (eff > 0) {
                    // Names and hex come from the rows filled by processStationStaff. A row with
                    // mask above 0 whose staff could not be resolved therefore fails here.
                    String nm = msg.getNameAt(k);
                    String hx = msg.getHexAt(k);
                    if (Strings.isNullOrEmpty(nm) || Strings.isNullOrEmpty(hx)) {
                        throw new IllegalStateException("LIO validation failed: mask>0 requires name and hex at position " + k);
                    }
                }
            }
        }
    }
    
    /**
     * Fills the five name/hex rows of a station LIO. It clears them, resolves a staff number per
     * position from several slot sources, and chains staff lookups that write each row.
     * chosenSource and hasLogout only affect logging, while the mask read here decides which
     * source wins for logout rows.
     */
    private Uni<Void> processStationStaff(Session session, PackingSession<?> packingSession,
                                          Station<?> station,
                                          int stationNumber,
                                          LogInOutGraderMessage stationMessage,
                                          java.util.Map<Integer, Integer[]> originalStationStates) {
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

        // IUWESystem is optional. A missing binding leaves systemConfig null, and its slot map is
        // then simply not used.
        IUWESystem systemConfig = null;
        try { systemConfig = IGuiceContext.get(IUWESystem.class); } catch (Throwable ignored) {}

        // position -> staff logged in
        java.util.List<Integer> sessionList = null;
        Integer[] sessionArray = null;
        String chosenSource = "none";
        Integer[] systemMapBySlot = null;
        try {
            if (systemConfig != null) {
                // The system's slot map is the first choice for positions that are not logout
                // rows.
                systemMapBySlot = systemConfig.getStationUUIDS(stationNumber);
            }
        } catch (Throwable ignored) {}
        try {
            // A failure reading the session list also skips reading the array, leaving both null.
            sessionList = station.getSessionStaffLoggedIn(packingSession.getId());
            try { sessionArray = station.getStaffLoggedIn(packingSession.getId()); } catch (Throwable ignored) {}
        } catch (Throwable ignored) {}
        // When the list is null or empty, it is rebuilt from the array and padded to at least five
        // with nulls. For example, [3, 7] becomes [3, 7, null, null, null].
        if ((sessionList == null || sessionList.isEmpty())) {
            try {
                Integer[] staffLoggedIn = station.getStaffLoggedIn(packingSession.getId());
                if (staffLoggedIn != null && staffLoggedIn.length > 0) {
                    sessionList = new java.util.ArrayList<>(5);
                    for (int i = 0; i < Math.max(5, staffLoggedIn.length); i++) {
                        Integer v = i < staffLoggedIn.length ? staffLoggedIn[i] : null;
                        sessionList.add(v);
                    }
                    sessionArray = staffLoggedIn;
                    chosenSource = "staffLoggedIn";
                }
            } catch (Throwable ignored) {}
        }
        // Prepare original snapshot mapping as baseline
        Integer[] originalBySlot = null;
        // The snapshot taken before any tags were processed. It is the preferred source for logout
        // rows and the last resort for others.
        try {
            if (originalStationStates != null) {
                originalBySlot = originalStationStates.getOrDefault(stationNumber, null);
            }
        } catch (Throwable ignored) {}
        // chosenSource is only reported in the log line below and does not affect which staff
        // member is resolved.
        if ((sessionList == null || sessionList.isEmpty())) {
            chosenSource = "originalSnapshot";
        }
        // start all empty
        stationMessage.setPerson1("", "", false);
        stationMessage.setPerson2("", "", false);
        stationMessage.setPerson3("", "", false);
        stationMessage.setPerson4("", "", false);
        stationMessage.setPerson5("", "", false);
        // All five rows were cleared just above, so a position whose staff number cannot be
        // resolved, or whose lookup returns null, goes out empty.
        Uni<Void> chain = Uni.createFrom().voidItem();
        // Determine chosen source for names/hex logging and log mapping details if present
        try {
            // Check if this message already includes any logout rows (2 or 4)
            boolean hasLogout = false;
            // Any 2 or 4 in the merged mask makes the log report the original snapshot as the
            // source.
            try {
                Integer[] mk = stationMessage.getStateMask();
                if (mk != null) {
                    for (int k = 0; k < Math.min(5, mk.length); k++) {
                        int v = mk[k] == null ? 0 : Math.abs(mk[k]);
                        if (v == 2 || v == 4) { hasLogout = true; break; }
                    }
                }
            } catch (Throwable ignore) {}
            // The system slot map, when present, is logged in full for diagnosis.
            if (systemMapBySlot != null) {
                chosenSource = "IUWESystem.STATION_UUIDS_MAP";
                try {
                    log.info("IUWESystem slot map for station {} => {}", stationNumber, java.util.Arrays.toString(systemMapBySlot));
                } catch (Throwable ignored) {}
            } else {
                if (sessionList != null && !sessionList.isEmpty() && !"staffLoggedIn".equals(chosenSource)) {
                    chosenSource = "sessionStaffLoggedIn";
                }
            }
            // If message involves logout rows, report the original snapshot as the source
            if (hasLogout) {
                chosenSource = "originalSnapshot";
            }
            log.info("LIO names/hex source for station {}: {}", stationNumber, chosenSource);
        } catch (Throwable ignored) {}
        // Capture final references for lambda usage
        java.util.List<Integer> sessListFinal = sessionList;
        Integer[] sessArrayFinal = sessionArray;
        Integer[] originalBySlotFinal = originalBySlot;
        Station<?> stationFinal = station;
        java.util.UUID sessionIdFinal = packingSession.getId();
        Integer[] systemMapFinal = systemMapBySlot;
        // The mask is captured as merged, before processAffectedStations recomposes it, and it
        // decides which rows count as logouts.
        Integer[] maskFinal = stationMessage.getStateMask();
        // Resolve staff number for a given position. Prefer:
        //  - For logout rows (mask 2 or 4): original snapshot first
        //  - Otherwise: system map, then live, then snapshot, else null
        java.util.function.Function<Integer, Integer> resolveStaffAt = (pos) -> {
            // For example, with mask [4, 0, ...], original [5, ...] and system map [9, ...],
            // position 0 resolves to 5. Without the logout the system map would give 9.
            Integer v = null;
            boolean logoutSlot = false;
            try {
                if (maskFinal != null && pos < maskFinal.length) {
                    int mv = maskFinal[pos] == null ? 0 : Math.abs(maskFinal[pos]);
                    logoutSlot = (mv == 2 || mv == 4);
                }
            } catch (Throwable ignored) {}
            // For logout slots, prefer the original snapshot when it holds a staff number
            if (logoutSlot) {
                // Logout rows take the snapshot's staff number first, so the person leaving is the
                // one named even if the live data has already changed.
                if (originalBySlotFinal != null && pos < originalBySlotFinal.length) {
                    Integer o = originalBySlotFinal[pos];
                    if (o != null && o > 0) return o;
                }
            }
            try {
                if (systemMapFinal != null && pos < systemMapFinal.length) {
                    Integer m = systemMapFinal[pos];
                    if (m != null && m > 0) v = m;
                }
            } catch (Throwable ignored) {}
            try {
                if ((v == null || v <= 0) && sessListFinal != null && pos < sessListFinal.size()) {
                    v = sessListFinal.get(pos);
                }
            } catch (Throwable ignored) {}
            if ((v == null || v <= 0)) {
                try {
                    if (sessArrayFinal != null && pos < sessArrayFinal.length) {
                        v = sessArrayFinal[pos];
                    }
                } catch (Throwable ignored) {}
            }
            if ((v == null || v <= 0)) {
                try {
                    // The live array is read again here, so it can reflect changes made by the
                    // clock actions earlier in this UID pipeline.
                    Integer[] snap = stationFinal.getStaffLoggedIn(sessionIdFinal);
                    if (snap != null && pos < snap.length) {
                        v = snap[pos];
                    }
                } catch (Throwable ignored) {}
            }
            if ((v == null || v <= 0) && originalBySlotFinal != null && pos < originalBySlotFinal.length) {
                v = originalBySlotFinal[pos];
            }
            // Zero, negative and null values all mean an empty position.
            return (v != null && v > 0) ? v : null;
        };
        // Positions are resolved now, but each staff lookup runs only when the chain is
        // subscribed.
        for (int i = 0; i < 5; i++) {
            final int position = i;
            final Integer staffNumber = resolveStaffAt.apply(position);
            if (staffNumber != null && staffNumber > 0) {
                // The lookups run one after another. A null staff leaves that row empty.
                chain = chain.chain(() -> staffService.getStaff(session, staffNumber)
                        .chain(staff -> {
                            if (staff != null) {
                                switch (position) {
                                    case 0 -> stationMessage.setPerson1(staff.getShortName(), staff.getRFIDHex(), false);
                                    case 1 -> stationMessage.setPerson2(staff.getShortName(), staff.getRFIDHex(), false);
                                    case 2 -> stationMessage.setPerson3(staff.getShortName(), staff.getRFIDHex(), false);
                                    case 3 -> stationMessage.setPerson4(staff.getShortName(), staff.getRFIDHex(), false);
                                    case 4 -> stationMessage.setPerson5(staff.getShortName(), staff.getRFIDHex(), false);
                                    default -> {}
                                }
                                try {
                                    log.info("LIO station {} pos {} -> staff {} ({})", stationNumber, position, staffNumber, staff.getShortName());
                                } catch (Throwable ignored) {}
                            }
                            return Uni.createFrom().voidItem();
                        }));
            } else {
                // Empty positions only produce a log line.
                try {
                    log.info("LIO station {} pos {} -> empty", stationNumber, position);
                } catch (Throwable ignored) {}
            }
        }
        return chain;
    }
    
    /**
     * Normalises the mask in place: null becomes 0 and negatives become positive. For example,
     * [-1, null, 2, 0, -3] becomes [1, 0, 2, 0, 3], and a null mask becomes five zeros.
     */
    private void updateStateMasks(LogInOutGraderMessage stationMessage, boolean stationThatSentUID) {
        Integer[] stateMask = stationMessage.getStateMask();
        // If no state mask is provided, initialize it to all zeros
        if (stateMask == null) {
            stateMask = new Integer[] {0, 0, 0, 0, 0};
        }
        for (int j = 0; j < stateMask.length; j++) {
            // Treat null as 0 and turn negative values into their absolute value
            int value = stateMask[j] == null ? 0 : stateMask[j];
            if (value < 0) {
                value = Math.abs(value);
            }
            stateMask[j] = value;
        }
        stationMessage.setStateMask(stateMask);
    }

    /**
     * Error fallback for the sending station: it publishes an LIO that logs everyone out with
     * empty rows, and completes normally whatever happens.
     */
    private Uni<Void> handleErrorAndLogOutGrader(UWEServerMessage message, PackingShed<?> packingShed, int stationNumber) {
        try {
            Server server = findServerForStation(packingShed, stationNumber);
            if (server == null) {
                log.warn("⚠️ Cannot build error LIO — server not found for station {}", stationNumber);
                return Uni.createFrom().voidItem();
            }
            UWEGraderConnectionProperties<?> properties = server.getProperties();
            LogInOutGraderMessage lio = createLogInOutMessage(properties, server);
            // Grader number is station + 1. The mask is set to five 2s next, with all rows
            // cleared.
            lio.setGraderNumber(stationNumber + 1);
            // Disconnect: send all 2s and clear names/hex (is_current false)
            lio.setStateMask(new Integer[] {2, 2, 2, 2, 2});
            lio.setPerson1("", "", false);
            lio.setPerson2("", "", false);
            lio.setPerson3("", "", false);
            lio.setPerson4("", "", false);
            lio.setPerson5("", "", false);

            UWEServerMessage serverMessage = new UWEServerMessage();
            UweServerMessagePropagation.populate(message, serverMessage,  PropagationPolicy.SET_IF_ABSENT);
            serverMessage.getData().put("comPort", server.getConnection().getComPort());
            serverMessage.getData().put("txMessage", lio);
            // Published directly rather than chained, so it goes out even though the UID pipeline
            // stopped.
            addPriorityMessagePublisher.publish(serverMessage);
        } catch (Throwable e) {
            // Every exception is swallowed and logged, and the caller always receives a completed
            // void Uni.
            log.error("❌ Cannot append clock-out LIO on error: {}", e.getMessage(), e);
        }
        return Uni.createFrom().voidItem();
    }
    
    /**
     * Parses "HHmm" or "HHmmss" into a time on today's date. For example, "0715" gives 07:15:00
     * and "071530" gives 07:15:30. Any length other than six ignores everything after the fourth
     * character.
     */
    private java.time.LocalDateTime getTime(String timeString)
    {
        String hour = timeString.substring(0, 2);
        String minute = timeString.substring(2, 4);
        String second = "00";
        boolean withSeconds = false;
        if (timeString.length() == 6) {
            second = timeString.substring(4, 6);
            withSeconds = true;
        }
        // The date always comes from the server's current day, not from the acknowledgement.
        java.time.LocalDate day = java.time.LocalDate.now();
        return day.atStartOfDay().plusHours(Long.parseLong(hour)).plusMinutes(Long.parseLong(minute)).plusSeconds(Long.parseLong(second));
    }

}
