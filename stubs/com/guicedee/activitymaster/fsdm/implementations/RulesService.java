// Stand-in for ActivityMaster FSDM's rules service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class RulesService implements IRulesService<RulesService>
{
	@Override
	public Uni<IRules<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .item(id == null ? null : new WarehouseHandle(id));
	}
}
