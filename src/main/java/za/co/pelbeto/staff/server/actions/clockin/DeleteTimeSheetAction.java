/*
 * Removes one staff timesheet from a packing session and then notifies a calendar listener.
 * perform resolves the enterprise for this application, then the GraderSystem system and its
 * identity token, and passes them to processDeleteTimesheet. That method reads timeSheetId and
 * staffNumber from the message data and checks in turn that the farm, packing shed, packing
 * session and timesheet exist. It then removes the timesheet and publishes the message. A null
 * result from any lookup fails the returned Uni with an IllegalStateException, so nothing is
 * removed or published unless every step succeeds.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Action for deleting/removing timesheet records.
 * Handles the removal of timesheets and notifies relevant listeners.
 * Implements reactive patterns for delete operations.
 */
@Log4j2
@StaffActionable(StaffAction.RemoveTimesheet)
public class DeleteTimeSheetAction extends DefaultStaffAction<DeleteTimeSheetAction> {

    /**
     * Publisher for the deletion notice. processDeleteTimesheet sends it the original message only
     * after the timesheet has been removed, with the removed record added under timeSheet.
     */
    @Inject
    @Named("DeleteTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> deleteTimeSheetToCalendarListenerPublisher;

    /**
     * The three lookups are nested chains, so a failure in any of them skips
     * processDeleteTimesheet and fails the returned Uni.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.info("🗑️ Processing delete timesheet action");

        // Get enterprise and system tokens for authentication
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
            .chain(enterprise ->
                IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                    .chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                            .chain(identityToken -> processDeleteTimesheet(session, message, system, identityToken))
                    )
            );
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Checked exceptions from perform become a failed Uni here, so callers of performReactive
        // see failures only through the Uni.
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processDeleteTimesheet(Mutiny.Session session, UWEServerMessage message,
                                           ISystems<?, ?> system, UUID... identityToken) {
        try {
            // Extract required data from message
            UUID timesheetId = UUID.fromString(message.getData().get("timeSheetId").toString());
            // A missing timeSheetId or staffNumber key makes toString throw a
            // NullPointerException, and a malformed UUID or a non-numeric staff number also
            // throws. The catch below turns all of these into a failed Uni before any lookup runs.
            Integer staffNumber = Integer.valueOf(message.getData().get("staffNumber").toString());

            log.debug("🔍 Processing deletion of timesheet ID: {} for staff: {}", timesheetId, staffNumber);

            // Find farm by ID
            return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                    }

                    // The packing shed is looked up inside the found farm by the message's
                    // packshed ID, and only its existence is checked before going on.
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ PackingShed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packingShed. ID: " + message.getPackshedId()));
                    }
                    // The packing session is fetched by its own ID from the message, not through
                    // the farm or shed found above.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                        .chain(packingSession -> {
                            if (packingSession == null) {
                                log.error("❌ PackingSession not found for ID: {}", message.getPackingSessionId());
                                return Uni.createFrom().failure(new IllegalStateException("Cannot find packingSession. ID: " + message.getPackingSessionId()));
                            }

                            // Get the timesheet to be deleted
                            return timesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timesheetId)
                                .chain(timesheet -> {
                                    // The lookup passes the session ID, staff number and timesheet
                                    // ID together. A null result fails the chain here, before
                                    // anything is removed.
                                    if (timesheet == null) {
                                        log.error("❌ Timesheet not found for ID: {}", timesheetId);
                                        return Uni.createFrom().failure(new IllegalStateException("Cannot find timesheet. ID: " + timesheetId));
                                    }

                                    log.debug("🗑️ Removing timesheet ID: {} for staff: {}", timesheetId, staffNumber);

                                    // Remove the timesheet
                                    return timesheetService.removeTimesheet(session, farm, packingSession, timesheet)
                                        .invoke(() -> {
                                            // Store the deleted timesheet in message data for listeners
                                            message.getData().put("timeSheet", timesheet);
                                            // This runs only after removeTimesheet emits, so
                                            // listeners are not told of a failed deletion. They
                                            // receive the same message object, now also holding
                                            // the removed timesheet under timeSheet.
                                            log.debug("📤 Publishing timesheet deletion to calendar listener");
                                            deleteTimeSheetToCalendarListenerPublisher.publish(message);
                                        })
                                        .replaceWithVoid();
                                });
                        });
                })
                .onItem().invoke(() -> log.info("✅ Successfully deleted timesheet ID: {} for staff: {}", timesheetId, staffNumber))
                .onFailure().invoke(err -> log.error("❌ Failed to delete timesheet ID: {} for staff: {}: {}",
                    timesheetId, staffNumber, err.getMessage(), err));
        } catch (Exception e) {
            // Only exceptions thrown while building the chain land here, such as the parsing
            // above. Failures inside the chain reach the caller through the Uni and the onFailure
            // logging.
            log.error("❌ Error processing delete timesheet request: {}", e.getMessage(), e);
            return Uni.createFrom().failure(e);
        }
    }
}
