/*
 * Applies a bonus structure sent in a staff message to the timesheets of one staff member in a
 * packing session. perform first resolves the enterprise, then the GraderSystem system and its
 * identity token, the farm, the packing shed and the packing session, and it fails the Uni as soon
 * as one of these lookups comes back null. It then reads the bonus JSON and the staff number from
 * the message data, loads that member's timesheets for the session and hands them to
 * processTimesheets. processTimesheets walks the list one index at a time, sets the bonus
 * structure on each result and saves the timesheet before it moves on. performReactive gets the
 * message through ensureServerMessage and passes it to perform.
 */
package za.co.pelbeto.staff.server.actions;

import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Registered for the UpdateTimeSheetBonusStructureAction staff action through its annotation. The
 * services it calls, such as enterpriseService, farmService, packingSessionService and
 * timesheetService, are inherited from DefaultStaffAction.
 */
@Log4j2
@StaffActionable(StaffAction.UpdateTimeSheetBonusStructureAction)
public class UpdateTimeSheetBonusStructureAction extends DefaultStaffAction<UpdateTimeSheetBonusStructureAction>
{
    
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Passes null to ensureServerMessage and uses the message it returns. perform reads the
        // farm, shed and session ids and the data map from that message.
        var serverMessage = ensureServerMessage(null);
        return perform(session, serverMessage);
    }
    
    /**
     * Walks the timesheets in order, one at a time. Each call handles the entry at index and, once
     * its update completes, chains the call for index + 1, so only one update is in flight at a
     * time. Every call passes the same session, farm, packing session, bonus structure, system and
     * token, and only index changes. A missing staff member skips that entry, but a failed update
     * ends the walk with that failure and later timesheets are not updated.
     */
    private Uni<Void> processTimesheets(
            Mutiny.Session session,
            Farm<?> farm,
            PackingSession<?> packingSession,
            List<PackingStaffTimesheet> timesheets,
            IStaffService<?> staffService,
            PackingSessionBonusStructureDTO bonusStructure,
            ISystems<?, ?> system,
            UUID identityToken,
            int index) {
        
        // Base case: no more timesheets to process
        if (index >= timesheets.size()) {
            // Also covers an empty list on the first call, which completes without any update.
            return Uni.createFrom().voidItem();
        }
        
        // The station is resolved from the packing session before the staff lookup, so both the
        // update call and its log lines can use it.
        var staffTimeSheet = timesheets.get(index);
        
        // Get station locally
        Station<?> station = packingSession.getStation(staffTimeSheet.getStationNumber());
        
        // Get staff member
        return staffService.getStaff(session, staffTimeSheet.getStaffMemberNumber())
                .chain(packingStaff -> {
                    // A null staff member is logged and skipped instead of failing the whole run,
                    // and the recursion picks up at the next index.
                    if (packingStaff == null) {
                        log.error("❌ Staff not found for number: {}", staffTimeSheet.getStaffMemberNumber());
                        // Continue to next timesheet
                        return processTimesheets(session, farm, packingSession, timesheets,
                                staffService, bonusStructure, system, identityToken, index + 1);
                    }
                    
                    // Update bonus structure for all results in this timesheet
                    staffTimeSheet.getScaleResults().forEach((key, value) -> {
                        // Scale results always get the bonus structure. Their per-hour totals and
                        // pack instruction are set only when the farm resolves the result's pack
                        // instruction file number; otherwise the per-hour totals are left as they
                        // were.
                        value.setBonusStructure(bonusStructure);
                        var packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                        if (packInstruction != null) {
                            value.getPerHourTotals().forEach((k, v) -> v.setBonusStructure(bonusStructure));
                            value.setPackInstruction(packInstruction);
                        }
                    });
                    
                    // Barcode results follow the same rule as scale results: the bonus structure
                    // is always set, and the per-hour totals and pack instruction only when the
                    // farm resolves the file number.
                    staffTimeSheet.getBarcodeResults().forEach((key, value) -> {
                        value.setBonusStructure(bonusStructure);
                        var packInstruction = farm.getPackInstruction(value.getPackInstructionFileNumber());
                        if (packInstruction != null) {
                            value.getPerHourTotals().forEach((k, v) -> v.setBonusStructure(bonusStructure));
                            value.setPackInstruction(packInstruction);
                        }
                    });
                    
                    // Waste results have no pack instruction lookup, so the result and every one
                    // of its per-hour totals get the bonus structure unconditionally.
                    staffTimeSheet.getWasteResults().forEach((key, value) -> {
                        value.getPerHourTotals().forEach((k, v) -> v.setBonusStructure(bonusStructure));
                        value.setBonusStructure(bonusStructure);
                    });
                    
                    // Update the timesheet
                    return timesheetService.updateTimesheet(
                                    session,
                                    farm,
                                    packingStaff,
                                    station,
                                    packingSession,
                                    staffTimeSheet,
                                    null,
                                    system,
                                    identityToken
                            )
                            .onItem().invoke(() ->
                                    log.debug("✅ Updated timesheet for staff: {} at station: {}",
                                            packingStaff.getFullName(), station.getStationNumber())
                            )
                            .onFailure().invoke(err ->
                                    log.error("❌ Failed to update timesheet for staff: {} at station: {}",
                                            packingStaff.getFullName(),
                                            station.getStationNumber(), err)
                            )
                            .replaceWithVoid()
                            
                            // 🔥 Continue recursively to next item after successful update
                            .chain(() -> processTimesheets(
                                    session, farm, packingSession, timesheets,
                                    staffService, bonusStructure, system, identityToken, index + 1
                            ));
                });
    }
    
    /**
     * Each lookup is chained, so each step starts only after the previous one emits its item. A
     * failure from a missing farm, shed or session, a bad payload or a failed update is logged at
     * the end and still reaches the caller, because onFailure().invoke only observes the failure
     * and does not recover from it.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) {
        log.info("🔔 Updating timesheet bonus structure");
        
        // The enterprise is looked up by the server's application name. The GraderSystem system
        // and identity token derived from it are needed to load the farm and, later, to save each
        // timesheet.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        
                                        .chain(farm -> {
                                            // A missing farm ends the chain with an
                                            // IllegalStateException that names the farm id.
                                            if (farm == null) {
                                                log.error("❌ Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + message.getFarmId()));
                                            }
                                            
                                            // The shed must exist on the loaded farm. A shed id
                                            // that the farm does not hold fails here with an
                                            // IllegalStateException.
                                            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());
                                            if (packingShed == null) {
                                                log.error("❌ Packing shed not found for ID: {}", message.getPackshedId());
                                                return Uni.createFrom().failure(new IllegalStateException("Cannot find packing shed. ID: " + message.getPackshedId()));
                                            }
                                            
                                            // The packing session is fetched by its id alone; the
                                            // farm is not passed to this lookup.
                                            return packingSessionService.getSession(session, message.getPackingSessionId())
                                                    .chain(packingSession -> {
                                                        if (packingSession == null) {
                                                            log.error("❌ Packing session not found for ID: {}", message.getPackingSessionId());
                                                            return Uni.createFrom().failure(new IllegalStateException("Cannot find packingSession. ID: " + message.getPackingSessionId()));
                                                        }
                                                        
                                                        String bonusJson;
                                                        try {
                                                            // If the data has no bonus value, toString is called
                                                            // on null and throws. The catch turns that into a
                                                            // failed Uni so no exception escapes the lambda.
                                                            bonusJson = message.getData().get("bonus").toString();
                                                        } catch (Exception ex) {
                                                            log.error("❌ Error reading bonus structure payload", ex);
                                                            return Uni.createFrom().failure(ex);
                                                        }
                                                        
                                                        // Parse bonus structure
                                                        PackingSessionBonusStructureDTO bonusStructure;
                                                        try {
                                                            // The bonus text is parsed as JSON with the default
                                                            // object mapper bound in the Guice context.
                                                            // Malformed JSON, or JSON that does not fit
                                                            // PackingSessionBonusStructureDTO, fails the chain
                                                            // here.
                                                            bonusStructure = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                    .readValue(bonusJson, PackingSessionBonusStructureDTO.class);
                                                        } catch (Exception ex) {
                                                            log.error("❌ Error parsing bonus structure JSON", ex);
                                                            return Uni.createFrom().failure(ex);
                                                        }
                                                        
                                                        Integer staffNumber;
                                                        try {
                                                            // The staff number is read from its string form.
                                                            // Both the number 42 and the text "42" give 42,
                                                            // while "4a" throws NumberFormatException and fails
                                                            // the chain.
                                                            staffNumber = Integer.valueOf(message.getData().get("staffNumber").toString());
                                                        } catch (Exception ex) {
                                                            log.error("❌ Invalid staffNumber in message", ex);
                                                            return Uni.createFrom().failure(ex);
                                                        }
                                                        
                                                        // Only the timesheets for this staff number in this
                                                        // packing session are loaded. The list may hold
                                                        // several entries, and its size is written to the
                                                        // debug and info logs.
                                                        return timesheetService.getStaffTimeSheets(session, packingSession.getId(), staffNumber)
                                                                .chain(stationStaffTimeSheets -> {
                                                                    log.debug("📋 Processing {} timesheets", stationStaffTimeSheets.size());
                                                                    
                                                                    // The staff service is fetched from the Guice
                                                                    // context once and reused in every recursive step.
                                                                    var staffService = IGuiceContext.get(IStaffService.class);
                                                                    
                                                                    // Process each timesheet recursively (not in parallel)
                                                                    return processTimesheets(
                                                                            session,
                                                                            farm,
                                                                            packingSession,
                                                                            stationStaffTimeSheets,
                                                                            staffService,
                                                                            bonusStructure,
                                                                            system,
                                                                            identityToken,
                                                                            0 // start at index 0
                                                                    ).onItem().invoke(() ->
                                                                            log.info("✅ Successfully updated {} timesheets with bonus structure",
                                                                                    stationStaffTimeSheets.size())
                                                                    );
                                                                });
                                                    });
                                        })
                                )))
                .onFailure().invoke(err -> {
                    // A failure anywhere in the chain is logged once here and still reaches the
                    // caller; replaceWithVoid only converts a successful item.
                    log.error("❌ Error processing update timesheet bonus structure action", err);
                })
                .replaceWithVoid();
    }
}
