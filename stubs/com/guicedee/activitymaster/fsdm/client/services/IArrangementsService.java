// Stand-in for ActivityMaster FSDM's IArrangementsService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IArrangementsService<J extends IArrangementsService<J>>
{
	/**
	 * Creates (or keeps) the arrangement under exactly that id, of that type, with the type's classification and value
	 */
	Uni<IArrangement<?, ?>> create(Mutiny.Session session, String arrangementType, UUID id, String classification, String value,
	                               ISystems<?, ?> system, UUID... identityToken);

	/**
	 * The arrangement, or a null item when there is none
	 */
	Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * The arrangement, or a null item when there is none
	 */
	Uni<IArrangement<?, ?>> find(Mutiny.Session session, UUID id, ISystems<?, ?> system, UUID... identityToken);

	/**
	 * A blank arrangement, to get a query builder from
	 */
	IArrangement<?, ?> get();
}
