// Stand-in for ActivityMaster FSDM's IEventService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IEventService<J extends IEventService<J>>
{
	/**
	 * A reference to the row with that id (nothing in this project stores these)
	 */
	Uni<IEvent<?, ?>> find(Mutiny.Session session, UUID id);
}
