// Stand-in for ActivityMaster FSDM's arrangements service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ArrangementsService implements IArrangementsService<ArrangementsService>
{
	@Override
	public Uni<IArrangement<?, ?>> create(Mutiny.Session session, String arrangementType, UUID id, String classification, String value,
	                                      ISystems<?, ?> system, UUID... identityToken)
	{
		String typeId = Warehouse.id("arrangementtype", arrangementType);
		return Warehouse.exec(session, "insert into arrangement.arrangement (arrangementid) values (:id) on conflict do nothing", "id", id.toString())
		                .chain(() -> Warehouse.exec(session, "insert into arrangement.arrangementtype (arrangementtypeid, arrangementtypedescription) "
				                + "values (:id, :desc) on conflict do nothing", "id", typeId, "desc", arrangementType))
		                .chain(() -> Warehouse.exec(session, "insert into arrangement.arrangementxarrangementtype (arrangementid, arrangementtypeid, classification, "
				                + "value) values (:id, :type, :c, :v) on conflict (arrangementid, arrangementtypeid) do update set classification = excluded.classification, "
				                + "value = excluded.value", "id", id.toString(), "type", typeId, "c", classification, "v", value))
		                .map(count -> new Arrangement(id));
	}

	@Override
	public Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Warehouse.strings(session, "select arrangementid from arrangement.arrangement where arrangementid = :id", "id", String.valueOf(id))
		                .map(found -> found.isEmpty() ? null : new Arrangement(id));
	}

	@Override
	public Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id, ISystems<?, ?> system, UUID... identityToken)
	{
		return find(session, id);
	}

	@Override
	public IArrangement<?, ?> get()
	{
		return new Arrangement(null);
	}
}
