/*
 * Handles a delete-timesheet request arriving on the event bus. Inside one database transaction it
 * reads the timesheet id and staff number from the message data, resolves the farm through the
 * enterprise and grader-system chain, and loads the packing session and then the timesheet. It
 * then looks up the staff member and publishes a RemoveTimesheet action on the StaffUpdate
 * publisher. Nothing in consume deletes a row: it checks that the timesheet exists and forwards
 * the action. The event handler replies "success" once consume completes, or fails the message
 * with code 500 and the error text.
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

import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Listener that handles deleting staff timesheets
 */
@Log4j2
public class DeleteStaffTimeSheetListener extends DefaultStaffListener
{
    /**
     * Publisher for the StaffUpdate channel; consume sends exactly one RemoveTimesheet action
     * through it for each request that passes every lookup.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;
    
    /**
     * Bus entry point. The whole consume pipeline runs inside withTransaction, so a failure
     * anywhere in it rolls the transaction back and reaches the onFailure branch, which answers
     * the requester with code 500. The "success" reply is sent only after the pipeline completes.
     */
    @VertxEventDefinition("DeleteTimesheetRequestListener")
    public Uni<Void> handleDeleteTimesheetRequest(Message<UWEServerMessage> message) {
        log.trace("🔔 Delete timesheet request event received");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete timesheet request with session: {}", session.hashCode());
                    return consume(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process delete timesheet request event", err);
                    message.fail(500, "DeleteTimesheetRequestListener - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("🗑️ Processing timesheet deletion for farm ID: {}", serverMessage.getFarmId());
        
        // Get the timesheet ID and staff number from the message
        UUID timesheetId;
        Integer staffNumber;
        
        try {
            // Both values are read from the data map as strings. A missing key throws
            // NullPointerException on toString, and a malformed UUID or a non-numeric number such
            // as "12a" also throws. Either case becomes a failed Uni with IllegalArgumentException
            // before any database work starts, while "42" becomes staff number 42.
            timesheetId = UUID.fromString(serverMessage.getData().get("timeSheetId").toString());
            staffNumber = Integer.valueOf(serverMessage.getData().get("staffNumber").toString());
        } catch (Exception e) {
            log.error("❌ Invalid timesheet ID or staff number in message data", e);
            return Uni.createFrom().failure(new IllegalArgumentException("Invalid timesheet ID or staff number"));
        }
        
        return getFarmWithEnterpriseChain(session, serverMessage)
                .chain(farm -> {
                    // A null farm stops the chain with IllegalStateException, which the handler
                    // turns into a 500 reply.
                    if (farm == null) {
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }
                    farm.getPackingShed(serverMessage.getPackshedId());
                    
                    return packingSessionService.getSession(session, serverMessage.getPackingSessionId())
                            .chain(packingSession -> {
                                // The service is resolved from the injector at this point in the
                                // chain rather than taken from the inherited field.
                                IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                                
                                // Look up the timesheet to delete
                                return staffTimesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timesheetId)
                                        .chain(sessionTimeSheet -> {
                                            // The timesheet must exist for this packing session,
                                            // staff number and id; otherwise the request fails and
                                            // no action is published.
                                            if (sessionTimeSheet == null) {
                                                log.error("❌ Staff timesheet not found for ID: {} and staff number: {}", timesheetId, staffNumber);
                                                return Uni.createFrom().failure(new IllegalStateException("Staff timesheet not found"));
                                            }
                                            
                                            

                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                            return staffService.getStaff(session, sessionTimeSheet.getStaffMemberNumber())
                                                    .chain(packingStaff -> {
                                                        // A missing staff record is only logged, and the
                                                        // RemoveTimesheet action below is still published.
                                                        if (packingStaff == null) {
                                                            log.warn("⚠️ Staff not found for number: {}", sessionTimeSheet.getStaffMemberNumber());
                                                        }
                                                        // The action is built from the incoming server
                                                        // message rather than from the loaded timesheet, and
                                                        // is marked RemoveTimesheet so the StaffUpdate side
                                                        // knows which operation to run.
                                                        StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction<>(serverMessage);
                                                        staffAction.setStaffAction(StaffAction.RemoveTimesheet);
                                                        log.trace("📤 Publishing remove timesheet for staff number: {} and timesheet ID: {}", staffNumber, timesheetId);
                                                        // Send a remove timesheet action to the staff update listener
                                                        staffUpdatePublisher.publish(staffAction);
                                                        
                                                        // The chain completes once the publish call returns.
                                                        // The outer onItem and onFailure hooks only log, and
                                                        // replaceWithVoid keeps the result type Void.
                                                        return Uni.createFrom().voidItem();
                                                    });
                                        });
                            });
                })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed timesheet deletion");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Error processing timesheet deletion", err);
                })
                .replaceWithVoid();
    }
}
