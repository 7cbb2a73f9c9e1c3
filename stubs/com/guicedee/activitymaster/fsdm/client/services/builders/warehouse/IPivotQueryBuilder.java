// Stand-in (not served): the non-generic base of ActivityMaster FSDM's query builders, so that raw receivers keep the types.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public interface IPivotQueryBuilder
{
	/**
	 * One row per id, in the order of the set: [id, value of primary, value of each classification or null]
	 */
	Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String primaryClassification, Set<String> ids,
	                                                 ISystems<?, ?> system, UUID[] identityToken, String... classifications);
}
