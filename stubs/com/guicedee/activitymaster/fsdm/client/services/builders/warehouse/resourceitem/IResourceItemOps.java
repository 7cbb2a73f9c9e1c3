// Stand-in (not served): the non-generic base of ActivityMaster FSDM's IResourceItem, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IResourceItemOps extends IWarehouseTable
{
	/**
	 * The item's current data (null when it has none)
	 */
	Uni<byte[]> getData(Mutiny.Session session, UUID... identityToken);
}
