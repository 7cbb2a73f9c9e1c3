// Stand-in (not served): what ActivityMaster FSDM's parties and arrangements share, written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

/**
 * Classification values (classification.classificationvalue) and linked resource items (resource.resourceitemlink) of one row
 */
@Getter
@ToString
@RequiredArgsConstructor
public abstract class WarehouseRow
{
	private final UUID id;

	public Uni<Void> addOrUpdateClassification(Mutiny.Session session, String classification, String value, ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.exec(session, "insert into classification.classificationvalue (ownerid, classification, value) values (:id, :c, :v) "
				                + "on conflict (ownerid, classification) do update set value = excluded.value", "id", id.toString(), "c", classification, "v", value)
		                .replaceWithVoid();
	}

	public Uni<IRelationshipValue<?, IResourceItem<?, ?>, ?>> addOrUpdateResourceItem(Mutiny.Session session, String classification,
	                                                                                  IResourceItem<?, ?> resourceItem, String value, String searchValue,
	                                                                                  ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.exec(session, "insert into resource.resourceitemlink (ownerid, classification, resourceitemid, value) values (:id, :c, :ri, :v) "
				                + "on conflict (ownerid, classification) do update set resourceitemid = excluded.resourceitemid, value = excluded.value",
		                      "id", id.toString(), "c", classification, "ri", resourceItem.getId()
		                                                                          .toString(), "v", value)
		                .map(count -> new RelationshipValue<>(resourceItem, value));
	}

	public Uni<IRelationshipValue<?, IResourceItem<?, ?>, ?>> findResourceItem(Mutiny.Session session, String classification, String value,
	                                                                           ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken)
	{
		String sql = "select cast(json_build_array(resourceitemid, value) as text) from resource.resourceitemlink where ownerid = :id and classification = :c"
				+ (value == null ? "" : " and value = :v");
		Object[] parameters = value == null ? new Object[]{"id", id.toString(), "c", classification}
		                                    : new Object[]{"id", id.toString(), "c", classification, "v", value};
		return Warehouse.rows(session, sql, parameters)
		                .map(rows -> {
			                if (rows.isEmpty())
			                {
				                throw new NoResultException("No resource item under " + classification + " for " + id);
			                }
			                return new RelationshipValue<>(new ResourceItem(UUID.fromString(rows.get(0)[0])), rows.get(0)[1]);
		                });
	}
}
