// Stand-in for ActivityMaster FSDM's enterprise service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class EnterpriseService implements IEnterpriseService<EnterpriseService>
{
	private static final String ENTERPRISE_ID = Warehouse.id("enterprise", "");

	@Override
	public Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name)
	{
		return Warehouse.exec(session, "insert into enterprise.enterprise (enterpriseid, name) values (:id, :name) on conflict do nothing",
				                "id", ENTERPRISE_ID, "name", name)
		                .map(count -> new WarehouseHandle(UUID.fromString(ENTERPRISE_ID)));
	}
}
