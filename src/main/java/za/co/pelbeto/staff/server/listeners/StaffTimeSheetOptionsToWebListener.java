/*
 * Answers a StaffTimeSheetOptionsToWeb request by building calendar display options for one
 * packing session and publishing them to the web client channel. The handler opens a transaction
 * and passes the body to consume. Consume loads the farm through the inherited farm lookup, then
 * the packing session, and builds the options from the session's dates. The incoming message
 * itself is reused as the outgoing one. The request gets "success" after the transaction ends, or
 * a 500 failure carrying the error text.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.LocalDateTime;
import java.util.HashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.TimeMappings;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsDTO;
import za.co.pelbeto.web.dto.FullCalendarDynamicOptionsVisibleRangeDTO;

/**
 * Listens for staff timesheet options requests and sends the calendar options
 * for the packing session to the web.
 */
@Log4j2
public class StaffTimeSheetOptionsToWebListener extends DefaultStaffListener
        implements TimeMappings
{

    /**
     * The options sender.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * Instantiates a new Staff time sheet options to web listener.
     */
    public StaffTimeSheetOptionsToWebListener() {}

    /**
     * Handle staff time sheet options to web.
     *
     * @param message the message
     */
    @VertxEventDefinition("StaffTimeSheetOptionsToWeb")
    public Uni<Void> handleStaffTimeSheetOptionsToWeb(Message<UWEServerMessage> message) {
        log.trace("🔔 Staff timesheet options to web event received");
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // The message body is read inside the transaction callback, so the lookups and the publish
        // all happen within this session.
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🎛️ Processing staff timesheet options to web with session: {}", session.hashCode());
            return consume(session, serverMessage);
        })
        .onItem().invoke(() -> message.reply("success"))
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process staff timesheet options to web event", err);
            message.fail(500, "StaffTimeSheetOptionsToWeb - " + err.getMessage());
        });
    }

    /**
     * Consume staff time sheet options to web.
     *
     * @param session             the session
     * @param message the message
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        log.trace("📅 Processing staff timesheet options to web for farm ID: {}", message.getFarmId());
        
        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    farm.getPackingShed(message.getPackshedId());
                   // The packing session is found by the ID carried on the message, and the farm
                   // lookup must succeed before this runs.
                   return packingSessionService.getSession(session, message.getPackingSessionId())
                           .chain(packingSession -> {
                                try {
                                    var optionsDTO = new FullCalendarDynamicOptionsDTO();
                                    // The valid range runs from the planning date to the end date,
                                    // both as calendar dates. An open session with no end date
                                    // uses today, so a session planned on day P with no end date
                                    // gives P to today.
                                    optionsDTO.setValidRange(new FullCalendarDynamicOptionsVisibleRangeDTO()
                                            .setStart(packingSession.getPlanningDate()
                                                    .toLocalDate())
                                            .setEnd(packingSession.getEndDate() == null ? LocalDateTime.now()
                                                    .toLocalDate() : packingSession.getEndDate()
                                                    .toLocalDate())
                                    );
                                    // The calendar scrolls to the session end, or to the current
                                    // moment while the session is still open.
                                    optionsDTO.setScrollTime(packingSession.getEndDate() == null ? LocalDateTime.now() : packingSession.getEndDate()
                                            .toLocalDateTime());

                                    message.setSuccess(true);
                                    // The data map is replaced, not added to, so any entries that
                                    // came with the request are dropped. The socket ID is read
                                    // from the message itself, not from the old map.
                                    message.setData(new HashMap<>());
                                    message.getData()
                                            .put("socketId", message.getSocketId());
                                    message.getData()
                                            .put("listener-name", "sessionTimesheetsOptions");
                                    message.getData()
                                            .put("data", optionsDTO);

                                    log.trace("📤 Publishing staff timesheet options to web");
                                    // Publishing is fire-and-forget here, and the Uni completes
                                    // right away, whatever the result of the publish.
                                    dataToWebClientPublisher.publish(message);
                                    return Uni.createFrom().voidItem();
                                } catch (Exception e) {
                                    log.error("❌ Error preparing staff timesheet options", e);
                                    // A failure while building the options fails the chain, so the
                                    // transaction and the request both report an error.
                                    return Uni.createFrom().failure(e);
                                }
                            });
                })
                .onItem().invoke(() -> log.trace("✅ Successfully processed staff timesheet options to web"))
                .onFailure().invoke(err -> log.error("❌ Error processing staff timesheet options to web", err));
    }
}
