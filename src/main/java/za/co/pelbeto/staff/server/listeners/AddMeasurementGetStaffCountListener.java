/*
 * Handles the AddMeasurementGetStaffCount event inside a transaction. It checks that the farm,
 * packing shed, packing session and station named in the message all exist. It then works out
 * which staff numbers were at that station at the measurement's created date and writes the count
 * and list back into the message data. The enriched message is wrapped as an
 * AddMeasurementUnitToSessionAction and published to the SessionUpdate publisher. The event bus
 * caller receives success, or a failure with code 500, once the transaction finishes.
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

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.constants.actions.PackingSessionIdentifiableAction;
import za.co.pelbeto.constants.actions.SessionAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Listener for adding measurements and getting staff count.
 * <p>
 * This class consumes measurement data from the event bus and publishes it to the session update.
 */
@Log4j2
public class AddMeasurementGetStaffCountListener extends DefaultStaffListener {

    /**
     * Receives the enriched measurement as a session action and is bound by the name
     * SessionUpdate.
     */
    @Inject
    @Named("SessionUpdate")
    private VertxEventPublisher<PackingSessionIdentifiableAction<?>> sessionUpdatePublisher;
    @Inject
    private IStaffTimesheetService<?> timesheetService;

    /**
     * Opens a new transaction for each event through the SessionFactory taken from the Guice
     * context. The reply is sent only after consume and the commit succeed. Any failure, including
     * the not-found cases in consume, becomes message.fail with code 500 and the error text.
     */
    @VertxEventDefinition("AddMeasurementGetStaffCount")
    public Uni<Void> handleAddMeasurementGetStaffCount(Message<UWEServerMessage> message) {
        log.info("🔔 Add measurement get staff count event received");
        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage serverMessage = message.body();
            log.debug("🏛️ Processing measurement with session: {}", session.hashCode());
            return consume(session, serverMessage);
        }).onItem()
                .invoke(() -> {
                    message.reply("success");
                })
                .onFailure()
                .invoke(err -> {
                    log.error("❌ Failed to process add measurement get staff count event", err);
                    message.fail(500, "AddMeasurementGetStaffCount - " + err.getMessage());
                });
    }

    /**
     * Each lookup that comes back null fails the Uni with IllegalStateException instead of going
     * on, so nothing is published unless the farm, shed, session and station all exist. The
     * incoming message's data map is changed in place and then wrapped.
     */
    @Override
    public Uni<Void> consume(Session session, UWEServerMessage message)  {
        log.debug("📊 Processing measurement data for farm ID: {}", message.getFarmId());

        return getFarmWithEnterpriseChain(session,message)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                    }
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Packing shed not found"));
                    }
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                if (packingSession == null) {
                                    log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                }
                                //inject the orderd list of staff
                                Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
                                // The station number above is read from the message data through
                                // toString, so it can arrive as a number or a string. A missing
                                // key or non-numeric text throws inside the chain and fails the
                                // Uni.
                                Station<?> station = packingSession.getStation(stationNumber);
                                if (station == null) {
                                    log.error("❌ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(new IllegalStateException("Station not found"));
                                }
                                // The measurement unit arrives as a map and is converted with the
                                // default ObjectMapper into a PackingMeasurementUnit, so its
                                // created date can be read and its staff fields set.
                                Map<String,Object> packingMeasurementUnitMap = (Map<String, Object>) message.getData().get("packingMeasurementUnit");
                                var pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(packingMeasurementUnitMap, PackingMeasurementUnit.class);

                                // Staff are looked up for this station at the measurement's
                                // created date, not at the current time.
                                return timesheetService.getOrderedStationStaffLoggedInList(session, packingSession, station,
                                        pmu.getCreatedDate())
                                        .map(orderedStationStaffLoggedInList -> {
                                            // Collecting into a set removes duplicate staff
                                            // numbers. For example, timesheets for staff 4, 4 and
                                            // 7 give {4, 7} and a count of 2.
                                            Set<Integer> staffInvolvedWithMeasurement = orderedStationStaffLoggedInList.stream().map(timesheet-> timesheet.getStaffMemberNumber()).collect(Collectors.toSet());
                                            // -10111 is removed whenever another staff number is
                                            // present, and it is added when the set is empty, so
                                            // the set always holds at least one number. For
                                            // example, {-10111, 5} becomes {5}, and an empty list
                                            // becomes {-10111} with a count of 1.
                                            if(staffInvolvedWithMeasurement.size() > 1)
                                                staffInvolvedWithMeasurement.removeIf(staffNumber-> staffNumber.equals(-10111));
                                            if(staffInvolvedWithMeasurement.isEmpty()) {
                                                log.warn("⚠️ No staff involved with measurement, should assign to unallocated staff");
                                                staffInvolvedWithMeasurement.add(-10111);
                                            }
                                            int staffCount = staffInvolvedWithMeasurement.size();
                                            pmu.setStaffCountAtStation(staffCount);
                                            pmu.setStaffAtStation(staffInvolvedWithMeasurement.stream().toList());
                                            // The updated unit is converted back to a map and
                                            // replaces the original entry. The count and the staff
                                            // set are also added at the top level of the data, and
                                            // all of this happens before the message is wrapped.
                                            message.getData().put("packingMeasurementUnit", IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(pmu,Map.class));
                                            message.getData().put("staffCount", staffCount);
                                            message.getData().put("involvedStaffIds", staffInvolvedWithMeasurement);

                                            PackingSessionIdentifiableAction<?> sia = new PackingSessionIdentifiableAction<>(message);
                                            sia.setSessionAction(SessionAction.AddMeasurementUnitToSessionAction);

                                            log.trace("✅ Publishing measurement unit to session update with staff count: {}", staffCount);
                                            // Publishing happens inside the transaction, so it
                                            // runs before the commit and before the event bus
                                            // reply.
                                            sessionUpdatePublisher.publish(sia);
                                            return null;
                                        });
                            });
                })
                .onItem().invoke(() -> log.info("✅ Successfully processed measurement data"))
                .onFailure().invoke(err -> log.error("❌ Error processing measurement data", err))
                .replaceWithVoid();
    }
}
