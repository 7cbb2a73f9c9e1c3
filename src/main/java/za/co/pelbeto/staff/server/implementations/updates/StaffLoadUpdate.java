/*
 * A startup system update that adds a placeholder staff member to any system farm with no staff.
 * It resolves the GraderSystem system and then its identity token. It registers the staff and
 * timesheet classifications one after another, then walks every farm in turn. All steps share the
 * one Mutiny session passed into update, and each step waits for the one before it, so no two
 * database calls overlap. The returned Uni yields true on success and fails if any step fails.
 */
package za.co.pelbeto.staff.server.implementations.updates;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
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

import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

import static za.co.pelbeto.server.dbfields.StaffClassifications.*;

/**
 * sortOrder 727 places this update among the sorted updates: the time sheet loader uses 728 and
 * the separator mover uses 732.
 */
@SortedUpdate(sortOrder = 727, taskCount = 5)
@Log4j2
public class StaffLoadUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Guice fills this field by injection, so the class must be built by the injector for
     * createClassifications to work.
     */
    @Inject
    private IClassificationService<?> classificationService;

    /**
     * The system is resolved first and its token second, because every later call needs both.
     * onFailure().invoke only logs, so an error still reaches the caller as a failed Uni rather
     * than as false.
     */
    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("🚀 Starting Staff Loader update with session: {}", session.hashCode());
        logProgress("Staff Loader", "Loading Staff.........");
        return IActivityMasterService.getISystem(
                        session,
                        "GraderSystem",
                        enterprise
                )
                .chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken ->
                                {
                                    log.debug("📋 Creating staff classifications with session: {}", session.hashCode());
                                    return createClassifications(session, system, identityToken)
                                            .chain(() -> loadStaffData(session, system, identityToken))
                                            .onItem().invoke(() -> {
                                                log.info("✅ Staff Loader update completed successfully");
                                                logProgress("Staff Loader", "Finished Loading Staff");
                                            })
                                            .onFailure().invoke(err -> log.error("❌ Error in Staff Loader update", err))
                                            .replaceWith(true);
                                })
                );
    }

    /**
     * Registers four classifications strictly in sequence, and each create starts only after the
     * previous Uni completes. The first create is passed StaffMemberClassifications and the other
     * three are passed StaffTimeSheetsClassifications. The first failure skips the remaining
     * creates.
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
     * Builds one lazy Uni per farm from farmIdToNameMap, and nothing runs until the combined Uni
     * is subscribed. usingConcurrencyOf(1) then subscribes them one at a time, so the shared
     * session never carries overlapping operations.
     */
    private Uni<Void> loadStaffData(Mutiny.Session session, ISystems<?, ?> system, UUID identityToken)
    {
        log.debug("👥 Loading staff data with session: {}", session.hashCode());
        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

        // Use farmIdToNameMap to get all farms and process them for staff
        return farmService.farmIdToNameMap(session)
                .chain(uuidStringMap -> {
                    // Create a list to hold all farm processing operations
                    List<Uni<Void>> farmProcessingUnis = new ArrayList<>();

                    // Iteration follows the entry order of the returned map. The farm name is used
                    // only for logging and as the name passed to createStaffMember.
                    for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet()) {
                        UUID farmId = entry.getKey();
                        String farmName = entry.getValue();

                        // Create a Uni to process each farm
                        Uni<Void> farmProcessingUni = farmService.getFarm(session, farmId, system, identityToken)
                                .chain(farm -> {
                                    if (farm != null && farm.isSystem()) {
                                        log.debug("🏡 Processing system farm: {}", farmName);

                                        return staffService.getAllStaff(session, farm, system, identityToken)
                                                .chain(staff -> {
                                                    // A null list and an empty list are treated alike:
                                                    // both lead to creating the placeholder. A non-empty
                                                    // list only triggers the getNoStaffMember lookup.
                                                    if (staff == null || staff.isEmpty()) {
                                                        // Create unallocated staff for this farm
                                                        PackingStaff unallocated = new PackingStaff()
                                                                .setStaffId(-10111)
                                                                .setFirstName("Unallocated")
                                                                .setLastName("Staff")
                                                                .setTitle("Mr")
                                                                .setEnabled(true)
                                                                ;

                                                        // The placeholder has the fixed staff id -10111, the
                                                        // name Unallocated Staff, the title Mr and enabled
                                                        // set to true. Its username comes from
                                                        // generateUsername and is passed to
                                                        // createStaffMember along with the farm name and the
                                                        // farm.
                                                        String username = staffService.generateUsername(unallocated);
                                                        // The warning handler only observes the error. A
                                                        // failed create therefore still fails this farm's
                                                        // Uni, skips getNoStaffMember and fails the combined
                                                        // update. On success, getNoStaffMember runs and its
                                                        // value is discarded.
                                                        return staffService.createStaffMember(
                                                                        session,
                                                                        farmName,
                                                                        farm,
                                                                        username,
                                                                        unallocated,
                                                                        system,
                                                                        identityToken
                                                                )
                                                                .onFailure().invoke(err -> log.warn("⚠️ Failed to create unallocated staff for farm {}", farmName, err))
                                                                .replaceWithVoid()
                                                                .chain(() -> {
                                                                    // Get and use the "no staff member"
                                                                    return staffService.getNoStaffMember(session)
                                                                            .replaceWithVoid();
                                                                });
                                                    } else {
                                                        // Staff exists; only resolve the "no staff member"
                                                        return staffService.getNoStaffMember(session)
                                                                .replaceWithVoid();
                                                    }
                                                });
                                    } else {
                                        log.debug("⏩ Skipping non-system farm: {}", farmName);
                                        return Uni.createFrom().voidItem();
                                    }
                                });

                        farmProcessingUnis.add(farmProcessingUni);
                    }

                    // Combine all farm processing operations
                    if (farmProcessingUnis.isEmpty()) {
                        // If no farms to process, still get the "no staff member"
                        return staffService.getNoStaffMember(session).replaceWithVoid();
                    } else {
                        // discardItems turns the combined result into Uni<Void>, and a failing
                        // farm fails the whole combination. With no farms at all, the branch above
                        // still calls getNoStaffMember once.
                        return Uni.combine().all().unis(farmProcessingUnis).usingConcurrencyOf(1).discardItems();
                    }
                });
    }
}
