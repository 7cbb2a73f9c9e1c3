/*
 * Runs as a sorted system update that stores each system packing session's staff timesheets as one
 * JSON resource item. The update method first resolves the GraderSystem system and its identity
 * token. It then makes sure the classification and resource item type exist, and walks the farms,
 * each farm's packing sheds and each shed's session metadata. Farms, sheds and sessions are
 * processed one at a time through combined Unis with a concurrency of 1, and all of them share the
 * one Hibernate reactive session passed in. A packing session that is missing or already has a
 * timesheets resource id is skipped, so a rerun only creates items for sessions that still lack
 * one.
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

import org.hibernate.reactive.mutiny.Mutiny.Session;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.web.dto.session.PackingSessionMetaDataDTO;

/**
 * Update that creates resource items for staff timesheets.
 * <p>
 * This update:<br>
 * 1. Gets farms<br>
 * 2. For each farm, gets packing sheds<br>
 * 3. For each packing shed, gets sessions<br>
 * 4. Creates a timesheets resource item for each system session that does not have one yet
 */
@SortedUpdate(sortOrder = 810, taskCount = 5, force = false)
@Log4j2
public class UWE2024SessionStaffTimeSheetsResourceItemUpdate implements ISystemUpdate, IUWESystem {

    /**
     * Used both to register the resource item type and to create the per-session timesheet items.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    @Inject
    private IClassificationService<?> classificationService;

    @Inject
    private IPackingSessionService<?> packingSessionService;

    @Inject
    private IStaffTimesheetService<?> timesheetService;

    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    /**
     * The system is resolved first and its token second, both by the name GraderSystem, so every
     * later step runs under the same system and identity. The steps are chained, so the
     * classification exists before the resource type, and both exist before any item is created. A
     * failure is logged and still propagates to the caller, because replaceWith only replaces a
     * successful item; success emits true.
     */
    @Override
    public Uni<Boolean> update(Session session, IEnterprise<?, ?> enterprise) {
        log.info("🚀 Starting Session Staff Timesheets Resource Item Update with session: {}", session.hashCode());
        logProgress("Staff Update", "Create Timesheets Resource Item.....");

        // Get system and identity token, then process farms
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                        .chain(identityToken -> {
                            log.debug("📋 Creating staff timesheets resource item classifications and types with session: {}", session.hashCode());
                            // The farm and staff services are looked up from the Guice context at
                            // call time, not taken from fields.
                            IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                            return createClassifications(session, system, identityToken)
                                    .chain(() -> createResourceTypes(session, system, identityToken))
                                    .chain(() -> processFarms(session, farmService, staffService, system, identityToken))
                                    .onItem().invoke(() -> {
                                        log.info("✅ Session Staff Timesheets Resource Item Update completed successfully");
                                        logProgress("Staff Update", "Finished caching the session staff timesheets into a resource item");
                                    })
                                    .onFailure().invoke(err -> log.error("❌ Error in Session Staff Timesheets Resource Item Update", err))
                                    .replaceWith(true);
                        }));
    }

    /**
     * Creates the SessionStaffTimesheetsResourceItem classification under
     * StaffTimeSheetsClassifications for the system. The created value is discarded, so the caller
     * only waits for completion.
     */
    private Uni<Void> createClassifications(Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheets resource item classifications with session: {}", session.hashCode());
        return classificationService.create(
               session,
                StaffClassifications.SessionStaffTimesheetsResourceItem,
                system,
                StaffClassifications.StaffTimeSheetsClassifications,
                identityToken
        ).replaceWithVoid();
    }

    /**
     * Registers a resource item type named after the same classification constant. The items
     * created in processSessionTimesheets use this name, which is why this runs before any farm is
     * processed.
     */
    private Uni<Void> createResourceTypes(Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff timesheets resource item types with session: {}", session.hashCode());
        return resourceItemService.createType(
                session,
                StaffClassifications.SessionStaffTimesheetsResourceItem.name(),
                "Time Sheet Resource Item for a Session",
                system,
                identityToken
        ).replaceWithVoid();
    }

    /**
     * Loads the farm id-to-name map and builds one Uni per farm, then runs them in sequence. For
     * example, three entries give three Unis run one after another. A farm that getFarm returns as
     * null is logged and completes without touching any sheds. An empty map returns a completed
     * Uni directly instead of combining an empty list.
     */
    private Uni<Void> processFarms(Session session, IFarmService<?> farmService, IStaffService<?> staffService,
                                   ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏡 Processing farms with session: {}", session.hashCode());
        return farmService.farmIdToNameMap(session)
                .chain(uuidStringMap -> {
                    List<Uni<Void>> farmProcessingUnis = new ArrayList<>();

                    for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet()) {
                        UUID farmId = entry.getKey();
                        String farmName = entry.getValue();

                        // Mutiny Unis are lazy, so building this list does no lookup; each farm is
                        // fetched only when the combined Uni subscribes to it.
                        Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
                                .chain(farm -> {
                                    if (farm == null) {
                                        log.debug("⚠️ Farm not found for ID: {}", farmId);
                                        return Uni.createFrom().voidItem();
                                    }

                                    log.debug("🏡 Processing farm: {}", farmName);

                                    // Process packing sheds for this farm
                                    List<Uni<Void>> packingShedProcessingUnis = new ArrayList<>();
                                    for (PackingShed<?> packingShed : farm.getPackingSheds()) {

                                        Uni<Void> packingShedProcessingUni = processPackingShed(
                                                session, farm, packingShed, system, identityToken);

                                        packingShedProcessingUnis.add(packingShedProcessingUni);
                                    }

                                    // Wait for all packing shed processing to complete
                                    if (packingShedProcessingUnis.isEmpty()) {
                                        return Uni.createFrom().voidItem();
                                    } else {
                                        // A concurrency of 1 runs the sheds of one farm in order,
                                        // which keeps all work on the single shared Hibernate
                                        // session sequential.
                                        return Uni.combine().all().unis(packingShedProcessingUnis).usingConcurrencyOf(1).discardItems();
                                    }
                                });

                        farmProcessingUnis.add(farmProcessingUni);
                    }

                    // Wait for all farm processing to complete
                    if (farmProcessingUnis.isEmpty()) {
                        return Uni.createFrom().voidItem();
                    } else {
                        return Uni.combine().all().unis(farmProcessingUnis).usingConcurrencyOf(1).discardItems();
                    }
                });
    }

    /**
     * Fetches the session metadata for one shed and processes the entries flagged as system
     * sessions, one at a time. A null or empty metadata list is logged and completes at once.
     */
    private Uni<Void> processPackingShed(Session session, Farm<?> farm, PackingShed<?> packingShed,
                                         ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏢 Processing packing shed: {} for farm: {}", packingShed.getName(), farm.getName());

        return sessionMetaDataService.getPackingShedSessionMetaData(session, packingShed)
                .chain(metadataList -> {
                    if (metadataList != null && !metadataList.isEmpty()) {
                        // Process session metadata for this packing shed
                        List<Uni<Void>> sessionMetadataProcessingUnis = new ArrayList<>();

                        for (PackingSessionMetaDataDTO metadata : metadataList) {

                            // Entries that are not system sessions are skipped here, so they never
                            // receive a timesheets resource item.
                            if(!metadata.isSystem()){
                                continue;
                            }

                            Uni<Void> sessionMetadataProcessingUni = processSessionMetadata(
                                    session, farm, packingShed, metadata, system, identityToken);

                            sessionMetadataProcessingUnis.add(sessionMetadataProcessingUni);
                        }

                        // Wait for all session metadata processing to complete
                        return Uni.combine().all().unis(sessionMetadataProcessingUnis).usingConcurrencyOf(1).discardItems();
                    } else {
                        log.debug("⚠️ No session metadata found for packing shed: {}", packingShed.getName());
                        return Uni.createFrom().voidItem();
                    }
                });
    }

    /**
     * Resolves the packing session behind a metadata entry and passes it on only if it exists and
     * has no timesheets resource id yet. Both skip cases complete normally, so one missing session
     * does not fail the whole update.
     */
    private Uni<Void> processSessionMetadata(Session session, Farm<?> farm, PackingShed<?> packingShed,
                                            PackingSessionMetaDataDTO metadata, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📊 Processing session metadata for session ID: {}", metadata.getPackingSessionId());

        // Get the actual session from the metadata
        log.info("🔄 Loading session for creating time sheets resources: {}", metadata.getPackingSessionId());
        return packingSessionService.getSession(session, metadata.getPackingSessionId())
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.debug("⚠️ Packing session not found for ID: {}", metadata.getPackingSessionId());
                        return Uni.createFrom().voidItem();
                    }

                    // This check makes the update repeatable, because a session that already
                    // points at a resource item is left alone.
                    if (packingSession.getTimeSheetsResourceId() != null) {
                        log.debug("⏩ Session already has timesheets resource ID: {}", packingSession.getReportName());
                        return Uni.createFrom().voidItem();
                    }

                    return processSessionTimesheets(session, farm, packingShed, packingSession, system, identityToken);
                });
    }

    /**
     * Loads the session's timesheet map, serialises it to JSON bytes and stores it as a new
     * resource item under a random UUID. The packing session cache is updated with that UUID only
     * after the item is created, so a failed create leaves the session without a resource id. It
     * is then picked up again on the next run. The value returned by setting the id on the session
     * is what gets passed to updateCache.
     */
    private Uni<Void> processSessionTimesheets(Session session, Farm<?> farm, PackingShed<?> packingShed,
                                              PackingSession<?> packingSession, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Processing session timesheets for session: {}", packingSession.getReportName());

        // Get timesheets for this session
        return timesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                .chain(sessionTimesheets -> {
                    // Serialize the timesheets map to JSON
                    byte[] json = writeValueAsBytes(sessionTimesheets);

                    // Create resource item
                    UUID uuid = UUID.randomUUID();
                    return resourceItemService.create(
                            session,
                            StaffClassifications.SessionStaffTimesheetsResourceItem.name(),
                            uuid,
                            "SessionTimesheetsList",
                            json,
                            system,
                            identityToken
                    ).chain(() -> packingSessionService.updateCache(session, packingSession.getId(), packingSession.setTimeSheetsResourceId(uuid), system, identityToken))
                            .replaceWithVoid();
                });
    }

}
