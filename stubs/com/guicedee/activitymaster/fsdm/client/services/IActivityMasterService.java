// Stand-in for ActivityMaster FSDM's IActivityMasterService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.implementations.Warehouse;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IActivityMasterService
{
	/**
	 * The system of that name, created when missing
	 */
	static Uni<ISystems<?, ?>> getISystem(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return Warehouse.system(session, systemName);
	}

	/**
	 * The stable identity token of the system of that name, created when missing
	 */
	static Uni<UUID> getISystemToken(Mutiny.Session session, String systemName, IEnterprise<?, ?> enterprise)
	{
		return Warehouse.systemToken(session, systemName);
	}
}
