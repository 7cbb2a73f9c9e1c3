// Stand-in for ActivityMaster FSDM's IRulesService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IRulesService<J extends IRulesService<J>>
{
	/**
	 * A reference to the row with that id (nothing in this project stores these)
	 */
	Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id);
}
