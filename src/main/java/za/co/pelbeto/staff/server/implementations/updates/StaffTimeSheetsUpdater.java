/*
 * Adds the staff timesheet classifications and resource types to the GraderSystem, then tries to
 * give each station of each packing session under a system farm at least one timesheet. Where a
 * station has none, it creates an "Unallocated" one. update resolves the system and its identity
 * token, then runs createClassifications, createResourceTypes and processStaffTimesheets in that
 * order. The timesheet pass goes down through farm, packing shed, session metadata, packing
 * session and station. At each level it builds one lazy Uni per child and chains them, so items
 * run strictly one after another. The same Mutiny session, system and identity token are passed
 * through every step.
 */
package za.co.pelbeto.staff.server.implementations.updates;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Runs as a system update with sort order 740. The injected services below are used directly,
 * while processStaffTimesheets looks its own services up from IGuiceContext each time it runs.
 */
@Log4j2
@SortedUpdate(sortOrder = 740, taskCount = 5, force = false)
public class StaffTimeSheetsUpdater implements ISystemUpdate, IUWESystem {

    /**
     * Used by update to load the system farm; processStaffTimesheets declares a local farmService
     * that shadows this field.
     */
    @Inject
    private IFarmService<?> farmService;

    @Inject
    private IResourceItemService<?> resourceItemService;

    @Inject
    private IClassificationService<?> classificationService;

    /**
     * Supplies the per-packing-shed session metadata that decides which packing sessions
     * processPackingShed visits.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * Resolves the GraderSystem and its identity token, then returns true at once when
     * getSystemFarmId() is null, so nothing is created without a system farm. Otherwise it loads
     * that farm and its staff before the classification and type setup. A failure from the setup
     * steps still propagates, because call re-emits the original failure once the inner Uni
     * finishes, which also skips the completion log.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.info("🚀 Starting Staff Time Sheets Updater with session: {}", session.hashCode());
        logProgress("Staff TimeSheets System", "Running V7 Update...");
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> (IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise))
                        .chain((UUID identityToken) -> {
                            log.debug("📋 Creating staff timesheet classifications and resource types with session: {}", session.hashCode());
                            if(getSystemFarmId() == null)
                                return Uni.createFrom().item(true);
                            return farmService.getFarm(session, getSystemFarmId(), system, identityToken)
                                    .chain(farm -> {
                                        // IStaffService is looked up from the Guice context at
                                        // call time rather than injected like the fields above.
                                        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                        log.info("Loading Farm Staff....");
                                        return staffService.getAllStaff(session, farm, system, identityToken)
                                                .chain(list -> createClassifications(session, system, identityToken)
                                                        .chain(() -> createResourceTypes(session, system, identityToken))
                                                        // Timesheet processing only runs once the classifications and types exist; its failures are ignored
                                                        .onItemOrFailure().call((result, err) -> {
                                                            // err is null only when both setup steps succeeded.
                                                            // Otherwise timesheet processing is skipped, and the
                                                            // true returned here is discarded because call
                                                            // passes the original failure on.
                                                            if (err == null) {
                                                                return processStaffTimesheets(session, system, identityToken)
                                                                        .onItemOrFailure().transformToUni((tResult, tErr) -> Uni.createFrom().item(true));
                                                            }
                                                            return Uni.createFrom().item(true);
                                                        })
                                                        .invoke(() -> {
                                                            log.info("✅ Staff Time Sheets Updater completed successfully");
                                                            logProgress("System Update", "Finished Updating Staff Timesheets Information...");
                                                        })
                                                        .replaceWith(true));
                                    });
                        }));
    }

    /**
     * Creates the four timesheet classifications, each under the StaffTimeSheetsClassifications
     * parent, one after another. A failure in any create stops the ones after it.
     */
    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheet classifications with session: {}", session.hashCode());
        return classificationService.create(session, StaffClassifications.StaffTimesheetStationSnapshot, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken)
                .chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetScaleResults, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
                .chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetBarcodeResults, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
                .chain(() -> classificationService.create(session, StaffClassifications.StaffTimesheetWasteResults, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken))
                .replaceWithVoid();
    }

    /**
     * Registers one resource item type per classification. Each type name is the classification's
     * enum name, created in the same order as createClassifications.
     */
    private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheet resource types with session: {}", session.hashCode());
        return resourceItemService.createType(session, StaffClassifications.StaffTimesheetStationSnapshot.name(), "Timesheet Station Snapshot", system, identityToken)
                .chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetScaleResults.name(), "Scale results for a Timesheet Entry", system, identityToken))
                .chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetBarcodeResults.name(), "Barcode results for a timesheet entry", system, identityToken))
                .chain(() -> resourceItemService.createType(session, StaffClassifications.StaffTimesheetWasteResults.name(), "The waste allocation for a timesheet entry", system, identityToken))
                .replaceWithVoid();
    }

    /**
     * Walks every farm from farmIdToNameMap, skipping missing and non-system farms, and processes
     * each system farm's packing sheds. The Unis built in the loop are lazy, so nothing runs until
     * the reduce links them. chain subscribes to the next Uni only after the previous one emits,
     * and a failure stops all later farms. Example: with farms A and B the result is voidItem,
     * then A's sheds, then B's sheds.
     */
    @SuppressWarnings("unchecked")
    private Uni<Void> processStaffTimesheets(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("👥 Processing staff timesheets with session: {}", session.hashCode());
        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
        logProgress("Staff TimeSheets System", "Loading System Farm");
        return farmService.farmIdToNameMap(session)
                .chain(uuidStringMap -> {

                    List<Uni<Void>> farmProcessingUnis = new ArrayList<>();
                    for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet()) {
                        UUID farmId = entry.getKey();
                        String farmName = entry.getValue();
                        Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
                                .chain(farm -> {
                                    if (farm == null) {
                                        log.debug("⚠️ Farm not found for ID: {}", farmId);
                                        return Uni.createFrom().voidItem();
                                    }
                                    if (!farm.isSystem()) {
                                        log.debug("⏩ Skipping non-system farm: {}", farmName);
                                        return Uni.createFrom().voidItem();
                                    }
                                    log.debug("🏡 Processing system farm: {}", farmName);
                                    // The member from getNoStaffMember is passed as the staff of
                                    // every unallocated timesheet. When it is null the farm fails
                                    // with an IllegalStateException, which also stops later farms
                                    // and ends timesheet processing.
                                    return staffService.getNoStaffMember(session)
                                            .chain(noStaffMember -> {
                                                if (noStaffMember == null) {
                                                    log.error("❌ No staff member not found");
                                                    return Uni.createFrom().failure(new IllegalStateException("No staff member not found"));
                                                }
                                                List<Uni<Void>> packingShedProcessingUnis = new ArrayList<>();
                                                for (PackingShed<?> packingShed : farm.getPackingSheds()) {
                                                    Uni<Void> packingShedProcessingUni = processPackingShed(session, farm, packingShed, noStaffMember, staffTimesheetService, packingSessionService, system, identityToken);
                                                    packingShedProcessingUnis.add(packingShedProcessingUni);
                                                }
                                                // Sheds run one after another; each starts only
                                                // after the previous shed's sessions and stations
                                                // are done.
                                                return packingShedProcessingUnis.stream()
                                                        .reduce(Uni.createFrom().voidItem(), (previous, current) -> previous.chain(() -> current));
                                            });
                                });
                        farmProcessingUnis.add(farmProcessingUni);
                    }
                    // Farms are processed one after another
                    return farmProcessingUnis.stream()
                            .reduce(Uni.createFrom().voidItem(), (previous, current) -> previous.chain(() -> current));
                });
    }

    /**
     * Loads the session metadata stored for this shed and processes each entry in list order. A
     * null or empty list completes without touching any session.
     */
    private Uni<Void> processPackingShed(
            Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, PackingStaff noStaffMember,
            IStaffTimesheetService<?> staffTimesheetService, IPackingSessionService<?> packingSessionService,
            ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏢 Processing packing shed: {} for farm: {}", packingShed.getName(), farm.getName());
        return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(metadataList -> {
                    if (metadataList != null && !metadataList.isEmpty()) {
                        List<Uni<Void>> sessionMetadataProcessingUnis = new ArrayList<>();
                        for (PackingSessionMetaDataDTO metadata : metadataList) {
                            Uni<Void> sessionMetadataProcessingUni = processSessionMetadata(session, farm, packingShed, metadata, noStaffMember, staffTimesheetService, packingSessionService, system, identityToken);
                            sessionMetadataProcessingUnis.add(sessionMetadataProcessingUni);
                        }
                        return sessionMetadataProcessingUnis.stream()
                                .reduce(Uni.createFrom().voidItem(), (previous, current) -> previous.chain(() -> current));
                    } else {
                        log.debug("⚠️ No session metadata found for packing shed: {}", packingShed.getName());
                        return Uni.createFrom().voidItem();
                    }
                });
    }

    /**
     * Loads the packing session named by the metadata and reads its timesheet map, then checks
     * each of its stations in order through processStation.
     */
    private Uni<Void> processSessionMetadata(
            Mutiny.Session session, Farm<?> farm, PackingShed<?> packingShed, PackingSessionMetaDataDTO metadata, PackingStaff noStaffMember,
            IStaffTimesheetService<?> staffTimesheetService, IPackingSessionService<?> packingSessionService,
            ISystems<?, ?> system, UUID identityToken) {
        log.debug("📊 Processing session metadata for session ID: {}", metadata.getPackingSessionId());
        return packingSessionService.getSession(session, metadata.getPackingSessionId())
                // Sessions without a state ID are skipped rather than failing the update
                .onFailure(err -> err != null && err.getMessage() != null && err.getMessage().contains("No state ID found for session"))
                .recoverWithItem(() -> {
                    // Recovering with null sends the session into the null check below, so a
                    // missing state ID is treated like a missing session. A failure whose message
                    // lacks that text is not recovered and ends this shed and everything after it.
                    log.warn("Skipping session {} due to missing state ID", metadata.getPackingSessionId());
                    return null;
                })
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.debug("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
                        return Uni.createFrom().voidItem();
                    }
                    // The session's timesheet list is fetched once here and handed to every
                    // station of this session.
                    return staffTimesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                            .chain(sessionTimesheets -> {
                        logProgress("Staff TimeSheets System", "Checking stations for unallocated on session " + packingSession.getReportName());
                        List<Uni<Void>> stationProcessingUnis = new ArrayList<>();
                        for (Station<?> station : packingSession.getStations()) {
                            Uni<Void> stationProcessingUni = processStation(
                                    session, farm, packingSession, station, noStaffMember, sessionTimesheets,
                                    staffTimesheetService, system, identityToken);
                            stationProcessingUnis.add(stationProcessingUni);
                        }
                        return stationProcessingUnis.stream()
                                .reduce(Uni.createFrom().voidItem(), (previous, current) -> previous.chain(() -> current));
                    });
                });
    }

    /**
     * Asks for this station's timesheets in this session. Only when there are none does it create
     * an Unallocated timesheet covering the session span. A station that already has timesheets
     * only gets a progress message and no write.
     */
    private Uni<Void> processStation(
            Mutiny.Session session, Farm<?> farm, PackingSession<?> packingSession, Station<?> station,
            PackingStaff noStaffMember, List<PackingStaffTimesheet> sessionTimesheets,
            IStaffTimesheetService<?> staffTimesheetService,
            ISystems<?, ?> system, UUID identityToken) {
        log.debug("🔧 Processing station: {} for session: {}", station.getStationNumber(), packingSession.getReportName());
        return staffTimesheetService.getStaffTimeSheets(session, packingSession.getId(), station.getStationNumber(), true)
                .chain(staffTimeSheets -> {
                    if (staffTimeSheets.isEmpty()) {
                        log.info("ℹ️ Station {} requires unallocated timesheet", station.getStationNumber());
                        PackingStaffTimesheet pst = new PackingStaffTimesheet();
                        pst.setPackingStaffName("Unallocated");
                        pst.setStationNumber(station.getStationNumber());
                        // A session that is no longer active ends the timesheet at the session's
                        // end date. An active session ends it at the planning date plus one year,
                        // so a planning date of day D gives an end of D plus twelve months.
                        if(!packingSession.isSessionActive())
                        {
                            pst.setEndDateTime(packingSession.getEndDate());
                        }
                        else {
                            pst.setEndDateTime(packingSession.getPlanningDate().plusYears(1));
                        }
                        // The start is the planning date, so the entry runs from planning to the
                        // end chosen above.
                        pst.setStartDateTime(packingSession.getPlanningDate());
                        pst.setPackingStaffName("Unallocated");
                        pst.setStaffMemberNumber(-10111);

                        // onFailure().invoke only logs. The failure is not recovered, so it stops
                        // this session's remaining stations and travels up to update, where
                        // timesheet failures end in true.
                        return staffTimesheetService.createTimesheet(session,
                                        farm,
                                        noStaffMember,
                                        station,
                                        packingSession,
                                        pst,
                                        null,
                                        system,
                                        identityToken)
                                .onItem().invoke(() -> log.debug("✅ Created unallocated timesheet for station: {}", station.getStationNumber()))
                                .onFailure().invoke(err -> log.error("❌ Failed to create unallocated timesheet for station: {}", station.getStationNumber(), err))
                                .replaceWithVoid();
                    } else {
                        logProgress("Staff TimeSheets System", "Migrating station [" + station.getStationNumber() + "] time sheets into new V7 Structure on " + packingSession.getReportName());
                        return Uni.createFrom().voidItem();
                    }
                });
    }
}
