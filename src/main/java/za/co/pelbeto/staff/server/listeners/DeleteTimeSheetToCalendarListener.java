/*
 * Relays a deleted timesheet to web clients. Consume takes the PackingStaffTimesheet object
 * already placed in the message data, wraps it in a new outgoing message addressed to the
 * "Everyone" group with the listener name sessionTimesheetsDelete, and publishes it on the
 * DataToWebClient channel. Consume does no database access even though the handler opens a
 * transaction around it, and the handler replies "success" or fails with code 500.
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

/**
 * Listener that handles deleting timesheets from calendar
 */
@Log4j2
public class DeleteTimeSheetToCalendarListener extends DefaultStaffListener
{
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClient;
    
    @VertxEventDefinition("DeleteTimeSheetToCalendarListener")
    public Uni<Void> handleDeleteTimeSheetToCalendar(Message<UWEServerMessage> message) {
        log.trace("🔔 Delete timesheet from calendar event received");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete timesheet from calendar with session: {}", session.hashCode());
                    return consume(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process delete timesheet from calendar event", err);
                    message.fail(500, "DeleteTimeSheetToCalendarListener - " + err.getMessage());
                });
    }
    
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("📅 Processing delete timesheet from calendar");
        try {
            // The timeSheet entry must hold a PackingStaffTimesheet. A value of another type
            // throws ClassCastException, and a missing entry ends in a NullPointerException at
            // outcome.getId() at the latest; both are caught below and returned as a failed Uni.
            PackingStaffTimesheet outcome = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");

            UWEServerMessage message = new UWEServerMessage();
            UweServerMessagePropagation.populate(serverMessage, message, PropagationPolicy.SET_IF_ABSENT);
            message.setSuccess(true);
            // The data map is replaced after populate, so the outgoing payload holds only the
            // socket id, the listener name and the serialized timesheet. On this fresh map,
            // putIfAbsent always inserts.
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);
            message.getData().putIfAbsent("socketId", message.getSocketId());
            message.getData().putIfAbsent("listener-name", "sessionTimesheetsDelete");
            // Unlike the edit listener, this one serializes the timesheet object itself rather
            // than a DTO.
            message.getData().put("data", writeValueAsString(outcome));

            log.info("📤 Publishing timesheet deletion to calendar for timesheet ID: {}", outcome.getId());
            dataToWebClient.publish(message);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing delete timesheet from calendar", e);
            return Uni.createFrom().failure(e);
        }
    }
}
