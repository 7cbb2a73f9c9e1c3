/*
 * Answers a StaffTimeSheetsResourcesListDataFetch event bus request by mapping the packing
 * session's enabled stations to resource DTOs, sorting them and broadcasting them to a web socket
 * group. The handler runs consume inside a transaction and replies "success" after the chain
 * finishes, or code 500 with the error text if it fails. consume resolves the farm, then the
 * packing session, and builds the response in the incoming message object, replacing its data map
 * before publishing.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UWEWebSocketGroups;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.SessionTimeSheetResourceDTO;

@Log4j2
public class StaffTimeSheetsResourceListListener extends DefaultStaffListener {
    /**
     * consume publishes the sorted resource list through this injected "DataToWebClient"
     * publisher.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    @VertxEventDefinition("StaffTimeSheetsResourcesListDataFetch")
    public Uni<Void> handleStaffTimeSheetsResourcesListDataFetch(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff timesheets resources list data fetch event received");
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction((session) -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing staff timesheets resources list with session: {}", session.hashCode());
            return consume(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process staff timesheets resources list data fetch event", err);
                    message.fail(500, "StaffTimeSheetsResourcesListDataFetch - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.debug("📋 Processing staff timesheets resources list for farm ID: {}", message.getFarmId());

        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    farm.getPackingShed(message.getPackshedId());
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                message.setSuccess(true);
                                message.setData(new HashMap<>());
                                message.getData().putIfAbsent("socketId", message.getSocketId());
                                message.getData().putIfAbsent("listener-name", "sessionTimesheetsResources");
                                // With group sending on, the list goes to every client in the
                                // SessionTimeSheetsListWebUpdates group, not only the requester;
                                // socketId is still kept in the data.
                                message.setSendToGroup(true);
                                message.setGroupName(UWEWebSocketGroups.SessionTimeSheetsListWebUpdates.name());

                                List<SessionTimeSheetResourceDTO> listDTOS = TypeMappings.INSTANCE.toTimeSheetListDTO(packingSession.getStationsEnabled());
                                // The sort is by group name and then by title, so ("B","a"),
                                // ("A","z"), ("A","b") becomes ("A","b"), ("A","z"), ("B","a"). A
                                // null group name or title makes the natural-order comparison
                                // throw.
                                listDTOS.sort(Comparator.comparing(SessionTimeSheetResourceDTO::getGroupName)
                                        .thenComparing(SessionTimeSheetResourceDTO::getTitle));

                                message.getData().put("data", listDTOS);
                                log.trace("📤 Publishing {} timesheet resources to web client", listDTOS.size());
                                dataToWebClientPublisher.publish(message);
                                // The chain completes with an empty item once publishing is done,
                                // and that completion triggers the "success" reply in the handler.
                                return Uni.createFrom().voidItem();
                            });
                });
    }
}
