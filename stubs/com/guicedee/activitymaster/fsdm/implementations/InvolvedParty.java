// Stand-in for ActivityMaster FSDM's involved party (not served): a row of party.involvedparty, written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IPivotQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public class InvolvedParty extends WarehouseRow implements IInvolvedParty<InvolvedParty, PivotQueryBuilder>
{
	public InvolvedParty(UUID id)
	{
		super(id);
	}

	@Override
	public Uni<Void> addOrUpdateInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String searchValue, String value,
	                                                  ISystems<?, ?> system, UUID... identityToken)
	{
		return Warehouse.exec(session, "insert into party.involvedpartynametype (involvedpartyid, nametype, value) values (:id, :t, :v) "
				                + "on conflict (involvedpartyid, nametype) do update set value = excluded.value", "id", getId().toString(), "t", nameType, "v", value)
		                .replaceWithVoid();
	}

	/**
	 * The stored name (a null value when there is none)
	 */
	@Override
	public Uni<IRelationshipValue<?, ?, ?>> findInvolvedPartyNameType(Mutiny.Session session, String classification, String nameType, String value,
	                                                                    ISystems<?, ?> system, boolean first, boolean latest, UUID... identityToken)
	{
		return Warehouse.strings(session, "select value from party.involvedpartynametype where involvedpartyid = :id and nametype = :t",
				                "id", getId().toString(), "t", nameType)
		                .map(values -> new RelationshipValue<>(nameType, values.isEmpty() ? null : values.get(0)));
	}

	/**
	 * The stored identification (a null value when there is none)
	 */
	@Override
	public Uni<IRelationshipValue<?, ?, ?>> findInvolvedPartyIdentificationType(Mutiny.Session session, String classification, String identificationType,
	                                                                              String value, ISystems<?, ?> system, boolean first, boolean latest,
	                                                                              UUID... identityToken)
	{
		return Warehouse.strings(session, "select x.value from party.involvedpartyxinvolvedpartyidentificationtype x "
				                + "join party.involvedpartyidentificationtype t on t.involvedpartyidentificationtypeid = x.involvedpartyidentificationtypeid "
				                + "where x.involvedpartyid = :id and t.involvedpartyidentificationtypename = :t", "id", getId().toString(), "t", identificationType)
		                .map(values -> new RelationshipValue<>(identificationType, values.isEmpty() ? null : values.get(0)));
	}

	@Override
	public Uni<Void> addChild(Mutiny.Session session, IWarehouseTable child, String classification, String value, ISystems<?, ?> system,
	                          UUID... identityToken)
	{
		return Warehouse.classification(session, classification, null)
		                .chain(classificationId -> Warehouse.exec(session, "insert into party.involvedpartyxinvolvedparty "
				                + "(parentinvolvedpartyid, childinvolvedpartyid, classificationid, value) values (:p, :c, :cid, :v) "
				                + "on conflict (parentinvolvedpartyid, childinvolvedpartyid, classificationid) do update set value = excluded.value",
		                                                      "p", getId().toString(), "c", child.getId()
		                                                                                       .toString(), "cid", classificationId, "v", value))
		                .replaceWithVoid();
	}

	@Override
	public IPivotQueryBuilder builder(Mutiny.Session session)
	{
		return new PivotQueryBuilder();
	}
}
