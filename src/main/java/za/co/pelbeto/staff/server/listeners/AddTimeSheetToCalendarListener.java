/*
 * Relays a newly added timesheet to web clients. The handler opens a transaction and calls
 * consume, which builds a fresh message from the incoming one and publishes it through the
 * DataToWebClient publisher. The event bus caller then gets success, or a failure with code 500.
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

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;

/**
 * Listener for adding a timesheet to the calendar.
 * <p>
 * This class consumes timesheet data from the event bus and publishes it to the data to web client.
 */
@Log4j2
public class AddTimeSheetToCalendarListener extends DefaultStaffListener {

    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * consume does not use the session it is given, but the reply still waits for the transaction
     * to finish. Any failure is reported with code 500 and the error text.
     */
    @VertxEventDefinition("AddTimeSheetToCalendarListener")
    public Uni<Void> handleAddTimeSheetToCalendarListener(Message<UWEServerMessage> message) {
        log.trace("🔔 Add timesheet to calendar event received");
        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing add timesheet to calendar with session: {}", session.hashCode());
            return consume(session, serverMessage);
        }).onItem()
                .invoke(() -> {
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process add timesheet to calendar event", err);
                    message.fail(500, "AddTimeSheetToCalendarListener - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Session session, UWEServerMessage serverMessage) {
        log.trace("📅 Processing add timesheet to calendar");

        // Any exception thrown while building or publishing, such as a ClassCastException when
        // timeSheet is not a PackingStaffTimesheet, becomes a failed Uni, so the handler replies
        // with a failure.
        try {
            PackingStaffTimesheet outcome = (PackingStaffTimesheet) serverMessage.getData().get("timeSheet");
            UWEServerMessage message = new UWEServerMessage();

            // Fields are copied from the incoming message only where the new message has none. The
            // data map is then replaced with an empty one, so none of the incoming data is carried
            // over apart from what is added below.
            UweServerMessagePropagation.populate(serverMessage,message, PropagationPolicy.SET_IF_ABSENT);
            message.setSuccess(true);
            message.setData(new HashMap<>());
            message.setGroupName("Everyone");
            message.setSendToGroup(true);
            // socketId is read from the new message after propagation. The timesheet is sent as a
            // JSON string under data with the listener name sessionTimesheetsAdd, addressed to the
            // Everyone group.
            message.getData().putIfAbsent("socketId",message.getSocketId());
            message.getData().putIfAbsent("listener-name","sessionTimesheetsAdd");
            message.getData().put("data", writeValueAsString(outcome));
            log.trace("📤 Publishing timesheet to calendar for timesheet ID: {}", outcome.getId());
            dataToWebClientPublisher.publish(message);
            return Uni.createFrom().voidItem();
        } catch (Exception e) {
            log.error("❌ Error processing add timesheet to calendar", e);
            return Uni.createFrom().failure(e);
        }

    }
}
