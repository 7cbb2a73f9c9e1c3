package za.co.pelbeto.server.services;

import java.util.Map;
import java.util.UUID;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;

/**
 * Farms: their parties and their state documents
 *
 * @param <J> this type
 */
public interface IFarmService<J extends IFarmService<J>>
{
	/**
	 * @return the farm, from the cache that the start fills from its state resource item; a null item for an unknown farm
	 */
	Uni<Farm<?>> getFarm(Mutiny.Session session, UUID farmId, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Persists the (mutated) farm to its state resource item and refreshes the cache
	 */
	Uni<?> updateFarm(Mutiny.Session session, UUID farmId, Farm<?> farm, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * @return every farm, id to name
	 */
	Uni<Map<UUID, String>> farmIdToNameMap(Mutiny.Session session);
}
