/*
 * Rebuilds one staff member's timesheet for a station from a whole batch of packing measurement
 * units carried in a server message. perform resolves the enterprise, the GraderSystem system and
 * its identity token. processMeasurementUnits then loads the farm, packing shed, packing session,
 * station and staff member in turn, failing the Uni with an IllegalStateException at the first one
 * it cannot find. processTimesheet clears the timesheet's scale, barcode and waste results,
 * refills them from the batch grouped by pack instruction, and saves the timesheet through the
 * timesheet service. The staff member number is state held on the action and may be filled from
 * the message before the staff lookup.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * The StaffActionable value ties this class to the bulk measurement unit staff action. The
 * services it calls, such as farmService and timesheetService, are not declared here and come from
 * DefaultStaffAction.
 */
@StaffActionable(StaffAction.AddBulkMeasurementUnitToStaffStationAction)
@Log4j2
public class AddBulkMeasurementUnitToStaffStationAction
        extends DefaultStaffAction<AddBulkMeasurementUnitToStaffStationAction> {

    /**
     * Each lookup runs inside the previous Uni's chain, so the system lookup waits for the
     * enterprise and the token lookup waits for the system. The token arrives as the identityToken
     * varargs that the farm and timesheet calls later receive.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.info("📋 Processing bulk measurement unit to staff station action");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processMeasurementUnits(session, message, system, identityToken))
                        ));
    }

    /**
     * Runs the action without an explicit message: ensureServerMessage(null) supplies the one to
     * use. A checked exception thrown while perform builds the pipeline becomes a failed Uni
     * instead of escaping to the reactive caller.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (Exception e) {
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Nested chains keep farm, session and staff in scope for the final timesheet step, and each
     * null check short-circuits everything after it.
     */
    private Uni<Void> processMeasurementUnits(Mutiny.Session session, UWEServerMessage message,
                                              ISystems<?, ?> system,
                                              UUID... identityToken) {
        // Get farm
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // A null farm ends the chain here, so the shed and session are never looked
                    // up.
                    if (farm == null) {
                        log.error("❌ Farm not found for ID: {}", message.getFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + message.getFarmId())
                        );
                    }

                    // Get packingShed
                    PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                    // The shed is only checked for existence and is not used after this point.
                    if (packingShed == null) {
                        log.error("❌ PackingShed not found for ID: {}", message.getPackshedId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find packingShed. ID: " + message.getPackshedId())
                        );
                    }

                    // Get packingSession
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {
                                if (packingSession == null) {
                                    log.error("❌ PackingSession not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find packingSession. ID: " + message.getPackingSessionId())
                                    );
                                }
                                // The station number is read through getServerMessage() and may be
                                // any value whose toString parses as an integer, for example 3 or
                                // "3". A missing key or a non-numeric value throws inside the
                                // lambda, and Mutiny turns that into a failed Uni.
                                Integer stationNumber = Integer.valueOf(getServerMessage().getData().get("stationNumber").toString());
                                // Convert PMUs from message
                                TypeReference<List<PackingMeasurementUnit>> typeReference = new TypeReference<>() {
                                };
                                // The anonymous TypeReference keeps the generic
                                // List<PackingMeasurementUnit> type at runtime. That lets
                                // Jackson's convertValue build typed units from the "pmus" entry
                                // rather than plain maps.
                                List<PackingMeasurementUnit> measurementUnits =
                                        IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                .convertValue(message.getData().get("pmus"), typeReference);

                                // Get station
                                Station<?> station = packingSession.getStation(stationNumber);
                                // The station must belong to the loaded packing session; one that
                                // is not found fails the chain before any staff lookup.
                                if (station == null) {
                                    log.error("❌ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find station. Number: " + stationNumber)
                                    );
                                }
                                // A staff number already set on the action takes priority. The
                                // message's staffNumber is used only when none is set, so data
                                // {"staffNumber": "42"} with no prior number sets 42.
                                if(getStaffMemberNumber() == null && message.getData().containsKey("staffNumber"))
                                {
                                    setStaffMemberNumber(Integer.valueOf(message.getData().get("staffNumber").toString()));
                                }
                                // Get staff
                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                // The staff lookup uses the number settled just above, which
                                // processTimesheet also reads to pick the timesheet.
                                return staffService.getStaff(session, getStaffMemberNumber())
                                        .chain(packingStaff -> {
                                            if (packingStaff == null) {
                                                log.error("❌ PackingStaff not found for number: {}", getStaffMemberNumber());
                                                return Uni.createFrom().failure(
                                                        new IllegalStateException("Cannot find packingStaff. Number: " + getStaffMemberNumber())
                                                );
                                            }

                                            // Process timesheet with measurement units
                                            Integer staffCount = Integer.parseInt(message.getData().get("staffCount").toString());

                                            // Farm, staff, station and session are all passed on,
                                            // so the only lookup left is the timesheet itself.
                                            return processTimesheet(session, farm, packingStaff, station,
                                                    packingSession, measurementUnits, system, identityToken);
                                        });
                            });
                });
    }

    /**
     * Replaces rather than appends to the timesheet's totals. Its results are cleared and then
     * rebuilt from this batch alone, so afterwards they reflect only the units sent here.
     */
    private Uni<Void> processTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff,
                                       Station<?> station, PackingSession<?> packingSession,
                                       List<PackingMeasurementUnit> measurementUnits, ISystems<?, ?> system,
                                       UUID... identityToken) {
        // An empty batch returns before any timesheet is fetched, so the existing results are left
        // unchanged.
        if (measurementUnits.isEmpty()) {
            log.info("No measurement units to process");
            return Uni.createFrom().voidItem();
        }

        // Only the first unit's created date selects the timesheet. The other units' dates are not
        // checked, and every unit is added to the timesheet that the first one chose.
        PackingMeasurementUnit firstPmu = measurementUnits.get(0);

        // Get timesheet
        return timesheetService.getStaffTimeSheets(session, packingSession.getId(),
                        getStaffMemberNumber(), station.getStationNumber(), firstPmu.getCreatedDate())
                .chain(staffTimeSheets -> {
                    // Finding no timesheet is treated as a warning: the Uni completes without any
                    // update.
                    if (staffTimeSheets.isEmpty()) {
                        log.warn("⚠️ Received a timesheet but timesheets are empty");
                        return Uni.createFrom().voidItem();
                    }

                    // The first timesheet is taken without filtering by staff member. orElseThrow
                    // cannot fire here because the list was just checked to be non-empty.
                    PackingStaffTimesheet staffTimeSheet = staffTimeSheets.stream()
                            .findFirst()
                            .orElseThrow();
                    // Clearing all three result groups before the loop means that sending the same
                    // batch twice yields the same totals instead of doubled ones.
                    staffTimeSheet.getScaleResults().clear();
                    staffTimeSheet.getBarcodeResults().clear();
                    staffTimeSheet.getWasteResult().clear();
                    // Process each measurement unit
                    for (PackingMeasurementUnit pmu : measurementUnits) {
                        // Waste is tested before barcode, so a unit flagged both ways counts only
                        // as waste. All waste units go into one total, whatever their pack
                        // instruction.
                        if (pmu.isWaste()) {
                            staffTimeSheet.getWasteResult().setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getWasteResult().addMeasurementUnit(pmu);
                        } else if (pmu.isBarcode()) {
                            // Find barcode result
                            PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
                            // putIfAbsent creates a barcode total for a pack instruction only on
                            // that instruction's first unit. For example, three units with the
                            // same instruction create one BarcodeTotalsType, and the get below
                            // adds all three to it.
                            staffTimeSheet.getBarcodeResults().putIfAbsent(packInstruction.getId(),
                                    new BarcodeTotalsType()
                                            .setPackInstruction(packInstruction)
                                            .setBonusStructure(packingSession.getBonusStructure())
                            );

                            // The get always finds an entry, because putIfAbsent on the line above
                            // guarantees one for this id.
                            staffTimeSheet.getBarcodeResults().get(packInstruction.getId()).addMeasurementUnit(pmu);
                        } else {
                            // Find scale result
                            PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
                            // Any unit that is neither waste nor barcode is treated as a scale
                            // unit and grouped by pack instruction id in the same way.
                            staffTimeSheet.getScaleResults().putIfAbsent(packInstruction.getId(),
                                    new ScaleTotalsType()
                                            .setPackInstruction(packInstruction)
                                            .setBonusStructure(packingSession.getBonusStructure())
                            );
                            staffTimeSheet.getScaleResults().get(packInstruction.getId()).addMeasurementUnit(pmu);

                        }
                    }

                    // Update timesheet
                    return timesheetService.updateTimesheet(session, farm, packingStaff, station,
                                    packingSession, staffTimeSheet, null, system, identityToken)
                            .onItem().invoke(() -> log.debug("✅ Updated timesheet for staff: {}, station: {}",
                                    packingStaff.getStaffId(), station.getStationNumber()))
                            .onFailure().invoke(err -> log.error("❌ Failed to update timesheet", err))
                            .replaceWithVoid();
                });
    }
}
