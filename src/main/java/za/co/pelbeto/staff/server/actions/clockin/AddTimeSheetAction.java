/*
 * Creates a timesheet for a staff member at a station in a packing session from a staff message,
 * then publishes the enriched message to the calendar listener. perform resolves the enterprise,
 * the GraderSystem system and its identity token. processTimesheet then parses the staff number,
 * station number, start time and optional end time from the message data and loads the farm,
 * packing session and staff member. It builds and saves the timesheet and writes the station and
 * the created timesheet back into the message before publishing it. performReactive wraps perform
 * so that a thrown exception becomes a failed Uni.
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
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

@Log4j2
@StaffActionable(StaffAction.AddTimesheet)
public class AddTimeSheetAction
        extends DefaultStaffAction<AddTimeSheetAction> {

    /**
     * Publisher named AddTimeSheetToCalendarListener. It receives the same message object after
     * processTimesheet has added the station and timesheet entries to its data.
     */
    @Inject
    @Named("AddTimeSheetToCalendarListener")
    private VertxEventPublisher<UWEServerMessage> addTimeSheetToCalendarListenerPublisher;

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.trace("📋 Adding the timesheet");
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processTimesheet(session, message, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        var serverMessage = ensureServerMessage(null);
        // perform declares throws Exception, so this try turns any exception thrown while building
        // the chain into a failed Uni instead of letting it escape the reactive call.
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Parsing runs before any lookup. Because this method is called inside a chain lambda, a
     * missing key or a malformed number or time throws there and ends the chain as a failure. The
     * identity token varargs are passed unchanged to the farm lookup and to timesheet creation.
     */
    private Uni<Void> processTimesheet(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system, UUID... identityToken) {
        Integer staffNumber = Integer.valueOf(message.getData().get("staffNumber").toString());
        Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
        OffsetDateTime atTime = OffsetDateTime.parse(message.getData().get("startTime").toString());
        OffsetDateTime endTime;
        // endTime is used only when the key exists, its value is non-null and its text is
        // non-empty. In every other case it stays null and the open-ended rule below applies.
        if (message.getData().containsKey("endTime") &&
                message.getData().get("endTime") != null &&
                !Strings.isNullOrEmpty(message.getData().get("endTime").toString())) {
            endTime = OffsetDateTime.parse(message.getData().get("endTime").toString());
        } else {
            endTime = null;
        }

        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> packingSessionService.getSession(session, message.getPackingSessionId())
                        .chain(packingSession -> {
                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                            return staffService.getStaff(session, staffNumber)
                                    .chain(ps -> {
                                        Uni<PackingStaff> psUni;
                                        // Staff resolution has three outcomes: a member that was
                                        // found is used, the -10111 number falls back to the
                                        // no-staff member, and any other unknown number fails with
                                        // an IllegalStateException.
                                        if (ps != null) {
                                            psUni = Uni.createFrom().item(ps);
                                        } else if (staffNumber != null && staffNumber.intValue() == -10111) {
                                            // Placeholder number resolves to the "no staff" member
                                            psUni = staffService.getNoStaffMember(session)
                                                    .onItem().ifNull().failWith(new IllegalStateException("NoStaffMember (-10111) not found"));
                                        } else {
                                            psUni = Uni.createFrom().failure(new IllegalStateException("Cannot find staff. Number: " + staffNumber));
                                        }
                                        return psUni.chain(packingStaff -> {
                                        // The station is looked up by the requested number on the
                                        // packing session. Its id and number overwrite the message
                                        // data, so downstream listeners see the resolved values.
                                        Station<?> station = packingSession.getStation(stationNumber);
                                        message.getData().put("stationId", station.getId());
                                        message.getData().put("stationNumber", station.getStationNumber());

                                        PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
                                        // Each call gets a fresh random id; the timesheet id is
                                        // never taken from the message.
                                        timesheet.setId(UUID.randomUUID());
                                        timesheet.setStartDateTime(atTime);
                                        timesheet.setPackingStaffName(packingStaff.getFullName());
                                        if (endTime != null) {
                                            timesheet.setEndDateTime(endTime);
                                        } else {
                                            // Open-ended timesheet: end one year after the start
                                            timesheet.setEndDateTime(atTime.plusYears(1));
                                        }
                                        // The stored staff number is the resolved member's staff
                                        // id, so in the -10111 case it is the no-staff member's
                                        // id, not the number sent in the message.
                                        timesheet.setStaffMemberNumber(packingStaff.getStaffId());
                                        timesheet.setStationNumber(station.getStationNumber());
                                        timesheet.setPackingSessionId(packingSession.getId());

                                        return timesheetService.createTimesheet(
                                                        session,
                                                        farm,
                                                        packingStaff,
                                                        station,
                                                        packingSession,
                                                        timesheet,
                                                        null,
                                                        system,
                                                        identityToken)
                                                .chain(createdTimesheet -> {
                                                    // Before publishing, the created timesheet is added
                                                    // to the message and staffNumber is replaced by the
                                                    // stored staff member number. The returned Uni
                                                    // completes with void after publish returns.
                                                    message.getData().put("timeSheet", createdTimesheet);
                                                    message.getData().put("staffNumber", createdTimesheet.getStaffMemberNumber());
                                                    log.trace("📅 Publishing timesheet to calendar listener");
                                                    addTimeSheetToCalendarListenerPublisher.publish(message);
                                                    return Uni.createFrom().voidItem();
                                                });
                                        });
                                    });
                        }));
    }

}
