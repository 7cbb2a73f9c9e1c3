/*
 * Handles the event that clocks enabled staff onto their configured starting stations for one
 * packing session. The event handler opens a transaction and delegates to consume, which looks up
 * the farm, then the packing shed, then the packing session, and fails the chain if any of them is
 * missing. For each enabled staff member whose starting station exists in that session, it builds
 * a timesheet and writes the clock-in details into the incoming message's data map. It then
 * propagates that message into a new one and publishes a RequestClockIn action. The handler
 * replies "success" only after the transaction completes; otherwise it fails the bus message with
 * code 500.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Listener for importing staff to their starting stations.
 * <p>
 * Publishing:
 * - StaffUpdate: Requests clock-in of staff onto their assigned starting stations
 */
@Log4j2
public class ImportStaffStartingStationsListener extends DefaultStaffListener
{

    /**
     * Publisher bound by name to the StaffUpdate address; consume sends one clock-in request
     * through it for each staff member placed on a station.
     */
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

    /**
     * Import staff from starting stations.
     *
     * @param message The event message
     * @return Success/failure status
     */
    @VertxEventDefinition("ImportStaffFromStartingStations")
    public Uni<Void> handleImportStaffFromStartingStations(io.vertx.core.eventbus.Message<UWEServerMessage> message)
    {
        log.info("🔔 Import staff from starting stations event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        // withTransaction commits when consume's Uni completes and rolls back when it fails, so a
        // missing farm, shed or session reaches the failure branch below.
        return sessionFactory.withTransaction(session -> {
                                                  UWEServerMessage serverMessage = message.body();
                                                  log.debug("🏛️ Processing import staff from starting stations with session: {}", session.hashCode());
                                                  return consume(session, serverMessage);
                                              }).onItem().invoke(() -> message.reply("success"))
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process import staff from starting stations event", err);
                                 // The failure text is the event name followed by the cause, for
                                 // example "ImportStaffFromStartingStations - Packing shed not
                                 // found" when the shed lookup returns null.
                                 message.fail(500, "ImportStaffFromStartingStations - " + err.getMessage());
                             });
    }

    /**
     * Completes with no value once every request has been published, or fails with
     * IllegalStateException when the farm, shed or session lookup comes back null.
     */
    @Override
    public Uni<Void> consume(Session session, UWEServerMessage message)
    {
        log.debug("👥 Processing staff import from starting stations for farm ID: {}", message.getFarmId());

        // Skip importing starting stations if already being done at session start
        // The new timesheets are created when the session starts
        if (message.getData().containsKey("skipImportStaffStartingStations") &&
                Boolean.parseBoolean(String.valueOf(message.getData()
                                                           .get("skipImportStaffStartingStations"))))
        {
            log.debug("⏭️ Skipping ImportStaffStartingStations - timesheets already being created during session start");
            // A flag value of Boolean true, or the string "true" in any letter case, triggers the
            // skip; any other value, including a null entry that String.valueOf turns into "null",
            // parses as false and the import proceeds.
            return Uni.createFrom()
                      .voidItem();
        }

        // Get farm with enterprise chain
        return getFarmWithEnterpriseChain(session, message).chain(farm -> {
            if (farm == null)
            {
                log.error("❌ Farm not found for ID: {}", message.getFarmId());
                return Uni.createFrom()
                          .failure(new IllegalStateException("Farm not found"));
            }

            // Each lookup runs only after the previous one returned non-null, so a missing farm
            // never reaches the shed or session lookups.
            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
            if (packingShed == null)
            {
                log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                return Uni.createFrom()
                          .failure(new IllegalStateException("Packing shed not found"));
            }

            // Get the current packing session
            return packingSessionService.getSession(session, message.getPackingSessionId()).chain(packingSession -> {
                if (packingSession == null)
                {
                    log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                    return Uni.createFrom()
                              .failure(new IllegalStateException("Packing session not found"));
                }

                // Get all staff
                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                return staffService.getStaffEnabled(session).chain(enabledStaff -> {
                    List<PackingStaff> staffs = new ArrayList<>(enabledStaff);
                    log.info("👥 Processing {} staff members for starting stations", staffs.size());

                    // Process each staff member
                    for (PackingStaff staff : staffs)
                    {
                        // Check if staff has a starting station
                        if (staff.getStartingStationNumber() != null && staff.getStartingStationNumber() > 0)
                        {
                            // Reached only for a starting station number of 1 or more; a null,
                            // zero or negative number leaves that staff member untouched.
                            int stationNumber =
                                staff.getStartingStationNumber();
                            Station<?> station =
                                packingSession.getStation(stationNumber);
                            // A number with no matching station in this packing session is logged
                            // and skipped, so one misconfigured staff member does not stop the
                            // rest.
                            if (station == null)
                            {
                                log.warn("⚠️ Station {} not found for staff: {}", stationNumber, staff.getFullName());
                                continue;
                            }

                            // Create timesheet for the staff member
                            PackingStaffTimesheet staffTimesheet =
                                new PackingStaffTimesheet();
                            staffTimesheet.setStationNumber(station.getStationNumber());
                            staffTimesheet.setStaffMemberNumber(staff.getStaffId());
                            // The timesheet opens at the session's planning date-time and closes
                            // two years and thirteen hours later; a planning time of 06:00 gives
                            // an end at 19:00 two years on.
                            staffTimesheet.setStartDateTime(packingSession.getPlanningDate());
                            staffTimesheet.setEndDateTime(packingSession.getPlanningDate()
                                                                        .plusYears(2)
                                                                        .plusHours(13));

                            // These keys go into the incoming message's own data map, so each
                            // iteration overwrites the values the previous staff member left
                            // there.
                            message.getData()
                                   .put("packingSessionId",
                                       packingSession.getId());
                            message.getData()
                                   .put("staffNumber", staff.getStaffId());
                            message.getData()
                                   .put("stationId", station.getId());
                            message.getData()
                                   .put("stationNumber",
                                       station.getStationNumber());
                            message.getData()
                                   .put("startTime", staffTimesheet.getStartDateTime().format(java.time.format.DateTimeFormatter.ISO_DATE_TIME));
                            message.getData()
                                   .put("endTime", staffTimesheet.getEndDateTime().format(java.time.format.DateTimeFormatter.ISO_DATE_TIME));
                            message.getData()
                                   .put("timeSheet", staffTimesheet);

                            // Create and publish request to clock staff in
                            UWEServerMessage staffMessage = new UWEServerMessage();
                            // The per-staff keys written above reach the published action through
                            // this propagation from the incoming message into a fresh one under
                            // SET_IF_ABSENT.
                            UweServerMessagePropagation.populate(message, staffMessage, PropagationPolicy.SET_IF_ABSENT);
                            StaffIdentifiableAction<?> staffAction =
                                new StaffIdentifiableAction<>(staffMessage);
                            staffAction.setStaffAction(StaffAction.RequestClockIn);

                            log.info("📤 Publishing request clock in for staff: {} at station: {}", staff.getFullName(), station.getStationNumber());
                            // The publish result is neither awaited nor checked, so consume
                            // completes regardless of how receivers handle the requests.
                            staffUpdatePublisher.publish(staffAction);
                        }
                    }

                    // Completes with void whether zero or many requests were published, including
                    // when no enabled staff member has a starting station.
                    return Uni.createFrom()
                              .voidItem();
                });
            });
        }).onItem()
                     .invoke(() -> log.trace("✅ Successfully processed staff import from starting stations"))
                     .onFailure()
                     .invoke(err -> log.error("❌ Error processing staff import from starting stations", err));
    }
}
