/*
 * Sets the end time to the current moment on every timesheet in a packing session whose end lies
 * after that moment, saves each one and publishes an edit message for each. perform resolves the
 * enterprise, the "GraderSystem" system and its identity token, then hands off to
 * processClockOutAll. processClockOutAll checks that the farm, the packing shed and the packing
 * session exist, failing the Uni if any is null. The matching timesheets are then handled one at a
 * time in a single chained Uni, each loading its staff member, saving through the timesheet
 * service and publishing on the calendar listener. performReactive builds the server message and
 * reports a thrown exception as a failed Uni.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

@Log4j2
@StaffActionable(StaffAction.ClockOutEveryone)
public class RequestClockOutAllAction extends DefaultStaffAction<RequestClockOutAllAction> {

    /**
     * Receives one edit message per saved timesheet; it is injected by name, so a binding under
     * this name must exist for the action to be built.
     */
    @Inject
    @Named("EditTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> editTimeSheetToCalendarListener;

    private List<LogInOutGraderMessage> returnLIOs = new ArrayList<>();

    /**
     * Builds the lookup chain; nothing runs until the returned Uni is subscribed.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.info("\ud83d\udd04 Closing all open timesheet entries for right now");

        // The data map is replaced by this action's own HashMap copy, so the per-timesheet puts of
        // "timeSheet" go into a mutable map rather than the map the message arrived with.
        message.setData(new HashMap<>(message.getData()));

        // One instant is taken before any lookup, so the filter cutoff and every new end time are
        // the same value however long the chain runs.
        OffsetDateTime endTime = OffsetDateTime.now();

        // Each lookup is nested inside the previous one so the enterprise stays in scope for both
        // the system and token lookups; a failure at any step skips all later ones.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processClockOutAll(session, message, endTime, system, identityToken))));
    }
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        // perform declares Exception, so a synchronous throw is caught here and returned as a
        // failed Uni; callers only ever see errors through the Uni.
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * The identity token varargs are passed unchanged to the farm lookup and to each
     * updateTimesheet call.
     */
    private Uni<Void> processClockOutAll(Mutiny.Session session, UWEServerMessage message,
                                         OffsetDateTime endTime, ISystems<?, ?>system, UUID... identityToken) {
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // A missing farm fails the Uni with IllegalStateException before any timesheet
                    // is read.
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + message.getFarmId())
                        );
                    }

                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // A shed ID not found under this farm also fails the whole request before the
                    // session lookup.
                    if (packingShed == null) {
                        log.error("\u274c PackingShed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find packingShed. ID: " + message.getPackshedId())
                        );
                    }

                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // Without a packing session there are no stations to resolve, so
                                // the request fails here.
                                if (packingSession == null) {
                                    log.error("\u274c PackingSession not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find packingSession. ID: " + message.getPackingSessionId())
                                    );
                                }

                                return timesheetService.getSessionTimeSheetsMap(session, message.getPackingSessionId())
                                        .chain(timesheets -> {
                                            log.debug("\ud83d\udd0d Found {} timesheets to process", timesheets.size());

                                            // Staff number -10111 is excluded, and only sheets
                                            // ending strictly after endTime are kept; with now at
                                            // 17:00, a sheet ending 18:00 is kept and cut to
                                            // 17:00, while sheets ending at 16:30 or exactly 17:00
                                            // are left alone.
                                            List<PackingStaffTimesheet> timesheetsToUpdate = timesheets.stream()
                                                    .filter(a -> a.getStaffMemberNumber() != -10111)
                                                    .filter(a -> a.getEndDateTime().isAfter(endTime))
                                                    .toList();
                                            log.info("\ud83d\udd04 Processing {} timesheets for clock out", timesheetsToUpdate.size());
                                            // Nothing to close means nothing is saved or
                                            // published, and the Uni completes at once.
                                            if (timesheetsToUpdate.isEmpty()) {
                                                log.info("\u2139\ufe0f No timesheets need to be updated");
                                                return Uni.createFrom().voidItem();
                                            }
                                            // Each timesheet is appended with chain, so the
                                            // updates run one after another on the same session,
                                            // which a single Mutiny.Session requires, rather than
                                            // concurrently.
                                            Uni<Void> chain = Uni.createFrom().voidItem();

                                            for (PackingStaffTimesheet timesheetToUpdate : timesheetsToUpdate) {
                                                chain = chain.chain(() -> {
                                                    // The end time is set inside the step, so it changes
                                                    // only when this step runs; if an earlier update
                                                    // fails, later sheets keep their old end.
                                                    timesheetToUpdate.setEndDateTime(endTime);

                                                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                                    return staffService.getStaff(session, timesheetToUpdate.getStaffMemberNumber())
                                                            .chain(staff -> {
                                                                // An unknown staff number is logged and skipped and
                                                                // the chain goes on, but the end time set just above
                                                                // stays on the in-memory sheet without being saved.
                                                                if (staff == null) {
                                                                    log.warn("\u26a0\ufe0f Staff not found for number: {}", timesheetToUpdate.getStaffMemberNumber());
                                                                    return Uni.createFrom().voidItem();
                                                                }

                                                                // The station is resolved from the sheet's own
                                                                // station number; on failure the error is logged and
                                                                // passed on, which stops all later steps.
                                                                return timesheetService.updateTimesheet(session, farm, staff,
                                                                                packingSession.getStation(timesheetToUpdate.getStationNumber()), packingSession,
                                                                                timesheetToUpdate, null, system, identityToken)
                                                                        .onItem().invoke(() -> {
                                                                            // Runs only after a successful save; the shared
                                                                            // "timeSheet" entry is overwritten for each sheet,
                                                                            // and a fresh message filled from the shared one
                                                                            // with SET_IF_ABSENT is what gets published.
                                                                            message.getData().put("timeSheet", timesheetToUpdate);
                                                                            UWEServerMessage editMessage = new UWEServerMessage();
                                                                            UweServerMessagePropagation.populate(message, editMessage, PropagationPolicy.SET_IF_ABSENT);
                                                                            editTimeSheetToCalendarListener.publish(editMessage);
                                                                            log.debug("\u2705 Updated timesheet for staff: {}", staff.getStaffId());
                                                                        })
                                                                        .onFailure().invoke(err ->
                                                                                log.error("\u274c Failed to update timesheet for staff: {}: {}",
                                                                                        timesheetToUpdate.getStaffMemberNumber(), err.getMessage(), err))
                                                                        .replaceWithVoid();
                                                            });
                                                });
                                            }

                                            return chain;
                                        });
                            });
                });
    }

    public List<LogInOutGraderMessage> getReturnLIOs() {
        return returnLIOs;
    }

    /**
     * Returns this so calls can be chained.
     */
    public RequestClockOutAllAction setReturnLIOs(List<LogInOutGraderMessage> returnLIOs) {
        this.returnLIOs = returnLIOs;
        return this;
    }
}
