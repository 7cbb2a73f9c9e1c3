/*
 * Handles a request to clear the timesheets of one station in a packing session. It parses the
 * station number, resolves the farm and packing session, and checks that the station exists. It
 * then calls removeTimeSheets for every enabled staff member at that station number. All work runs
 * in one transaction opened by the event handler, which replies "success" when consume completes
 * or fails the message with code 500 otherwise. The removals are chained one after another on the
 * same session rather than run in parallel.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;

@Log4j2
public class DeleteStationsStaffTimeSheetListener extends DefaultStaffListener
{
    /**
     * Bus entry point. A failed Uni from consume rolls back the transaction and is turned into a
     * 500 failure reply carrying the error message.
     */
    @VertxEventDefinition("DeleteStationTimesheetRequestListener")
    public Uni<Void> handleDeleteStationTimesheetRequest(Message<UWEServerMessage> message) {
        log.trace("🔔 Delete station timesheet request event received");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                    UWEServerMessage serverMessage = message.body();
                    log.trace("🏛️ Processing delete station timesheet request with session: {}", session.hashCode());
                    return consume(session, serverMessage);
                })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process delete station timesheet request event", err);
                    message.fail(500, "DeleteStationTimesheetRequestListener - " + err.getMessage());
                });
    }
    
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage serverMessage) {
        log.trace("🗑️ Processing station timesheet deletion for farm ID: {}", serverMessage.getFarmId());
        
        Integer stationNumber;
        
        try {
            // A missing stationNumber key or a non-numeric value such as "x3" ends in a failed Uni
            // with IllegalArgumentException before the farm lookup; "3" becomes station 3.
            stationNumber = Integer.valueOf(serverMessage.getData().get("stationNumber").toString());
        } catch (Exception e) {
            log.error("❌ Invalid station number in message data", e);
            return Uni.createFrom().failure(new IllegalArgumentException("Invalid station number"));
        }
        
        return getFarmWithEnterpriseChain(session, serverMessage)
                .chain(farm -> {
                    farm.getPackingShed(serverMessage.getPackshedId());
                    return packingSessionService.getSession(session, serverMessage.getPackingSessionId())
                            .chain(packingSession -> {
                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                
                                // Get the station
                                Station<?> station = packingSession.getStation(stationNumber);
                                // An unknown station is not an error. The Uni completes empty, so
                                // the requester still receives "success" and no timesheets are
                                // removed.
                                if (station == null) {
                                    log.warn("⚠️ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().voidItem();
                                }
                                
                                // Load all enabled staff
                                return staffService.getStaffEnabled(session)
                                        .chain(enabledStaff -> {
                                            // Collect the ids of all enabled staff
                                            Set<Integer> allStaffOnStation = new HashSet<>();

                                            // The set holds the id of every enabled staff member,
                                            // not only those assigned to the station;
                                            // removeTimeSheets limits each call to the station
                                            // through its stationNumber argument. The HashSet
                                            // drops repeated ids, so each staff member is
                                            // processed once.
                                            for (PackingStaff packingStaff : enabledStaff) {
                                                allStaffOnStation.add(packingStaff.getStaffId());
                                            }
                                            
                                            // Process deletions for all staff sequentially
                                            Uni<Void> result = Uni.createFrom().voidItem();
                                            for (Integer staffId : allStaffOnStation) {
                                                final Integer currentStaffId = staffId;
                                                // Each removal is chained onto the previous Uni.
                                                // With ids {4, 9}, the void start is followed by the
                                                // removal for one id and then the other, in set
                                                // iteration order, and each starts only after the
                                                // previous one finishes, since a Hibernate Reactive
                                                // session must not run operations concurrently. A
                                                // failing removal skips the rest and fails the whole
                                                // chain. With no enabled staff the loop does nothing
                                                // and the initial void Uni is returned.
                                                result = result.chain(ignored -> 
                                                        staffTimesheetService.removeTimeSheets(session, packingSession.getId(), currentStaffId, stationNumber)
                                                                .onItem().invoke(removed -> 
                                                                    log.trace("🗑️ Removed timesheets for staff ID: {} at station: {}", currentStaffId, stationNumber))
                                                                .replaceWithVoid()
                                                );
                                            }
                                            
                                            return result;
                                        });
                            });
                })
                .onItem().invoke(() -> {
                    log.trace("✅ Successfully processed station timesheet deletion");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Error processing station timesheet deletion", err);
                });
    }
}
