/*
 * Sends one staff timesheet to the web client, either a blank new timesheet or one loaded from the
 * database. The handler runs consume inside a reactive transaction and replies "success" or a 500
 * failure once it ends. Consume decides from the "timeSheetId" data entry whether to create or
 * look up the timesheet. It then passes the result to sendTimesheetToWeb, which builds a separate
 * outgoing message and publishes it.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.TypeMappings;

/**
 * Listens for a time sheet to be sent to the web
 */
@Log4j2
public class StaffTimeSheetToWebListener extends DefaultStaffListener {
    /**
     * Publisher for the named DataToWebClient channel, which delivers messages back to the browser
     * side.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Instantiates a new Staff time sheet to web listener.
     */
    public StaffTimeSheetToWebListener() {
    }

    /**
     * Handle staff time sheet to web.
     *
     * @param message the message
     */
    @VertxEventDefinition("StaffTimeSheetToWeb")
    public Uni<Void> handleStaffTimeSheetToWeb(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff timesheet to web event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🎛️ Processing staff timesheet to web with session: {}", session.hashCode());
            return consume(session, serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process staff timesheet to web event", err);
            message.fail(500, "StaffTimeSheetToWeb - " + err.getMessage());
        });
    }

    /**
     * Consume staff time sheet to web.
     *
     * @param session             the session
     * @param message the message
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📋 Processing staff timesheet to web");

        PackingStaffTimesheet staffTimeSheet;
        var timeSheetId = message.getData().get("timeSheetId");
        // With no ID in the data, nothing is loaded; a new unsaved timesheet starting now is sent
        // as a blank form.
        if (timeSheetId == null) {
            log.debug("🆕 Creating new timesheet with default values");
            staffTimeSheet = new PackingStaffTimesheet();
            staffTimeSheet.setStartDateTime(OffsetDateTime.now());
            return sendTimesheetToWeb(message, staffTimeSheet);
        } else {
            log.trace("🔍 Looking up timesheet with ID: {}", timeSheetId);
            IStaffTimesheetService<?> timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
            // The ID is parsed from its string form, so a value that is not a valid UUID string
            // makes UUID.fromString throw an IllegalArgumentException.
            return timesheetService.getStaffTimeSheet(session, message.getPackingSessionId(), UUID.fromString(timeSheetId.toString()))
                    .chain(sts -> {
                        // A missing timesheet is logged and nothing is published, but the request
                        // still gets "success".
                        if (sts == null) {
                            log.warn("⚠️ Timesheet not found for ID: {}", timeSheetId);
                            return Uni.createFrom().voidItem();
                        } else {
                            // The log calls this staff member number the unallocated staff member.
                            // Its timesheets are never sent for editing, and the request still
                            // succeeds.
                            if (sts.getStaffMemberNumber().equals(-10111)) {
                                log.warn("⚠️ Cannot edit the unallocated staff member");
                                return Uni.createFrom().voidItem();
                            } else {
                                return sendTimesheetToWeb(message, sts);
                            }
                        }
                    });
        }
    }
    
    private Uni<Void> sendTimesheetToWeb(UWEServerMessage message, PackingStaffTimesheet staffTimeSheet) {
        // A new message is built so the request object is left unchanged. SET_IF_ABSENT copies
        // fields from the request into it.
        var uweServerMessage = new UWEServerMessage();
        UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
        uweServerMessage.setSuccess(true);
        var data = uweServerMessage.getData();
        data.put("socketId", message.getSocketId());
        // A listener name copied over from the request is kept. The default is used only when none
        // came through or it is null.
        if (!data.containsKey("listener-name") || data.get("listener-name") == null) {
            data.put("listener-name", "staff-timesheet-by-id");
        }
        // The entity is turned into an event DTO before publishing, so the client receives the
        // mapped form, not the entity.
        var dto = TypeMappings.INSTANCE.toStaffTimeSheetEventDTO(staffTimeSheet);
        uweServerMessage.getData().put("data", dto);
        
        log.trace("📤 Publishing timesheet to web for timesheet ID: {}", staffTimeSheet.getId());
        dataToWebClientPublisher.publish(uweServerMessage);
        return Uni.createFrom().voidItem();
    }
}
