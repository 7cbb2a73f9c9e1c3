// Stand-in (not served): the non-generic base of ActivityMaster FSDM's IEnterpriseService, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

public interface IEnterpriseServiceOps
{
	/**
	 * The single enterprise, created when missing, whatever the name
	 */
	Uni<IEnterprise<?, ?>> getEnterprise(Mutiny.Session session, String name);
}
