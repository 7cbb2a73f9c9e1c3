// Stand-in for ActivityMaster FSDM's resource-item service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ResourceItemService implements IResourceItemService<ResourceItemService>
{
	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return createType(session, type, type, system)
				.chain(() -> Warehouse.exec(session, "insert into resource.resourceitem (resourceitemid, resourceitemtype, value) values (:id, :type, :v) "
						+ "on conflict (resourceitemid) do update set resourceitemtype = excluded.resourceitemtype, value = excluded.value",
				                            "id", id.toString(), "type", type, "v", value))
				.map(count -> new ResourceItem(id));
	}

	@Override
	public Uni<IResourceItem<?, ?>> create(Mutiny.Session session, String type, UUID id, String value, byte[] data, ISystems<?, ?> system,
	                                       UUID... identityToken)
	{
		return create(session, type, id, value, system)
				.chain(item -> updateResourceData(session, data, id).replaceWith(item));
	}

	@Override
	public Uni<Void> createType(Mutiny.Session session, String type, String description, ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.exec(session, "insert into resource.resourceitemtype (name, description) values (:name, :desc) on conflict do nothing",
				                "name", String.valueOf(type), "desc", description)
		                .replaceWithVoid();
	}

	@Override
	public Uni<Void> updateResourceData(Mutiny.Session session, byte[] data, UUID id)
	{
		if (id == null)
		{
			return Uni.createFrom()
			          .voidItem();
		}
		return Warehouse.exec(session, "insert into resource.resourceitem (resourceitemid, data) values (:id, :data) "
				                + "on conflict (resourceitemid) do update set data = excluded.data", "id", id.toString(), "data", data)
		                .replaceWithVoid();
	}

	@Override
	public Uni<IResourceItem<?, ?>> findByUUID(Mutiny.Session session, UUID id)
	{
		return Warehouse.single(session, "resource item", "select resourceitemid from resource.resourceitem where resourceitemid = :id",
				                "id", String.valueOf(id))
		                .map(found -> new ResourceItem(id));
	}
}
