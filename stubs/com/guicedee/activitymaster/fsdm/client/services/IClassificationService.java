// Stand-in for ActivityMaster FSDM's IClassificationService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IClassificationService<J extends IClassificationService<J>>
{
	/**
	 * Creates the classification (named by the constant's toString) under its parent; idempotent
	 */
	Uni<Void> create(Mutiny.Session session, Enum<?> classification, ISystems<?, ?> system, Enum<?> parent, UUID... identityToken);
}
