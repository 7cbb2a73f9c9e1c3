// Stand-in for ActivityMaster FSDM's IArrangement (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IArrangement<J extends IArrangement<J, Q>, Q extends IArrangementQueryBuilder<Q, J>> extends IWarehouseTable
{
	Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Fails with NoResultException when nothing is linked under the classification
	 */
	Uni<IRelationshipValue<?, IResourceItem<?, ?>, ?>> findResourceItem(Mutiny.Session session, String classification, String value,
	                                                                    ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	IArrangementQueryBuilder<?, ?> builder(Mutiny.Session session);
}
