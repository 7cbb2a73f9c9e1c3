/*
 * Keeps farms in a concurrent in-memory map keyed by farm id, and persists each farm as UTF-8 JSON
 * in the resource item named by its state id. Reads come only from the map. updateFarm writes the
 * resource first and puts the farm in the map only after that write succeeds, so a failed write
 * leaves the map unchanged.
 */
package za.co.pelbeto.server.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * Farms kept in memory, each persisted as JSON in its state resource item (stateId)
 */
@Singleton
@Log4j2
public class FarmService implements IFarmService<FarmService>
{
	private final Map<UUID, Farm<?>> farms = new ConcurrentHashMap<>();

	@Inject
	private IResourceItemService<?> resourceItemService;

	@Override
	public Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken)
	{
		// The null check is needed because ConcurrentHashMap rejects null keys; a null id and an
		// unknown id both give a null item, not a failure.
		return Uni.createFrom()
		          .item(farmId == null ? null : farms.get(farmId));
	}

	@Override
	public Uni<?> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken)
	{
		return Uni.createFrom()
		          .item(() -> farm.toJson()
		                          .getBytes(StandardCharsets.UTF_8))
		          .chain(bytes -> resourceItemService.updateResourceData(session, bytes, farm.getStateId()))
		          .invoke(() -> {
			          // Keyed by the farm's own id, not by the farmId argument.
			          farms.put(farm.getId(), farm);
			          log.debug("Farm {} saved to its state {}", farm.getName(), farm.getStateId());
		          })
		          .replaceWith(farm);
	}

	@Override
	public Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session)
	{
		// A new map filled from the live one, so later puts to the farm map don't alter the
		// returned names.
		Map<UUID, String> names = new LinkedHashMap<>();
		farms.forEach((id, farm) -> names.put(id, farm.getName()));
		return Uni.createFrom()
		          .item(names);
	}
}
