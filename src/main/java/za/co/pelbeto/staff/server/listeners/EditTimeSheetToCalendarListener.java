/*
 * Relays an edited timesheet to web clients. Consume takes the PackingStaffTimesheet from the
 * message data, maps it to a StaffTimesheetDTO, and wraps the serialized DTO in a new message
 * addressed to the "Everyone" group with the listener name sessionTimesheetsEdit. It then
 * publishes that message on the DataToWebClient channel. The handler runs consume inside a
 * transaction, although consume touches no database, and replies "success" or fails the message
 * with code 500.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

/**
 * Listener that handles editing timesheets in calendar
 */
@Log4j2
public class EditTimeSheetToCalendarListener extends DefaultStaffListener
{
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;
    
    @VertxEventDefinition("EditTimeSheetToCalendarListener")
    public Uni<Void> handleEditTimeSheetToCalendar(Message<UWEServerMessage> message) {
        log.trace("🔔 Edit timesheet in calendar event received");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing edit timesheet in calendar with session: {}", session.hashCode());
                    return consume(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process edit timesheet in calendar event", err);
                    message.fail(500, "EditTimeSheetToCalendarListener - " + err.getMessage());
                });
    }
    
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("📅 Processing edit timesheet in calendar");
        try {
            PackingStaffTimesheet timesheet = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");
            // The mapping to StaffTimesheetDTO decides which fields web clients receive. A value
            // in timeSheet that is not a PackingStaffTimesheet throws ClassCastException, which is
            // caught below and returned as a failed Uni.
            StaffTimesheetDTO outcome = TypeMappings.INSTANCE.toStaffTimeSheetEventDTO(timesheet);

            UWEServerMessage message = new UWEServerMessage();
            UweServerMessagePropagation.populate(serverMessage, message, PropagationPolicy.SET_IF_ABSENT);
            message.setSuccess(true);
            // This runs after populate, so any data carried over is discarded and the payload
            // holds only the three keys added here. socketId is read from the new message, so it
            // is whatever populate set there.
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);
            message.getData().putIfAbsent("socketId", message.getSocketId());
            message.getData().putIfAbsent("listener-name", "sessionTimesheetsEdit");
            message.getData().put("data", writeValueAsString(outcome));

            log.trace("📤 Publishing timesheet edit to calendar for timesheet ID: {}", timesheet.getId());
            // Publishing is the last step. Any exception before it, including one from
            // serialization, means nothing is sent and the caller gets a failed Uni.
            dataToWebClient.publish(message);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing edit timesheet in calendar", e);
            return Uni.createFrom().failure(e);
        }
    }
}
