// Stand-in for ActivityMaster FSDM's rules service (not served), written from this project's callers.
// Nothing in this project stores these, so a lookup finds none.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class RulesService implements IRulesService<RulesService>
{
	@Override
	public Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .failure(new NoResultException("No rules " + id));
	}
}
