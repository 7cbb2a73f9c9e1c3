// Stand-in for ActivityMaster FSDM's resource item (not served): a plain object, its data read from resource.resourceitem.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import io.smallrye.mutiny.Uni;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Getter
@ToString
@RequiredArgsConstructor
public class ResourceItem implements IResourceItem<ResourceItem, ResourceItem>
{
	private final UUID id;

	@Override
	public Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken)
	{
		return Warehouse.data(session, "select data from resource.resourceitem where resourceitemid = :id", "id", id.toString());
	}
}
