/*
 * Edits one staff member's timesheet in a packing session using values from the message data:
 * "timeSheetId", "staffNumber" and "startTime" are required, while "endTime" and "newStationId"
 * are optional. perform parses the two IDs up front, resolves the enterprise, the "GraderSystem"
 * system and its token, then calls processUpdateTimesheet. processUpdateTimesheet loads the farm,
 * the packing session, the timesheet and the staff member, in that order. It then overwrites the
 * start time, the end time if one was given, the station, and the staff name and number, marks the
 * message as an update and saves through the timesheet service. On success the same message is
 * published to the calendar listener, and performReactive reports synchronous throws as a failed
 * Uni.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

@Log4j2
@StaffActionable(StaffAction.UpdateTimesheet)
public class UpdateTimeSheetAction extends DefaultStaffAction<UpdateTimeSheetAction> {

    @Inject
    @Named("EditTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> editTimeSheetToCalendarListener;

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.trace("\ud83d\udd04 Processing update timesheet action");

        // Parsed before any async work: a missing key throws NullPointerException and a malformed
        // value throws IllegalArgumentException or NumberFormatException, each escaping perform so
        // performReactive can turn it into a failed Uni; for example, staffNumber "42" becomes 42.
        UUID timesheetId = UUID.fromString(message.getData().get("timeSheetId").toString());
        Integer staffNumber = Integer.valueOf(message.getData().get("staffNumber").toString());

            // The lookups are nested so the enterprise is visible to both the system and token
            // steps; a failure at any of them skips the rest.
            return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                    .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                            .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                    .chain(identityToken -> processUpdateTimesheet(session, message, timesheetId, staffNumber, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processUpdateTimesheet(Mutiny.Session session, UWEServerMessage message,
                                             UUID timesheetId, Integer staffNumber, ISystems<?, ?>system, UUID... identityToken) {
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // A missing farm fails the Uni before the session or timesheet is touched.
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + message.getFarmId())
                        );
                    }

                    return sessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                // Find the timesheet and staff
                                IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                                // The timesheet is looked up by the packing session's ID together
                                // with the staff number and timesheet ID from the message.
                                return staffTimesheetService.getStaffTimeSheet(session, packingSession.getId(), staffNumber, timesheetId)
                                        .chain(sessionTimeSheet -> {
                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                            // The staff member is loaded by the number stored on
                                            // the timesheet, not by the staffNumber from the
                                            // message.
                                            return staffService.getStaff(session, sessionTimeSheet.getStaffMemberNumber())
                                                    .chain(packingStaff -> {
                                                        // startTime is required and parsed as an ISO-8601
                                                        // date-time with an offset; a missing key or bad
                                                        // text throws inside the chain, and Mutiny reports
                                                        // it as a failure.
                                                        OffsetDateTime atTime = OffsetDateTime.parse(message.getData().get("startTime").toString());
                                                        OffsetDateTime endTime = null;
                                                        // endTime is applied only when the key is present,
                                                        // its value is non-null and its text is non-empty;
                                                        // an empty string leaves endTime null, so the stored
                                                        // end is kept.
                                                        if (message.getData().containsKey("endTime") && message.getData().get("endTime") != null
                                                                && !Strings.isNullOrEmpty(message.getData().get("endTime").toString())) {
                                                            endTime = OffsetDateTime.parse(message.getData().get("endTime").toString());
                                                        }


                                                        // Find the current station
                                                        Station<?> station = packingSession.getStation(sessionTimeSheet.getStationNumber());
                                                        // The current station must exist even when a new
                                                        // station is requested, because a missing one fails
                                                        // the request first.
                                                        if (station == null) {
                                                            log.error("\u274c Station not found for number: {}", sessionTimeSheet.getStationNumber());
                                                            return Uni.createFrom().failure(
                                                                    new IllegalStateException("Cannot find station. Number: " + sessionTimeSheet.getStationNumber())
                                                            );
                                                        }

                                                        // Check if we need to change stations
                                                        if (message.getData().containsKey("newStationId")) {
                                                            // The value under newStationId is parsed as an
                                                            // integer and used as a station number within this
                                                            // packing session; a key present with a null value
                                                            // throws on toString.
                                                            Integer stationNumber = Integer.valueOf(message.getData().get("newStationId").toString());
                                                            station = packingSession.getStation(stationNumber);

                                                            if (station == null) {
                                                                log.error("\u274c New station not found for number: {}", stationNumber);
                                                                return Uni.createFrom().failure(
                                                                        new IllegalStateException("Cannot find new station. Number: " + stationNumber)
                                                                );
                                                            }
                                                            sessionTimeSheet.setStationNumber(station.getStationNumber());
                                                            log.debug("\ud83d\udd04 Changed station to: {}", station.getStationNumber());
                                                        }
                                                        // The staff name and number are copied from the
                                                        // loaded staff record, so the sheet matches that
                                                        // record after the save.
                                                        sessionTimeSheet.setPackingStaffName(packingStaff.getFullName());
                                                        sessionTimeSheet.setStartDateTime(atTime);
                                                        if(endTime != null) {
                                                            sessionTimeSheet.setEndDateTime(endTime);
                                                        }else{
                                                            // no end time sent: the stored end time stays (none while the shift is open)
                                                        }
                                                        sessionTimeSheet.setStaffMemberNumber(packingStaff.getStaffId());
                                                        // The station is set again on both paths, so the
                                                        // sheet always carries the station passed to
                                                        // updateTimesheet.
                                                        sessionTimeSheet.setStationNumber(station.getStationNumber());

                                                        // The message itself carries the edited sheet and
                                                        // the string "true" under "update"; since this same
                                                        // message is published, the listener also sees the
                                                        // original input keys.
                                                        message.getData().put("timeSheet", sessionTimeSheet);
                                                        message.getData().put("update", "true");
                                                        log.debug("\ud83d\udd04 Updating timesheet for staff: {}, station: {}",
                                                                packingStaff.getStaffId(), station.getStationNumber());

                                                        // Update the timesheet
                                                        return timesheetService.updateTimesheet(session, farm, packingStaff,
                                                                        station, packingSession, sessionTimeSheet, null, system, identityToken)
                                                                .onItem().invoke(updatedTimesheet -> {
                                                                    log.trace("\ud83d\udcc5 Publishing timesheet update to calendar listener");
                                                                    // Publishes only after a successful save; on failure
                                                                    // the error is logged and passed on, and nothing is
                                                                    // published.
                                                                    editTimeSheetToCalendarListener.publish(message);
                                                                })
                                                                .onFailure().invoke(err ->
                                                                        log.error("\u274c Failed to update timesheet: {}", err.getMessage(), err))
                                                                .replaceWithVoid();
                                                    });
                                        });
                            });
                });
    }
}
