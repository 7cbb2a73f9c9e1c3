/*
 * Decides what a staff clock event at a station means: clock in, clock out, or a repeat of an
 * event already recorded. It carries the decision out through the request clock-in and clock-out
 * actions, then sends the resulting grader log-in/out messages as priority messages. perform
 * validates and parses staffNumber, stationNumber and receivedTime, resolves the GraderSystem
 * identity and calls processClockingEvent. That method loads the staff member, asks
 * checkActionToPerform for a ClockInAction and runs the matching branch. The incoming message is
 * shared state: checkActionToPerform writes startTime and endTime into its data, and the same
 * message is handed to the delegated actions. Collected log-in/out messages are then grouped by
 * station, merged, given a com port where one can be found, and published once per affected
 * station.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.actions.ClockInAction;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Action that determines the clock in/out event for a staff member.
 * This action analyzes the current timesheet state and determines what action should be taken:
 * clock in, clock out, or a duplicate entry that needs no action.
 *
 * Clock in and clock out are delegated to the matching request actions, and the resulting
 * grader log in/out messages are published as priority messages.
 */
@Log4j2
public class DetermineClockingEventAction extends DefaultStaffAction<DetermineClockingEventAction> {

    /**
     * Publisher used only by the four private helpers at the end of the class. Each helper sends a
     * StaffIdentifiableAction built from this action's server message.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    /**
     * Receives one outbound message per affected station, carrying the merged grader log-in/out
     * message under txMessage and, when known, its comPort.
     */
    @Inject
    @Named("AddPriorityMessage")
    private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.info("🔄 Determining Time Sheet for Clock In Check - Session: {}", session.hashCode());

        try {
            // The group routing is written onto the incoming message before any validation, so it
            // stays on the message even when a key check below fails.
            message.setGroupName(UWEWebSocketGroups.SessionTimeSheetsListWebUpdates.toString());
            message.setSendToGroup(true);
            // Check required keys in message data
            if (!message.getData().containsKey("staffNumber")) {
                log.error("❌ Missing staffNumber in message data");
                return Uni.createFrom().failure(new IllegalArgumentException("Missing staffNumber in message data"));
            }
            if (!message.getData().containsKey("stationNumber")) {
                log.error("❌ Missing stationNumber in message data");
                return Uni.createFrom().failure(new IllegalArgumentException("Missing stationNumber in message data"));
            }
            if (!message.getData().containsKey("receivedTime")) {
                log.error("❌ Missing receivedTime in message data");
                return Uni.createFrom().failure(new IllegalArgumentException("Missing receivedTime in message data"));
            }

            // Extract required data from message
            Integer staffId = Integer.valueOf(message.getData().get("staffNumber").toString());
            Integer stationNumber = Integer.parseInt(message.getData().get("stationNumber").toString());
            // receivedTime must parse as an ISO offset date-time, so a value without a zone offset
            // throws DateTimeParseException here. The same raw string is later copied into
            // startTime or endTime by checkActionToPerform.
            OffsetDateTime atTime = OffsetDateTime.parse(message.getData().get("receivedTime").toString());

            log.debug("ℹ️ Processing clocking event for staff: {}, station: {}, time: {}", staffId, stationNumber, atTime);

            // Get enterprise and system tokens for authentication
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise ->
                    IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system ->
                            IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processClockingEvent(session, message, staffId, stationNumber, atTime, system, identityToken))
                        )
                );
        } catch (Exception e) {
            // Reached only by exceptions thrown before the lookup chain is returned, mainly the
            // parsing above. Failures inside the chain reach the caller through the Uni.
            log.error("❌ Unexpected error in perform method: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Checked exceptions from perform become a failed Uni here.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processClockingEvent(Mutiny.Session session, UWEServerMessage message,
                                          Integer staffId, Integer stationNumber,
                                          OffsetDateTime atTime, ISystems<?, ?> system, UUID... identityToken) {
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        return staffService.getStaff(session, staffId)
            .chain(packingStaff -> {
                // An unknown staff number fails the whole event before any timesheet check runs or
                // any message is produced.
                if (packingStaff == null) {
                    log.error("❌ Staff not found for ID: {}", staffId);
                    return Uni.createFrom().failure(new IllegalStateException("Cannot find staff. ID: " + staffId));
                }

                // Enable capture of outbound LIOs on the original message
                message.getData().put("returnLIOs", true);
                // Determine which action to perform based on current state
                return checkActionToPerform(session, message, packingStaff, staffId, stationNumber, atTime, system, identityToken)
                    .chain(action -> {
                        // A null action, which checkActionToPerform returns when the session has
                        // no such station, matches none of the branches below. It falls into the
                        // duplicate/no-op logging branch.
                        log.info("🔄 Processing action: {}", action);

                        // Common space to hold responses from action executions
                        final java.util.List<za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage> collected = new java.util.ArrayList<>();

                        // Delegate to specialized actions for clock-in/clock-out execution
                        Uni<Void> flow;
                        // ClockIn and ClockInAndNotify both run RequestClockInAction on the shared
                        // message. They copy its getReturnLIOs result into collected only once
                        // perform's Uni has completed; a failure skips both the copy and the
                        // publishing stage.
                        if (action == ClockInAction.ClockIn) {
                            RequestClockInAction rcia = IGuiceContext.get(RequestClockInAction.class);
                            rcia.setServerMessage(message);
                            try {
                                flow = rcia.perform(session, message)
                                        .invoke(() -> collected.addAll(rcia.getReturnLIOs()));
                            } catch (Exception e) {
                                // Only checked exceptions thrown synchronously by perform are
                                // caught here, and they fail this event without touching
                                // collected.
                                log.error("❌ Error executing RequestClockInAction: {}", e.getMessage(), e);
                                return Uni.createFrom().failure(e);
                            }
                        } else if (action == ClockInAction.ClockOut) {
                            // Switch to clock out request behavior
                            RequestClockOutAction rcoa = IGuiceContext.get(RequestClockOutAction.class);
                            rcoa.setServerMessage(message);
                            try {
                                // A plain ClockOut adds nothing to collected, so the publishing
                                // stage finds no messages and sends nothing for this event.
                                flow = rcoa.perform(session, message);
                            } catch (Exception e) {
                                log.error("❌ Error executing RequestClockOutAction: {}", e.getMessage(), e);
                                return Uni.createFrom().failure(e);
                            }
                        } else if (action == ClockInAction.ClockOutAndNotify) {
                            // Execute RequestClockOutAction
                            RequestClockOutAction rcoa = IGuiceContext.get(RequestClockOutAction.class);
                            rcoa.setServerMessage(message);
                            try {
                                // Collect the log-out LIO while the station slots still hold the staff member
                                Uni<Void> clockedOut = rcoa.perform(session, message);
                                // getLogOutLio is subscribed first and clockedOut only after it
                                // through chain. Any work the clock-out Uni defers until
                                // subscription therefore happens after the log-out message is
                                // captured. The Uni itself was created on the line above, so
                                // whatever perform does before returning has already run.
                                flow = IGuiceContext.get(ClockOutAction.class).getLogOutLio(session, message, stationNumber, staffId, false, false, system, identityToken)
                                        .invoke(collected::add)
                                        .chain(() -> clockedOut);
                            } catch (Exception e) {
                                log.error("❌ Error executing RequestClockOutAction: {}", e.getMessage(), e);
                                return Uni.createFrom().failure(e);
                            }
                        } else if (action == ClockInAction.ClockInAndNotify) {
                            // Execute RequestClockInAction
                            RequestClockInAction rcia = IGuiceContext.get(RequestClockInAction.class);
                            // Same flow as ClockIn: the two outcomes differ only in what
                            // checkActionToPerform decided, not in how they are executed here.
                            rcia.setServerMessage(message);
                            try {
                                flow = rcia.perform(session, message)
                                        .invoke(() -> collected.addAll(rcia.getReturnLIOs()));
                            } catch (Exception e) {
                                log.error("❌ Error executing RequestClockInAction/ClockInAction: {}", e.getMessage(), e);
                                return Uni.createFrom().failure(e);
                            }
                        } else {
                            // Duplicate or no-op — log details for traceability without throwing
                            try {
                                // These keys are read only for the log line. Any of them may be
                                // absent, in which case null is logged.
                                Object uidPos = (message.getData() != null) ? message.getData().get("uidPosition") : null;
                                Object staffPos = (message.getData() != null) ? message.getData().get("staffPosition") : null;
                                Object ossObj = (message.getData() != null) ? message.getData().get("originalStationStates") : null;
                                String snapshot = null;
                                // originalStationStates is summarised only when it is a Map whose
                                // entry for this station is an Integer array or a List. Any other
                                // shape leaves snapshot null.
                                if (ossObj instanceof java.util.Map<?, ?> map) {
                                    Object state = map.get(stationNumber);
                                    if (state == null) {
                                        state = map.get(stationNumber.intValue());
                                    }
                                    if (state instanceof Integer[] arr) {
                                        snapshot = java.util.Arrays.toString(arr);
                                    } else if (state instanceof java.util.List<?> list) {
                                        snapshot = list.toString();
                                    }
                                }
                                log.info("\ud83d\udec8 Clock event duplicate/no-op — action={} staffId={} station={} uidPosition={} staffPosition={} snapshot={}",
                                        action, staffId, stationNumber, uidPos, staffPos, snapshot);
                            } catch (Throwable t) {
                                // Logging problems are caught as Throwable, so a duplicate event
                                // still completes normally with a void item.
                                log.debug("No-op logging failed: {}", t.toString());
                            }
                            flow = Uni.createFrom().voidItem();
                        }
                        // The merge and publish stage runs only after the delegated action's Uni
                        // completes, so collected holds everything the branch added.
                        return flow
                            .chain(() -> {
                                // Build station-aware collector and merge by grader and UID
                                za.co.pelbeto.server.scoping.internal.StationLIOs stationLIOs = new za.co.pelbeto.server.scoping.internal.StationLIOs();
                                for (za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage l : collected) {
                                    if (l == null) continue;
                                    // graderNumber is one-based and the collector index
                                    // zero-based, so grader 3 goes to index 2. A message with no
                                    // grader number goes to index stationNumber: station 5 gives
                                    // (5 + 1) - 1 = 5.
                                    int st = (l.getGraderNumber() == null ? stationNumber.intValue() + 1 : l.getGraderNumber().intValue()) - 1;
                                    stationLIOs.addMessage(st, l);
                                }

                                // Stations that need a com port lookup are published one after another
                                Uni<Void> pending = Uni.createFrom().voidItem();
                                // For each station, merge messages and publish one outbound priority message
                                for (Integer st : stationLIOs.getAffectedStations()) {
                                    // pending starts as a completed Uni, and each station without
                                    // a com port appends its lookup to it. Those lookups and their
                                    // publishes run one after another, in the order
                                    // getAffectedStations returns, when the returned Uni is
                                    // subscribed.
                                    java.util.List<za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage> list = stationLIOs.getMessages(st);
                                    if (list == null || list.isEmpty()) continue;
                                    // Defensive: sort by UID position to ensure deterministic merge order
                                    list.sort((a, b) -> {
                                        Integer ua = a.getUidPosition();
                                        Integer ub = b.getUidPosition();
                                        if (ua == null && ub == null) return 0;
                                        // Messages without a UID position sort after all
                                        // positioned ones. For example, positions 2, null, 1
                                        // become 1, 2, null, so the lowest position becomes the
                                        // merge base.
                                        if (ua == null) return 1;
                                        if (ub == null) return -1;
                                        return Integer.compare(ua, ub);
                                    });

                                    // The first sorted message is the base and is changed in place
                                    // as the rest are merged into it. The flag tells merge whether
                                    // this index equals the incoming station number. A merge that
                                    // throws is skipped and the loop goes on with the next
                                    // message.
                                    za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage combined = list.get(0);
                                    for (int i = 1; i < list.size(); i++) {
                                        try {
                                            combined.merge(list.get(i), st.intValue() == stationNumber.intValue());
                                        } catch (Exception ignored) {}
                                    }

                                    // Create one priority message per station
                                    UWEServerMessage out = new UWEServerMessage();
                                    // Each per-station message starts empty and takes fields from
                                    // the original message only where it has none yet.
                                    UweServerMessagePropagation.populate(message, out, PropagationPolicy.SET_IF_ABSENT);
                                    Integer comPortVal = combined.getComPort();
                                    // When the merged message already has a com port, that station
                                    // is published at once during the loop, ahead of every station
                                    // that still needs a lookup.
                                    if (comPortVal != null) {
                                        out.getData().put("comPort", comPortVal);
                                        out.getData().put("txMessage", combined);
                                        addPriorityMessagePublisher.publish(out);
                                    } else {
                                        // Without a com port, the grader number is taken from the
                                        // merged message or, failing that, derived back from the
                                        // index, so index 4 gives grader 5.
                                        int graderNumber = combined.getGraderNumber() != null ? combined.getGraderNumber().intValue() : st.intValue() + 1;
                                        pending = pending.chain(() -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                .invoke(farm -> {
                                                    // A missing farm or packing shed only skips the com
                                                    // port lookup; the next invoke still publishes the
                                                    // message, just without comPort.
                                                    if (farm == null) return;
                                                    za.co.pelbeto.client.packshed.PackingShed<?> ps = farm.getPackingShed(message.getPackshedId());
                                                    if (ps == null) return;
                                                    Server target = null;
                                                    // The first server in iteration order that owns a
                                                    // grader with this number supplies the connection's
                                                    // com port. The inner break only leaves the grader
                                                    // loop, so the outer check stops the server loop.
                                                    for (Server srv : ps.getServers()) {
                                                        for (Grader g : srv.getGraders()) {
                                                            if (g.getGraderNumber() != null && g.getGraderNumber().intValue() == graderNumber) {
                                                                target = srv;
                                                                break;
                                                            }
                                                        }
                                                        if (target != null) break;
                                                    }
                                                    // No matching server, or a server without a
                                                    // connection, leaves comPort unset, and the message
                                                    // is still published below.
                                                    if (target != null && target.getConnection() != null) {
                                                        int cp = target.getConnection().getComPort();
                                                        combined.setComPort(cp);
                                                        out.getData().put("comPort", cp);
                                                    }
                                                })
                                                .invoke(() -> {
                                                    // txMessage is put only here, after the lookup, so
                                                    // it carries any com port set on combined above.
                                                    out.getData().put("txMessage", combined);
                                                    addPriorityMessagePublisher.publish(out);
                                                })
                                                .replaceWithVoid());
                                    }
                                }
                                // The returned Uni completes once every deferred lookup has
                                // published. A failed farm lookup fails it and skips the lookups
                                // queued after it.
                                return pending;
                            })
                            .onItem().invoke(() -> log.trace("✅ Successfully processed clocking action"))
                            .onFailure().invoke(e -> log.error("❌ Error processing clocking action: {}", e.getMessage(), e));
                    });
            });
    }

    /**
     * Determines the appropriate action to take based on the staff member's timesheet state.
     *
     * @param session The Hibernate session
     * @param message The server message for the clock event
     * @param packingStaff The staff record
     * @param staffNumber The staff number
     * @param stationNumber The station number
     * @param atTime The time of the clock event
     * @param system The system
     * @param identityToken Identity tokens for authentication
     * @return Uni containing the action to perform
     */
    public Uni<ClockInAction> checkActionToPerform(Mutiny.Session session, UWEServerMessage message, PackingStaff packingStaff, Integer staffNumber, Integer stationNumber, OffsetDateTime atTime,
                                                   ISystems<?, ?> system,
                                                   UUID... identityToken) {
        // The decision runs in this order. No station gives null. A logged-in timesheet on the
        // same station gives a clock out, unless the time matches its start or end exactly.
        // Otherwise, including a timesheet on another station, the event is a clock in, with the
        // notify variant when the staff number is not yet in the station's logged-in list for this
        // session.
        log.trace("🔍 Checking Logged In - Determine Event");
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
            .chain(farm -> {
                farm.getPackingShed(message.getPackshedId());

                // The packing session comes from the message's session ID alone, and its ID scopes
                // both the logged-in check and the station's logged-in list.
                return packingSessionService.getSession(session, message.getPackingSessionId())
                    .chain(packingSession -> {
                        // Check if staff is logged in at this time
                        return timesheetService.isLoggedIn(session, packingSession.getId(), packingStaff.getStaffId(), atTime)
                            .chain(staffTimesheet -> {
                                // The timesheet is fetched before the station is checked, so an
                                // unknown station still costs the logged-in query but ends the
                                // decision with a null item.
                                Station<?> station = packingSession.getStation(stationNumber);

                                if (station == null) {
                                    return Uni.createFrom().item(null);
                                }
                                UWEServerMessage serverMessage = new UWEServerMessage();
                                UweServerMessagePropagation.populate(message, serverMessage, PropagationPolicy.SET_IF_ABSENT);
                                serverMessage.setSendToGroup(true);
                                serverMessage.setGroupName("SessionTimeSheetsListWebUpdates");
                                // staffTimesheet is what isLoggedIn returns for the staff's ID at
                                // atTime, or null when there is none.
                                if (staffTimesheet != null) {
                                    List<Integer> sessionStaffLoggedIn = station.getSessionStaffLoggedIn(packingSession.getId());

                                    // Check if staff is logged in to the same station
                                    if (staffTimesheet.getStationNumber().equals(stationNumber)) {
                                        // OffsetDateTime.equals compares both local time and
                                        // offset, so the same instant written with a different
                                        // offset is not treated as a duplicate. An open timesheet
                                        // with a null end never equals atTime, so only a match
                                        // with its start counts as a duplicate.
                                        if(!staffTimesheet.getStartDateTime().equals(atTime) && !atTime.equals(staffTimesheet.getEndDateTime()))
                                        {
                                            // For a clock out, startTime is the existing
                                            // timesheet's start in ISO date-time form and endTime
                                            // is the raw receivedTime string. Both are written
                                            // into the shared message that is then passed to
                                            // RequestClockOutAction.
                                            message.getData().put("startTime", staffTimesheet.getStartDateTime().format(DateTimeFormatter.ISO_DATE_TIME));
                                            message.getData().put("endTime", message.getData().get("receivedTime"));
                                            return Uni.createFrom().item(ClockInAction.ClockOutAndNotify);
                                        }else {
                                            // Duplicate entry: check if the incoming time is the same as the start datetime
                                            log.info("⚠️ Duplicate UID entry detected. Timesheet that starts or ends at this exact time detected");
                                            // An exact start match means the clock-in was already
                                            // recorded; otherwise the time matched the end, so the
                                            // clock-out was.
                                            if(staffTimesheet.getStartDateTime().equals(atTime))
                                            {
                                                return Uni.createFrom().item(ClockInAction.DuplicateClockInAction);
                                            }else
                                            {
                                                return Uni.createFrom().item(ClockInAction.DuplicateClockAction);
                                            }
                                        }

                                    } else {
                                        // When the staff member is logged in on another station,
                                        // the new time becomes startTime, and the event is a clock
                                        // in at this station rather than a clock out of the other
                                        // one.
                                        message.getData().put("startTime", message.getData().get("receivedTime"));
                                        if(!sessionStaffLoggedIn.contains(staffNumber)) {
                                            return Uni.createFrom().item(ClockInAction.ClockInAndNotify);
                                        }
                                        return Uni.createFrom().item(ClockInAction.ClockIn);
                                    }
                                }
                                // When no timesheet exists at atTime, the same clock-in rule
                                // applies as in the other-station case.
                                message.getData().put("startTime", message.getData().get("receivedTime"));
                                List<Integer> sessionStaffLoggedIn = station.getSessionStaffLoggedIn(packingSession.getId());
                                // contains compares with Integer.equals, so a staff number present
                                // in the list selects ClockIn and a missing one selects
                                // ClockInAndNotify.
                                if(!sessionStaffLoggedIn.contains(staffNumber))
                                {
                                    return Uni.createFrom().item(ClockInAction.ClockInAndNotify);
                                }
                                return Uni.createFrom().item(ClockInAction.ClockIn);
                            });
                    });
            });
    }
    /**
     * Wraps the message from getServerMessage in a StaffIdentifiableAction marked RequestClockIn
     * and publishes it on StaffUpdate. The Uni completes at once and does not wait for any
     * handler, and staff is used only in the log line.
     */
    private Uni<Void> requestClockIn(PackingStaff staff) {
        try {
            StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(getServerMessage());
            action.setStaffAction(StaffAction.RequestClockIn);
            staffUpdatePublisher.publish(action);

            log.trace("📤 Published request clock in for staff: {}", staff.getFullName());
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error publishing request clock in: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Same as requestClockIn, but marks the action ClockIn.
     */
    private Uni<Void> lioClockIn(PackingStaff staff) {
        try {
            StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(getServerMessage());
            action.setStaffAction(StaffAction.ClockIn);
            staffUpdatePublisher.publish(action);

            log.trace("📤 Published LIO clock in for staff: {}", staff.getFullName());
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error publishing LIO clock in: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Same pattern, marked RequestClockOut.
     */
    private Uni<Void> requestClockOut(PackingStaff staff) {
        try {
            StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(getServerMessage());
            action.setStaffAction(StaffAction.RequestClockOut);
            staffUpdatePublisher.publish(action);

            log.trace("📤 Published request clock out for staff: {}", staff.getFullName());
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error publishing request clock out: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Same pattern, marked ClockOut.
     */
    private Uni<Void> lioClockOut(PackingStaff staff) {
        try {
            StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(getServerMessage());
            action.setStaffAction(StaffAction.ClockOut);
            staffUpdatePublisher.publish(action);

            log.trace("📤 Published LIO clock out for staff: {}", staff.getFullName());
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error publishing LIO clock out: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
}
