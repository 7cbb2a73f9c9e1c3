/*
 * Handles an event-bus request to update one staff timesheet. The request handler opens a
 * transaction and delegates to consume, which resolves a chain in order: farm, packing shed,
 * packing session, staff number, timesheet, staff record. Each missing link ends the chain as a
 * failed Uni. On success, consume copies the timesheet's staff and station numbers into the
 * message data and publishes an UpdateTimesheet action through the "StaffUpdate" publisher. The
 * caller then receives "success", or a 500 failure carrying the error text.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

@Log4j2
public class UpdateStaffTimeSheetListener
        extends DefaultStaffListener {


    /**
     * Destination for the update action; consume publishes to it at most once per message, and
     * only after every lookup has succeeded.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;


    /**
     * The reply is sent only after the whole consume chain has finished, so the caller sees either
     * one success reply or one failure.
     */
    @VertxEventDefinition("UpdateTimesheetRequestListener")
    public Uni<Void> handleUpdateTimesheetRequestListener(Message<UWEServerMessage> message) {

        log.info("\ud83d\udd14 Update timesheet request event received");
        // The session factory is looked up from the injector on every request rather than held as
        // a field.
        var factory = IGuiceContext.get(Mutiny.SessionFactory.class);

        // The whole consume chain, including the publish, runs in one transaction. A failure
        // anywhere in it fails the transaction, which then reaches the failure handler below.
        return factory.withTransaction(session -> {
                    var msg = message.body();
                    log.debug("\ud83c\udfdb\ufe0f Processing update timesheet request with session: {}", session.hashCode());
                    return consume(session, msg);
                })
                .onItem().invoke(() -> {
                    // Reached only when the transaction completes without error.
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("\u274c Failed to process update timesheet request event", err);
                    // Every failure, whether a validation error or a missing entity, is reported
                    // with the same code 500 and the exception message appended.
                    message.fail(500, "UpdateTimesheetRequestListener - " + err.getMessage());
                });
    }



    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message){
        log.debug("\ud83d\udccb Processing update timesheet for farm ID: {}", message.getFarmId());

        final UUID timesheetId;
        // A missing key yields String.valueOf(null), that is "null", which fails to parse. So an
        // absent id and a malformed id such as "abc" both end in the same "Invalid timesheet ID"
        // failure.
        try { timesheetId = UUID.fromString(String.valueOf(message.getData().get("timeSheetId"))); } catch (Exception e) {
            log.error("\u274c Invalid timesheet ID in message data: {}", message.getData().get("timeSheetId"), e);
            return Uni.createFrom().failure(new IllegalArgumentException("Invalid timesheet ID"));
        }

        // Absent keys stay null instead of becoming "null", so the branches below can tell a
        // missing identifier from a malformed one.
        final String rawStaffNumber = message.getData().get("staffNumber") != null ? String.valueOf(message.getData().get("staffNumber")) : null;
        final String rawStaffId = message.getData().get("staffId") != null ? String.valueOf(message.getData().get("staffId")) : null;

        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }
                    // The shed is looked up on the loaded farm by the packshed id from the
                    // message.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("\u274c Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Packing shed not found"));
                    }

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(ps -> {
                                if (ps == null) {
                                    log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                }

                                // Resolve staffNumber before fetching timesheet
                                var staffService = (IStaffService<?>) IGuiceContext.get(IStaffService.class);
                                io.smallrye.mutiny.Uni<Integer> staffNumberUni;
                                // A numeric staffNumber is used as is, for example "42" gives 42.
                                // A non-numeric one such as "A12" falls back to loading the staff
                                // by staffId and taking its getStaffId value. It fails only if no
                                // staffId is supplied either.
                                if (rawStaffNumber != null) {
                                    try {
                                        Integer parsed = Integer.valueOf(rawStaffNumber);
                                        staffNumberUni = io.smallrye.mutiny.Uni.createFrom().item(parsed);
                                    } catch (NumberFormatException nfe) {
                                        if (rawStaffId != null) {
                                            // A staff record that comes back null is turned into a
                                            // failure, so map never sees null.
                                            staffNumberUni = staffService.getStaff(session, UUID.fromString(rawStaffId))
                                                    .onItem().ifNull().failWith(new IllegalArgumentException("Staff not found for staffId"))
                                                    .map(PackingStaff::getStaffId);
                                        } else {
                                            log.error("\u274c Invalid staffNumber provided and no staffId to fall back on: {}", rawStaffNumber, nfe);
                                            return Uni.createFrom().failure(new IllegalArgumentException("Invalid staffNumber"));
                                        }
                                    }
                                } else if (rawStaffId != null) {
                                    try {
                                        // When only staffId is given, an unparsable UUID is caught
                                        // here and returned as a failed Uni instead of being
                                        // thrown.
                                        staffNumberUni = staffService.getStaff(session, UUID.fromString(rawStaffId))
                                                .onItem().ifNull().failWith(new IllegalArgumentException("Staff not found for staffId"))
                                                .map(PackingStaff::getStaffId);
                                    } catch (Exception e) {
                                        log.error("\u274c Invalid staffId UUID provided: {}", rawStaffId, e);
                                        return Uni.createFrom().failure(new IllegalArgumentException("Invalid staffId"));
                                    }
                                } else {
                                    log.error("\u274c No staffNumber or staffId provided in message data");
                                    return Uni.createFrom().failure(new IllegalArgumentException("Missing staff identifier"));
                                }

                                // The service is fetched only after staff resolution has produced
                                // a Uni, since the early-return branches above never need it.
                                IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                                // The timesheet must match all three keys: the packing session's
                                // id, the resolved staff number and the timesheet id.
                                return staffNumberUni.chain(resolvedStaffNumber ->
                                        timesheetService.getStaffTimeSheet(session, ps.getId(), resolvedStaffNumber, timesheetId)
                                        .chain(sessionTimeSheet -> {
                                            if (sessionTimeSheet == null) {
                                                log.error("\u274c Staff timesheet not found for ID: {} and staff number: {}", timesheetId, resolvedStaffNumber);
                                                return Uni.createFrom().failure(new IllegalStateException("Staff timesheet not found"));
                                            }

                                            // These writes overwrite the incoming identifiers with
                                            // the values stored on the timesheet. As a result, the
                                            // published action carries the timesheet's staff and
                                            // station numbers whichever identifier the request
                                            // used.
                                            message.getData().put("staffNumber", sessionTimeSheet.getStaffMemberNumber());
                                            message.getData().put("stationNumber", sessionTimeSheet.getStationNumber());

                                            return staffService.getStaff(session, sessionTimeSheet.getStaffMemberNumber())
                                                    .chain(staff -> {
                                                        // A missing staff record only logs a warning; the
                                                        // action is still published, because it is built
                                                        // from the message rather than from the staff
                                                        // entity.
                                                        if(staff == null){
                                                            log.warn("\u26a0\ufe0f Staff not found for number: {}", sessionTimeSheet.getStaffMemberNumber());
                                                        }
                                                        // The action is built from the message after the
                                                        // data edits above, so it includes the updated
                                                        // staffNumber and stationNumber.
                                                        StaffIdentifiableAction<?> action = new StaffIdentifiableAction<>(message);
                                                        action.setStaffAction(StaffAction.UpdateTimesheet);

                                                        log.info("\ud83d\udce4 Publishing update timesheet for staff number: {} and timesheet ID: {}",
                                                                sessionTimeSheet.getStaffMemberNumber(), timesheetId);
                                                        // The publish happens inside the transaction, before
                                                        // the commit. A later commit failure would still
                                                        // report an error to the caller after the action has
                                                        // been sent.
                                                        staffUpdatePublisher.publish(action);

                                                        return Uni.createFrom().voidItem();
                                                    });
                                        }));
                            });
                })
                .onItem().invoke(() -> log.trace("\u2705 Successfully processed update timesheet"))
                .onFailure().invoke(err -> log.error("\u274c Error processing update timesheet", err));
    }
}
