// Stand-in for ActivityMaster FSDM's involved-party service (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.IdentificationTypes;
import com.guicedee.guicedinjection.pairing.Pair;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Arrays;
import java.util.UUID;

@Singleton
public class InvolvedPartyService implements IInvolvedPartyService<InvolvedPartyService>
{
	@Override
	public Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identification, boolean current,
	                                        UUID... identityToken)
	{
		Uni<Integer> party = Warehouse.exec(session, "insert into party.involvedparty (involvedpartyid) values (:id) on conflict do nothing", "id", id.toString());
		if (identification != null && identification.getKey() != null)
		{
			String type = identification.getKey();
			String typeId = Warehouse.id("identificationtype", type);
			String description = Arrays.stream(IdentificationTypes.values())
			                           .filter(t -> t.name()
			                                         .equals(type))
			                           .map(IdentificationTypes::getDescription)
			                           .findFirst()
			                           .orElse(type);
			party = party.chain(() -> Warehouse.exec(session, "insert into party.involvedpartyidentificationtype (involvedpartyidentificationtypeid, "
					             + "involvedpartyidentificationtypename, involvedpartyidentificationdesc) values (:id, :name, :desc) on conflict do nothing",
			                                         "id", typeId, "name", type, "desc", description))
			             .chain(() -> Warehouse.exec(session, "insert into party.involvedpartyxinvolvedpartyidentificationtype (involvedpartyid, "
					             + "involvedpartyidentificationtypeid, value) values (:id, :type, :v) on conflict (involvedpartyid, involvedpartyidentificationtypeid) "
					             + "do update set value = excluded.value", "id", id.toString(), "type", typeId, "v", identification.getValue()));
		}
		return party.map(count -> new InvolvedParty(id));
	}

	@Override
	public Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Warehouse.single(session, "involved party", "select involvedpartyid from party.involvedparty where involvedpartyid = :id",
				                "id", String.valueOf(id))
		                .map(found -> new InvolvedParty(id));
	}

	@Override
	public Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id)
	{
		return find(session, id);
	}

	@Override
	public IInvolvedParty<?, ?> get()
	{
		return new InvolvedParty(null);
	}
}
