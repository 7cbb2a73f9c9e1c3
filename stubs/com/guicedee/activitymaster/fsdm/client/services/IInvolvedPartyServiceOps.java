// Stand-in (not served): the non-generic base of ActivityMaster FSDM's IInvolvedPartyService, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.guicedinjection.pairing.Pair;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IInvolvedPartyServiceOps
{
	/**
	 * Creates (or keeps) the party under exactly that id, with the identification type (key) and its value
	 */
	Uni<IInvolvedParty<?, ?>> create(Mutiny.Session session, ISystems<?, ?> system, UUID id, Pair<String, String> identification, boolean current,
	                                 UUID... identityToken);

	/**
	 * Fails with NoResultException when there is no such party
	 */
	Uni<IInvolvedParty<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * Fails with NoResultException when there is no such party
	 */
	Uni<IInvolvedParty<?, ?>> findByID(Mutiny.Session session, UUID id);

	/**
	 * A blank party, to get a query builder from
	 */
	IInvolvedParty<?, ?> get();
}
