// Stand-in for ActivityMaster FSDM's ISystemUpdate (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import io.smallrye.mutiny.Uni;
import org.apache.logging.log4j.LogManager;
import org.hibernate.reactive.mutiny.Mutiny;

/**
 * An update found by the class scan and run at every start, in @SortedUpdate order, each in its own transaction
 */
public interface ISystemUpdate
{
	Uni<Boolean> update(Mutiny.Session session, IEnterprise<?, ?> enterprise);

	default void logProgress(String component, String message)
	{
		LogManager.getLogger(getClass())
		          .info("[{}] {}", component, message);
	}
}
