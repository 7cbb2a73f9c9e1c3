// Stand-in (not served): the non-generic base of ActivityMaster FSDM's IInvolvedParty, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IPivotQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IInvolvedPartyOps extends IWarehouseTable
{
	Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	Uni<Void> addOrUpdateInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String searchValue, String value,
	                                           ISystems<?, ?> system, UUID... identityToken);

	Uni<IRelationshipValue<?, ?, ?>> findInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String value,
	                                                             ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	Uni<IRelationshipValue<?, ?, ?>> findInvolvedPartyIdentificationType(Mutiny.Session session, String classification, String identificationType, String value,
	                                                                       ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	/**
	 * Links the item under the classification, replacing any item linked there before
	 */
	Uni<IRelationshipValue<?, IResourceItem<?, ?>, ?>> addOrUpdateResourceItem(Mutiny.Session session, String classification, IResourceItem<?, ?> resourceItem,
	                                                                           String value, String searchValue, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * Fails with NoResultException when nothing is linked under the classification
	 */
	Uni<IRelationshipValue<?, IResourceItem<?, ?>, ?>> findResourceItem(Mutiny.Session session, String classification, String value,
	                                                                    ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken);

	Uni<Void> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system, UUID... identityToken);

	IPivotQueryBuilder builder(Mutiny.Session session);
}
