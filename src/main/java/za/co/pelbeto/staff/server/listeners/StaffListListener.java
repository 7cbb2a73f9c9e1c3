/*
 * Publishes the enabled staff list to web clients as DTOs sorted by staff ID. The LoadStaffToWeb
 * and StaffDataFetch events have identical handlers that run the shared consume in a transaction
 * and answer the bus message "success", or fail it with code 500. consume loads the farm chain,
 * fetches enabled staff, maps them through TypeMappings and publishes one message to the
 * DataToWebClient address.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffDTO;

/**
 * Listener for loading staff data to web clients.
 * <p>
 * Publishing:
 * - DataToWebClient: Sends staff list to web clients
 */
@Log4j2
public class StaffListListener extends DefaultStaffListener
{

    /**
     * Publisher named DataToWebClient; consume sends exactly one message through it per handled
     * event.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Load list of staff.
     *
     * @param message The event message
     * @return Success/failure status
     */
    @VertxEventDefinition("LoadStaffToWeb")
    public Uni<Void> handleLoadStaffToWeb(io.vertx.core.eventbus.Message<UWEServerMessage> message)
    {
        log.trace("🔔 Load staff to web event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                                                  UWEServerMessage serverMessage = message.body();
                                                  log.trace("🏛️ Processing load staff to web with session: {}", session.hashCode());
                                                  return consume(session, serverMessage);
                                              }).onItem().invoke(() -> message.reply("success"))
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process load staff to web event", err);
                                 message.fail(500, "LoadStaffToWeb - " + err.getMessage());
                             });
    }

    /**
     * Handle StaffDataFetch event.
     * <p>
     * Loads the list of enabled staff and publishes it to the web clients.
     *
     * @param message The event message
     * @return Success/failure status
     */
    @VertxEventDefinition("StaffDataFetch")
    public Uni<Void> handleStaffDataFetch(io.vertx.core.eventbus.Message<UWEServerMessage> message)
    {
        log.trace("🔔 Staff data fetch event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                                                  UWEServerMessage serverMessage = message.body();
                                                  log.trace("🏛️ Processing StaffDataFetch with session: {}", session.hashCode());
                                                  // Both events share this consume, so a
                                                  // StaffDataFetch also publishes with listener-name
                                                  // set to LoadStaffToWeb.
                                                  return consume(session, serverMessage);
                                              }).onItem().invoke(() -> message.reply("success"))
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process StaffDataFetch event", err);
                                 message.fail(500, "StaffDataFetch - " + err.getMessage());
                             });
    }

    @Override
    public Uni<Void> consume(Session session, UWEServerMessage message)
    {
        log.trace("👥 Processing staff list for farm ID: {}", message.getFarmId());

        // Get farm with enterprise chain
        return getFarmWithEnterpriseChain(session, message).chain(farm -> {
            // Staff loading runs only after the farm lookup completes; a failed lookup fails the
            // chain before anything is published.
            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
            return staffService.getStaffEnabled(session).chain(staffs -> {
                // Create the server message to publish to web
                UWEServerMessage uweServerMessage = new UWEServerMessage();
                // The outgoing message is filled from the incoming one under SET_IF_ABSENT and
                // then marked successful.
                UweServerMessagePropagation.populate(message, uweServerMessage, PropagationPolicy.SET_IF_ABSENT);
                uweServerMessage.setSuccess(true);
                uweServerMessage.getData()
                                .put("listener-name", "LoadStaffToWeb");

                // Convert staff entities to DTOs and send the list
                List<StaffDTO> listDTOS = TypeMappings.INSTANCE.toStaffDTOList(staffs);

                // Sort by staff ID ascending
                listDTOS.sort(java.util.Comparator.comparing(StaffDTO::getStaffId));
                // The list was sorted before this put, so clients receive ascending staff IDs; for
                // example, IDs 12, 3, 7 arrive as 3, 7, 12.
                uweServerMessage.getData().put("data", listDTOS);

                log.trace("📤 Publishing staff list to web with {} staff members", listDTOS.size());
                // The publish result is not awaited; consume completes with void right after.
                dataToWebClientPublisher.publish(uweServerMessage);

                return Uni.createFrom()
                          .voidItem();
            });
        });
    }
}
