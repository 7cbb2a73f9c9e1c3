/*
 * Handles "UIDListener" events by building a StaffIdentifiableAction marked UIDReceived from the
 * message, finding the packing shed's server on the message's COM port, adding that server's
 * number to the message data and publishing the action on the "StaffUpdate" channel. The handler
 * runs consume inside a transaction, replies "success" when it completes, or fails with code 500.
 * Errors in parsing and in reading the COM port are caught and returned as a failed Uni. If no
 * server is found, the chain fails with an IllegalStateException.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.staff.UIDSecondMessageAcknowledge;
import za.co.pelbeto.server.services.TimeMappings;

@Log4j2
public class UIDListener extends DefaultStaffListener implements TimeMappings
{
    /**
     * This "StaffUpdate" publisher carries the UIDReceived action to whatever listens for staff
     * updates.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    @VertxEventDefinition("UIDListener")
    public Uni<Void> handleUIDListener(Message<UWEServerMessage> message)
    {
        log.trace("🔔 UID event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction((session) -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing UID with session: {}", session.hashCode());
            return consume(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process UID event", err);
                    message.fail(500, "UIDListener - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.trace("🔑 Processing UID for farm ID: {}", message.getFarmId());
        try {
            // The "message" entry is converted from its generic form into the typed
            // acknowledgement by the shared object mapper, and a conversion error is caught below.
            UIDSecondMessageAcknowledge acknowledge = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .convertValue(message.getData().get("message"), UIDSecondMessageAcknowledge.class);
            
            log.trace("📦 Parsed UID message: {}", acknowledge);
            
            StaffIdentifiableAction<?> staffAction = new StaffIdentifiableAction<>(message);
            staffAction.setStaffAction(StaffAction.UIDReceived);

            // The port value is read through toString and parsed, so "3" gives 3. A non-numeric
            // value throws NumberFormatException, and a missing key throws NullPointerException;
            // the catch below turns both into a failed Uni.
            Integer comPort = Integer.valueOf(message.getData().get("comPort").toString());

            return getFarmWithEnterpriseChain(session, message)
                    .chain(farm -> {
                        PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                        Server serverFromComPort = packingShed.getServerFromComPort(comPort);
                        
                        // With no server on that port, nothing is published, and the failed Uni
                        // reaches the handler, which replies with code 500.
                        if (serverFromComPort == null) {
                            log.error("❌ Server not found for COM port: {}", comPort);
                            return Uni.createFrom().failure(new IllegalStateException("Server not found for COM port"));
                        }

                        message.getData().put("serverNumber", serverFromComPort.getServerNumber());
                        message.getData().put("serverId", serverFromComPort.getServerNumber());

                        log.trace("📤 Publishing UID received action for server: {}", serverFromComPort.getServerNumber());
                        // The action is published only after the server number has been written
                        // into the message data.
                        staffUpdatePublisher.publish(staffAction);
                        return Uni.createFrom().voidItem();
                    })
                    .onItem().invoke(() -> log.trace("✅ Successfully processed UID"))
                    .onFailure().invoke(err -> log.error("❌ Error processing UID", err));
        } catch (Exception e) {
            log.error("❌ Error parsing UID message", e);
            return Uni.createFrom().failure(e);
        }
    }
}
