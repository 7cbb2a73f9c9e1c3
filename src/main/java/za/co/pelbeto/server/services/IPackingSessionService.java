package za.co.pelbeto.server.services;

import java.util.UUID;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.session.PackingSession;

/**
 * Packing sessions: their state documents and time sheet resource items
 *
 * @param <J> this type
 */
public interface IPackingSessionService<J extends IPackingSessionService<J>>
{
	/**
	 * @return the session, from the cache that the start fills from its state; fails for an unknown session
	 * ("No state ID found for session" when its state is missing)
	 */
	Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId);

	/**
	 * Caches and persists the (mutated) session
	 */
	Uni<?> updateCache(Mutiny.Session session, UUID packingSessionId, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Creates the session's time sheet resource item, sets its id on the given instance and persists the session
	 */
	Uni<?> createNewSessionAssignedTimesheets(Mutiny.Session session, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken);
}
