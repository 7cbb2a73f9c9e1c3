// Stand-in (not served): the non-generic base of ActivityMaster FSDM's IResourceItemService, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IResourceItemServiceOps
{
	/**
	 * Creates (or keeps) the item under exactly that id, without data
	 */
	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Creates the item under exactly that id with its data (replaced when the item exists)
	 */
	Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> createType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Replaces the item's data; a null id does nothing, an unknown id creates the item
	 */
	Uni<Void> updateResourceData(Mutiny.Session session, byte[] data, UUID id);

	/**
	 * Fails with NoResultException when there is no such item
	 */
	Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id);
}
