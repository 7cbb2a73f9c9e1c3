/*
 * Adds one packing measurement unit from a server message to a staff member's timesheet for a
 * station, then saves it. perform resolves the enterprise, the GraderSystem system and its
 * identity token. processMeasurementUnit loads the farm and packing session, reads the station
 * number and the unit from the message data, checks the station, fills the staff number from the
 * message if it is unset, and loads the staff member. processTimesheet finds that member's
 * timesheet by the unit's created date and adds the unit to its waste, scale or barcode result.
 * For scale and barcode units it first copies the computed bonus values onto the unit. Existing
 * totals are kept, and the unit is added to them.
 */
package za.co.pelbeto.staff.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.Totals;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * The StaffActionable value ties this class to the single measurement unit staff action. Its
 * services and staff number state come from DefaultStaffAction.
 */
@StaffActionable(StaffAction.AddMeasurementUnitToStaffStationAction)
@Log4j2
public class AddMeasurementUnitToStaffStationAction extends DefaultStaffAction<AddMeasurementUnitToStaffStationAction> {

    /**
     * Resolves the enterprise, then the GraderSystem system, then its token, each step waiting on
     * the previous one before the unit is processed.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception {
        log.trace("📋 Processing measurement unit to staff station action");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processMeasurementUnit(session, message, system, identityToken))
                        ));
    }

    /**
     * Uses the message that ensureServerMessage(null) supplies. Any checked exception from perform
     * becomes a failed Uni rather than being thrown to the caller.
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
     * The farm and session are passed straight on. The station and staff member are the checks
     * here that end the chain with an IllegalStateException.
     */
    private Uni<Void> processMeasurementUnit(Mutiny.Session session, UWEServerMessage message, ISystems<?, ?> system,
                                             UUID... identityToken) {
        // Get farm
        return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                .chain(farm -> {

                    // Get packingShed
                    farm.getPackingShed(message.getPackshedId());

                    // Get packingSession
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> {

                                // The station number may be any value whose toString parses as an
                                // integer. A missing or non-numeric value throws inside the
                                // lambda, and Mutiny turns that into a failed Uni.
                                Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
                                // Jackson's default object mapper, taken from the injection
                                // context, maps the "packingMeasurementUnit" data entry into a
                                // typed unit.
                                PackingMeasurementUnit pmu = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(message.getData().get("packingMeasurementUnit"), PackingMeasurementUnit.class);

                                // Get station
                                Station<?> station = packingSession.getStation(stationNumber);
                                // A station that is not in this session fails the chain before the
                                // staff member is looked up.
                                if (station == null) {
                                    log.error("❌ Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find station. Number: " + stationNumber)
                                    );
                                }

                                // A staff number already set on the action takes priority. The
                                // message's staffNumber fills it only when none is set; for
                                // example, "7" becomes 7.
                                if(getStaffMemberNumber() == null && message.getData().containsKey("staffNumber"))
                                {
                                    setStaffMemberNumber(Integer.valueOf(message.getData().get("staffNumber").toString()));
                                }

                                // Get staff
                                IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                // The number settled above is used both for this lookup and later
                                // to filter the timesheets.
                                return staffService.getStaff(session, getStaffMemberNumber())
                                        .chain(packingStaff -> {
                                            if (packingStaff == null) {
                                                log.error("❌ PackingStaff not found for number: {}", getStaffMemberNumber());
                                                return Uni.createFrom().failure(
                                                        new IllegalStateException("Cannot find packingStaff. Number: " + getStaffMemberNumber())
                                                );
                                            }

                                            // Process timesheet
                                            return processTimesheet(session, farm, packingStaff, station,
                                                    packingSession, pmu,  system, identityToken);
                                        });
                            });
                });
    }

    /**
     * Adds the unit on top of whatever the timesheet already holds; nothing is cleared first.
     */
    private Uni<Void> processTimesheet(Mutiny.Session session, Farm<?> farm, PackingStaff packingStaff,
                                       Station<?> station, PackingSession<?> packingSession,
                                       PackingMeasurementUnit pmu,  ISystems<?, ?> system,
                                       UUID... identityToken) {
        // Get timesheet
        return timesheetService.getStaffTimeSheets(session, packingSession.getId(),
                        getStaffMemberNumber(), station.getStationNumber(), pmu.getCreatedDate())
                .chain(staffTimeSheets -> {
                    // With no timesheet for this session, staff member, station and date, the Uni
                    // completes quietly without an update.
                    if (staffTimeSheets.isEmpty()) {
                        log.warn("⚠️ Received a timesheet but timesheets are empty");
                        return Uni.createFrom().voidItem();
                    }

                    // The timesheets are filtered to the one whose staff member number equals the
                    // action's, compared by Integer value with equals.
                    Optional<PackingStaffTimesheet> optionalTimeSheet = staffTimeSheets.stream()
                            .filter(timesheet -> timesheet.getStaffMemberNumber().equals(getStaffMemberNumber()))
                            .findFirst();

                    // If nothing matches, the chain fails with a RuntimeException that names the
                    // staff number. This differs from the empty-list case above, which completes
                    // without error.
                    PackingStaffTimesheet staffTimeSheet = optionalTimeSheet.orElseThrow(
                            () -> new RuntimeException("Cannot find timesheet for staff member: " + getStaffMemberNumber())
                    );

                    // For scale and barcode units, totalsType is a one-unit total built only so
                    // its bonus figures can be copied onto the unit. It is never stored on the
                    // timesheet.
                    Totals<?> totalsType = null;

                    // Process measurement unit based on type
                    if (!pmu.isBarcode()) {
                        // Non-barcode units are split into waste and scale. Waste goes into the
                        // timesheet's single waste result with no pack instruction lookup.
                        if (pmu.isWaste()) {
                            log.debug("Processing waste measurement unit");
                            totalsType = new WasteTotalsType()
                                    .setBonusStructure(packingSession.getBonusStructure())
                                    .setUnitCount(pmu.getCount())
                                    .setUnitWeighedKg(pmu.getKgs());

                            staffTimeSheet.getWasteResult().setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getWasteResult().addMeasurementUnit(pmu);
                        } else {
                            log.debug("Processing scale measurement unit");
                            // Find scale result
                            PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
                            // Scale units need their pack instruction on the farm; without one,
                            // the chain fails before the timesheet is changed.
                            if (packInstruction == null) {
                                log.error("❌ PackInstruction not found for file number: {}", pmu.getPackInstructionFileNumber());
                                return Uni.createFrom().failure(
                                        new IllegalStateException("Cannot find packInstruction. File number: " + pmu.getPackInstructionFileNumber())
                                );
                            }

                            // The scale total is seeded with the session's bonus structure and
                            // this unit's count and kilograms, so the bonus getters read next
                            // cover only this unit.
                            totalsType = new ScaleTotalsType()
                                    .setPackInstruction(packInstruction)
                                    .setBonusStructure(packingSession.getBonusStructure())
                                    .setUnitCount(pmu.getCount())
                                    .setUnitWeighedKg(pmu.getKgs());
                            // The bonus is set on the unit before the unit is added to the result,
                            // so the stored unit carries its own bonus values.
                            pmu.setBonusEkw(totalsType.getBonusEkw());
                            pmu.setBonusCents(totalsType.getBonusCents());
                            // The instruction and bonus structure are set on this pack
                            // instruction's scale result before the unit is added, so the result
                            // is up to date when the unit joins it.
                            staffTimeSheet.getScaleResult(packInstruction).setPackInstruction(packInstruction);
                            staffTimeSheet.getScaleResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                            staffTimeSheet.getScaleResult(packInstruction).addMeasurementUnit(pmu);
                        }
                    } else {
                        log.debug("Processing barcode measurement unit");
                        // Find barcode result
                        PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
                        // Barcode units follow the same rule as scale units: a missing pack
                        // instruction fails the chain with no update.
                        if (packInstruction == null) {
                            log.error("❌ PackInstruction not found for file number: {}", pmu.getPackInstructionFileNumber());
                            return Uni.createFrom().failure(
                                    new IllegalStateException("Cannot find packInstruction. File number: " + pmu.getPackInstructionFileNumber())
                            );
                        }

                        // This one-unit barcode total exists only to produce the bonus values
                        // copied onto the unit below.
                        totalsType = new BarcodeTotalsType()
                                .setPackInstruction(packInstruction)
                                .setBonusStructure(packingSession.getBonusStructure())
                                .setUnitCount(pmu.getCount())
                                .setUnitWeighedKg(pmu.getKgs());

                        // The bonus values are copied before the add, just as for scale units.
                        pmu.setBonusEkw(totalsType.getBonusEkw());
                        pmu.setBonusCents(totalsType.getBonusCents());
                        // The barcode result for this pack instruction gets its instruction and
                        // bonus structure set before the unit is added.
                        staffTimeSheet.getBarcodeResult(packInstruction).setPackInstruction(packInstruction);
                        staffTimeSheet.getBarcodeResult(packInstruction).setBonusStructure(packingSession.getBonusStructure());
                        staffTimeSheet.getBarcodeResult(packInstruction).addMeasurementUnit(pmu);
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
