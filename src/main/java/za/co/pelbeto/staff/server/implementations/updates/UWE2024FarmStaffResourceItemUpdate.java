/*
 * Caches each farm's full staff set as a JSON resource item and stores the new item's id on the
 * farm, for farms that do not yet have one. update resolves the GraderSystem and its identity
 * token, creates the FarmStaffResourceItem classification and resource type, and then runs
 * processFarms. processFarms loads each farm and skips missing farms and farms that already carry
 * a staff resource item id. It hands the rest to processStaffData one farm at a time. Because
 * farms with an id are skipped, running the update again only creates items for farms not yet
 * done.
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
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;

@Log4j2
@SortedUpdate(sortOrder = 800, taskCount = 5, force = false)
public class UWE2024FarmStaffResourceItemUpdate implements ISystemUpdate, IUWESystem {

    @Inject
    private IResourceItemService<?> resourceItemService;
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * The classification and type are created before any farm is processed, and the type name
     * matches the one processStaffData writes. onFailure().invoke only logs the error: the failure
     * still reaches the caller, and true is emitted only when every step succeeded.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise) {
        log.info("🚀 Starting Farm Staff Resource Item Update with session: {}", session.hashCode());
        logProgress("Staff Update", "Create Staff Resource Item.....");
        return IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                .chain(system ->
                        (IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise))
                                .chain((UUID identityToken) -> {
                                    log.debug("📋 Creating staff resource item classifications and types with session: {}", session.hashCode());
                                    IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
                                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                    return
                                        createClassifications(session, system, identityToken)
                                            .chain(() -> createResourceTypes(session, system, identityToken))
                                            .chain(() -> processFarms(session, farmService, staffService, system, identityToken))
                                            .onItem().invoke(() -> {
                                                log.info("✅ Farm Staff Resource Item Update completed successfully");
                                                logProgress("Staff Update", "Finished caching the farms staff members into a resource item");
                                            })
                                            .onFailure().invoke(err -> log.error("❌ Error in Farm Staff Resource Item Update", err))
                                            .replaceWith(true);
                                }));
    }

    private Uni<Void> createClassifications(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff resource item classifications with session: {}", session.hashCode());
        // The classification sits under the same StaffTimeSheetsClassifications parent that the
        // timesheet updater uses.
        return classificationService.create(session, StaffClassifications.FarmStaffResourceItem, system, StaffClassifications.StaffTimeSheetsClassifications, identityToken)
                .replaceWithVoid();
    }

    private Uni<Void> createResourceTypes(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken) {
        log.debug("📋 Creating staff resource item types with session: {}", session.hashCode());
        // The type name is the enum constant's name, the same string processStaffData passes when
        // creating the item.
        return resourceItemService.createType(session, StaffClassifications.FarmStaffResourceItem.name(), "Staff Resource Item for a Farm", system, identityToken)
                .replaceWithVoid();
    }

    /**
     * Builds one lazy Uni per farm and runs them with a concurrency of one, so farms are handled
     * one at a time on the shared session.
     */
    private Uni<Void> processFarms(Mutiny.Session session, IFarmService<?> farmService, IStaffService<?> staffService,
                                   ISystems<?, ?> system, UUID identityToken) {
        log.debug("🏡 Processing farms with session: {}", session.hashCode());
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
                                    // A non-null staff resource item id means an earlier run
                                    // already handled this farm, so it is left unchanged.
                                    if (farm.getStaffResourceItemId() != null) {
                                        log.debug("⏩ Farm already has staff resource item: {}", farmName);
                                        return Uni.createFrom().voidItem();
                                    }
                                    log.debug("🏡 Processing farm: {}", farmName);
                                    logProgress("Staff Update", "Farm [" + farm.getName() + "] Needs Staff Resource Item.....");
                                    return staffService.getAllStaff(session, farm, system, identityToken)
                                            .chain(allStaff -> processStaffData(session, farm, allStaff, farmService, resourceItemService, system, identityToken));
                                });
                        farmProcessingUnis.add(farmProcessingUni);
                    }
                    // An empty farm map returns an already-completed Uni directly instead of
                    // combining an empty list.
                    if (farmProcessingUnis.isEmpty()) {
                        return Uni.createFrom().voidItem();
                    }
                    return Uni.combine().all().unis(farmProcessingUnis).usingConcurrencyOf(1).discardItems();
                });
    }

    /**
     * Serialises the whole staff set into a byte array and stores it as a new resource item under
     * a freshly generated random id. Only after that write succeeds is the farm updated with the
     * id. farm.getId() is read before setStaffResourceItemId runs, and the setter's return value
     * is what updateFarm receives.
     */
    private Uni<Void> processStaffData(Mutiny.Session session, Farm<?> farm, Set<PackingStaff> allStaff,
                                       IFarmService<?> farmService, IResourceItemService<?> resourceItemService,
                                       ISystems<?, ?> system, UUID identityToken) {
        log.debug("👥 Processing staff data for farm: {}", farm.getName());
        byte[] json = writeValueAsBytes(allStaff);
        UUID staffResourceItemId = UUID.randomUUID();
        return resourceItemService.create(session, StaffClassifications.FarmStaffResourceItem.name(), staffResourceItemId, "SetOfStaff", json, system, identityToken)
                .chain(() -> farmService.updateFarm(session, farm.getId(), farm.setStaffResourceItemId(staffResourceItemId), system, identityToken))
                .replaceWithVoid();
    }
}
