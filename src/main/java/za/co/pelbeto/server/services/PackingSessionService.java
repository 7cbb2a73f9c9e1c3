/*
 * Keeps packing sessions in a concurrent in-memory map and persists each one as UTF-8 JSON in the
 * resource item named by its state id. Unlike the farm service, an unknown session is a failure.
 * updateCache puts the session in the map before the write, so the map holds it even when
 * persisting fails. Creating a session's time sheets resource makes a new item holding an empty
 * JSON list, records its id on the session, then persists the session through updateCache.
 */
package za.co.pelbeto.server.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.server.dbfields.StaffClassifications;

/**
 * Packing sessions kept in memory, each persisted as JSON in its state resource item (stateId)
 */
@Singleton
@Log4j2
public class PackingSessionService implements IPackingSessionService<PackingSessionService>
{
	private final Map<UUID, PackingSession<?>> sessions = new ConcurrentHashMap<>();

	@Inject
	private IResourceItemService<?> resourceItemService;

	@Override
	public Uni<PackingSession<?>> getSession(Mutiny.Session session, UUID packingSessionId)
	{
		// Null is screened first because ConcurrentHashMap.get throws on a null key; null and
		// unknown ids both end in the NoSuchElementException below.
		PackingSession<?> packingSession = packingSessionId == null ? null : sessions.get(packingSessionId);
		if (packingSession == null)
		{
			return Uni.createFrom()
			          .failure(new NoSuchElementException("No state ID found for session " + packingSessionId));
		}
		return Uni.createFrom()
		          .item(packingSession);
	}

	@Override
	public Uni<?> updateCache(Mutiny.Session session, UUID packingSessionId, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken)
	{
		// Runs at call time, not on subscription, and is keyed by the session's own id rather than
		// packingSessionId.
		sessions.put(packingSession.getId(), packingSession);
		return Uni.createFrom()
		          .item(() -> packingSession.toJson()
		                                    .getBytes(StandardCharsets.UTF_8))
		          .chain(bytes -> resourceItemService.updateResourceData(session, bytes, packingSession.getStateId()))
		          .invoke(() -> log.debug("Packing session {} saved to its state {}", packingSession.getId(), packingSession.getStateId()))
		          .replaceWith(packingSession);
	}

	@Override
	public Uni<?> createNewSessionAssignedTimesheets(Mutiny.Session session, PackingSession<?> packingSession, ISystems<?, ?> system, UUID... identityToken)
	{
		UUID timeSheetsId = UUID.randomUUID();
		// The data starts as an empty JSON array, and the same random id both names the item and
		// is stored on the session.
		return resourceItemService.create(session, StaffClassifications.SessionStaffTimesheetsResourceItem.name(), timeSheetsId, "SessionTimesheetsList",
		                                  "[]".getBytes(StandardCharsets.UTF_8), system, identityToken)
		                          .chain(item -> {
			                          // Set only after the item exists; if creation fails, the
			                          // session is left untouched.
			                          packingSession.setTimeSheetsResourceId(timeSheetsId);
			                          log.info("Packing session {} has the new time sheets resource {}", packingSession.getId(), timeSheetsId);
			                          return updateCache(session, packingSession.getId(), packingSession, system, identityToken);
		                          });
	}
}
