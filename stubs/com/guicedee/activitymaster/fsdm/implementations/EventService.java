// Stand-in for ActivityMaster FSDM's event service (not served), written from this project's callers.
// Nothing in this project stores these, so a lookup finds none.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class EventService implements IEventService<EventService>
{
	@Override
	public Uni<IEvent<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .failure(new NoResultException("No event " + id));
	}
}
