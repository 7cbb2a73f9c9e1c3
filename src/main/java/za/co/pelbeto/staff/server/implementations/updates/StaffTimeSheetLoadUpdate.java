/*
 * A startup system update that, for every system farm, loads its staff and then the time sheets of
 * the packing session named by the current session metadata of the farm's system packing shed.
 * After resolving the GraderSystem system and identity token, it builds one chain with a link per
 * farm, so farms run strictly one after another on the shared Mutiny session. The results of
 * getAllStaff and getSessionTimeSheetsMap are discarded. The update waits for them only so their
 * work is finished before it reports true.
 */
package za.co.pelbeto.staff.server.implementations.updates;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * sortOrder 728 places this update between the staff loader (727) and the separator mover (732).
 */
@SortedUpdate(sortOrder = 728, taskCount = 5, force = false)
@Log4j2
public class StaffTimeSheetLoadUpdate implements ISystemUpdate, IUWESystem
{
    /**
     * Guice injects this service into the field. The other services are looked up from
     * IGuiceContext each time update runs.
     */
    @Inject
    private ISessionMetaDataService sessionMetaDataService;

    @Override
    public Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise)
    {
        log.info("🚀 Starting Staff Time Sheet Loader update with session: {}", session.hashCode());
        logProgress("Staff Time Sheet Loader", "Loading Time Sheets.........");
        
        return IActivityMasterService.getISystem(
                        session,
                        "GraderSystem",
                        enterprise
                )
                .chain(system ->
                        IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> {
                                    log.debug("📋 Loading time sheets with session: {}", session.hashCode());
                                    // The services are fetched from the injector only at this
                                    // point, after the system and the token are known.
                                    IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
                                    IPackingSessionService<?> packingSessionService = IGuiceContext.get(IPackingSessionService.class);
                                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                    IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);

                                    // Use farmIdToNameMap to get all farms and process them for staff
                                    return farmService.farmIdToNameMap(session)
                                            .chain(uuidStringMap -> {
                                                // Start with a no-op Uni and chain the farms sequentially
                                                Uni<Void> seq = Uni.createFrom().voidItem();

                                                // Each pass wraps the previous seq in chain, and a
                                                // chain supplier runs only after the previous item
                                                // arrives, so each farm starts only after the one
                                                // before it finishes. With an empty map, seq stays
                                                // the initial void item and the update completes at
                                                // once. A failure in any farm skips every later
                                                // link.
                                                for (Map.Entry<UUID, String> entry : uuidStringMap.entrySet()) {
                                                    UUID farmId = entry.getKey();
                                                    String farmName = entry.getValue();

                                                    // Because getFarm sits inside the supplier, that
                                                    // farm's Uni is not even created until the previous
                                                    // farm has finished.
                                                    seq = seq.chain(() ->
                                                            farmService.getFarm(session, farmId, system, identityToken)
                                                                    .chain(farm -> {
                                                                        // A null farm and a non-system farm both take the
                                                                        // skip branch below.
                                                                        if (farm != null && farm.isSystem()) {
                                                                            log.debug("🏡 Processing system farm: {}", farmName);
                                                                            
                                                                            // Staff are loaded first; timesheets come from the current session metadata below
                                                                            return staffService.getAllStaff(session, farm, system, identityToken)
                                                                                    .chain(staff -> {
                                                                                        // The staff list from getAllStaff is not read;
                                                                                        // chaining on it only makes the shed check wait
                                                                                        // until the staff have loaded.
                                                                                        PackingShed<?> systemPackingShed = farm.getSystemPackingShed();
                                                                                        if (systemPackingShed != null) {
                                                                                            log.debug("🏢 Processing system packing shed for farm: {}", farmName);
                                                                                            // Time sheets are read only when both the system
                                                                                            // packing shed and its current session metadata
                                                                                            // exist. A missing shed or a null metadata item ends
                                                                                            // this farm with an empty item.
                                                                                            return sessionMetaDataService.getCurrentSessionMetaData(session, systemPackingShed)
                                                                                                    .chain(currentSessionMetaData -> {
                                                                                                        if (currentSessionMetaData != null) {
                                                                                                            log.debug("📊 Loading time sheets for session: {}", currentSessionMetaData.getPackingSessionId());
                                                                                                            // The time sheet map is looked up by the current
                                                                                                            // packing session id, and replaceWithVoid then
                                                                                                            // discards it.
                                                                                                            return staffTimesheetService.getSessionTimeSheetsMap(session,
                                                                                                                                                                 currentSessionMetaData.getPackingSessionId())
                                                                                                                    .replaceWithVoid();
                                                                                                        } else {
                                                                                                            log.debug("⚠️ No current session metadata found for packing shed");
                                                                                                            return Uni.createFrom().voidItem();
                                                                                                        }
                                                                                                    });
                                                                                        } else {
                                                                                            log.debug("⚠️ No system packing shed found for farm: {}", farmName);
                                                                                            return Uni.createFrom().voidItem();
                                                                                        }
                                                                                    });
                                                                        } else {
                                                                            log.debug("⏩ Skipping non-system farm: {}", farmName);
                                                                            return Uni.createFrom().voidItem();
                                                                        }
                                                                    })
                                                    );
                                                }
                                                // The chain is returned unsubscribed, and it runs
                                                // only when the caller subscribes to the Uni
                                                // returned by update.
                                                return seq;
                                            })
                                            .onItem().invoke(() -> {
                                                log.info("✅ Staff Time Sheet Loader update completed successfully");
                                                logProgress("Staff Time Sheet Loader", "Finished Loading Time Sheets");
                                            })
                                            .onFailure().invoke(err -> log.error("❌ Error in Staff Time Sheet Loader update", err))
                                            .replaceWith(true);
                                })
                );
    }

}
