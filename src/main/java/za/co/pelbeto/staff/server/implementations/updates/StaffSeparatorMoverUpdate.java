/*
 * A startup system update that re-saves staff through the staff service, merging the staff kept in
 * a system farm's serialised state with the staff already stored. After resolving the GraderSystem
 * system and identity token, it registers the same four classifications as the staff loader. It
 * then creates a resource type named after the grader checksums classification and handles the
 * farms one at a time. For each system farm with a system packing shed, it reads the farm's
 * staffMap, converts the entries to PackingStaff and adds them to the stored staff. Each resulting
 * member is passed to updateStaffMember in sequence on the shared Mutiny session.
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
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;

import static za.co.pelbeto.server.dbfields.StaffClassifications.*;

/**
 * sortOrder 732 is the highest of the three staff updates shown here; the staff loader uses 727
 * and the time sheet loader uses 728.
 */
@SortedUpdate(sortOrder = 732, taskCount = 5, force = false)
@Log4j2
public class StaffSeparatorMoverUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Both services arrive through Guice field injection. An instance created with new would leave
     * them null.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * The three setup steps run strictly in order: classifications, then the resource type, then
     * the staff processing. Any failure skips the remaining steps. Because the failure handler
     * only logs, the error reaches the caller as a failed Uni.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("🚀 Starting Staff Separator Mover update with session: {}", session.hashCode());
        logProgress("Staff System", "Checking for new classifications...");

        return IActivityMasterService.getISystem(
                        session,
                        "GraderSystem",
                        enterprise
                )
                .chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> {
                                    log.debug("📋 Creating staff classifications with session: {}", session.hashCode());
                                    return createClassifications(session, system, identityToken)
                                            .chain(() -> createResourceTypes(session, system, identityToken))
                                            .chain(() -> processStaffData(session, system, identityToken))
                                            .onItem().invoke(() -> {
                                                log.info("✅ Staff Separator Mover update completed successfully");
                                                logProgress("System Update", "Finished Staff Separator Information...");
                                            })
                                            .onFailure().invoke(err -> log.error("❌ Error in Staff Separator Mover update", err))
                                            .replaceWith(true);
                                })
                );
    }

    /**
     * Repeats the four classification creates of the staff loader, in the same order and with the
     * same arguments. Each create waits for the previous one, and the first failure stops the
     * remaining creates.
     */
    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating staff classifications with session: {}", session.hashCode());
        return classificationService.create(session,
                                            StaffMemberGraderChecksums,
                                            system,
                                            StaffMemberClassifications,
                                            identityToken
                                   )
                .chain(() -> classificationService.create(session,
                                                          StaffTimesheetPackingSessionId,
                                                          system,
                                                          StaffTimeSheetsClassifications,
                                                          identityToken
                                                 ))
                .chain(() -> classificationService.create(session,
                                                          StaffTimesheetStaffMemberNumber,
                                                          system,
                                                          StaffTimeSheetsClassifications,
                                                          identityToken
                                                 ))
                .chain(() -> classificationService.create(session,
                                                          StaffTimesheetStationNumber,
                                                          system,
                                                          StaffTimeSheetsClassifications,
                                                          identityToken
                                                 ))
                .replaceWithVoid();
    }

    /**
     * Creates one resource type whose name is the name() of StaffMemberGraderChecksums, so the
     * type and the classification share that string. The created type itself is discarded.
     */
    private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("📋 Creating resource types with session: {}", session.hashCode());
        return resourceItemService.createType(
                                             session,
                                             StaffMemberGraderChecksums.name(),
                                             "The graders checksum map for a staff member",
                                             system,
                                             identityToken
                                     )
                .replaceWithVoid();
    }

    /**
     * Each farm gets a lazy Uni that returns an empty item in three cases: the farm is not found,
     * it is not a system farm, or it has no system packing shed. Only farms that pass all three
     * checks reach processFarmStaff. Combining with concurrency 1 runs the farms one after another
     * on the shared session, and an empty farm map completes at once.
     */
    private Uni<Void> processStaffData(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("👥 Processing staff data with session: {}", session.hashCode());
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        logProgress("Staff System", "Loading System Farm");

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
                                    logProgress("Staff Updater", "Checking if staff must be moved out of the farm state");

                                    // A system farm without a system packing shed is skipped even
                                    // if its state holds staff, so its staffMap is never read.
                                    if (farm.getSystemPackingShed() == null) {
                                        log.debug("⚠️ No system packing shed found for farm: {}", farmName);
                                        return Uni.createFrom().voidItem();
                                    }

                                    return processFarmStaff(session, farm, system, identityToken);
                                });

                        farmProcessingUnis.add(farmProcessingUni);
                    }

                    if (farmProcessingUnis.isEmpty()) {
                        return Uni.createFrom().voidItem();
                    } else {
                        return Uni.combine().all().unis(farmProcessingUnis).usingConcurrencyOf(1).discardItems();
                    }
                });
    }

    /**
     * The try block covers only the synchronous part: converting the farm, reading staffMap and
     * starting getAllStaff. Exceptions thrown later inside the chain lambdas become failures
     * through Mutiny, not through this catch.
     */
    private Uni<Void> processFarmStaff(Mutiny.Session session, Farm<?> farm, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("👥 Processing staff for farm: {}", farm.getName());
        try {
            // The default object mapper turns the farm into a plain map, which exposes the
            // serialised staffMap property. A farm that cannot be converted throws here and lands
            // in the catch.
            Map farmObject = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                    .convertValue(farm, Map.class);
            // Handle possible null when getting staffMap
            LinkedHashMap<String, Object> staffList = (LinkedHashMap<String, Object>) farmObject.get("staffMap");
            // The cast expects staffMap to be a LinkedHashMap, and any other map type makes the
            // cast throw, which the catch returns as a failed Uni. A missing or empty staffMap
            // ends the farm without querying the stored staff.
            if (staffList == null || staffList.isEmpty()) {
                log.debug("⚠️ No staff found in farm state for farm: {}", farm.getName());
                return Uni.createFrom().voidItem();
            }
            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
            return staffService.getAllStaff(session, farm, system, identityToken)
                    .chain(allStaff -> {
                        log.info("ℹ️ ========================================= Staff =============================================================");
                        log.info("ℹ️ Staff found on db -  {}", allStaff.size());
                        log.info("ℹ️ Staff found on farm -  {}", staffList.size());
                        log.info("ℹ️ ========================================= Staff =============================================================");
                        // Stored staff and farm-state staff go into one HashSet, so members that
                        // are equal by PackingStaff's equals and hashCode collapse into one
                        // update. For example, 3 stored members and 2 in the state, with one match
                        // between them, give 4 updates. HashSet order is unspecified, so the
                        // update order is unspecified too.
                        Set<PackingStaff> staffs = new HashSet<>(allStaff);

                        for (Map.Entry<String, Object> entry : staffList.entrySet()) {
                            // The same mapper converts each staffMap value into a PackingStaff.
                            // The map keys are not used.
                            PackingStaff packingStaff = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                    .convertValue(entry.getValue(), PackingStaff.class);
                            staffs.add(packingStaff);
                        }

                        // Create a list to hold all staff processing operations
                        List<Uni<Void>> staffProcessingUnis = new ArrayList<>();

                        for (PackingStaff packingStaff : staffs) {
                            logProgress("Staff Updater", "Migrating Staff Member : " + packingStaff.getFullName());

                            // Create a Uni to process each staff member
                            Uni<Void> staffProcessingUni = staffService.updateStaffMember(
                                            session,
                                            farm.getName(),
                                            farm,
                                            packingStaff.getUserName(),
                                            packingStaff,
                                            system,
                                            identityToken
                                    )
                                    .onItem().invoke(() -> log.debug("✅ Successfully migrated staff member: {}", packingStaff.getFullName()))
                                    .onFailure().invoke(err -> log.error("❌ Failed to migrate staff member: {}", packingStaff.getFullName(), err))
                                    .replaceWithVoid();

                            staffProcessingUnis.add(staffProcessingUni);
                        }

                        // Combine all staff processing operations
                        return Uni.combine().all().unis(staffProcessingUnis).usingConcurrencyOf(1).discardItems();
                    });
        } catch (Exception e) {
            log.error("❌ Error processing farm staff", e);
            // Returning a failed Uni instead of rethrowing keeps the result a Uni in every case,
            // so the failure handler in update sees the same error.
            return Uni.createFrom().failure(e);
        }
    }
}
