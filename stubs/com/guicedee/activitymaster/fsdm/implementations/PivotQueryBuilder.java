// Stand-in for ActivityMaster FSDM's query builders (not served): the classification pivot, written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads classification.classificationvalue, which parties and arrangements both write
 */
public class PivotQueryBuilder implements IArrangementQueryBuilder<PivotQueryBuilder, Arrangement>
{
	@Override
	public Uni<List<Object[]>> getClassificationsValuePivot(Mutiny.Session session, String primaryClassification, Set<String> ids,
	                                                        ISystems<?, ?> system, UUID[] identityToken, String... classifications)
	{
		if (ids == null || ids.isEmpty())
		{
			return Uni.createFrom()
			          .item(new ArrayList<>());
		}
		return Warehouse.rows(session, "select cast(json_build_array(ownerid, classification, value) as text) from classification.classificationvalue "
				                + "where ownerid = any(string_to_array(:ids, ','))", "ids", String.join(",", ids))
		                .map(rows -> {
			                Map<String, Map<String, String>> values = new HashMap<>();
			                for (String[] row : rows)
			                {
				                values.computeIfAbsent(row[0], k -> new HashMap<>())
				                      .put(row[1], row[2]);
			                }
			                List<Object[]> pivot = new ArrayList<>();
			                for (String id : ids)
			                {
				                Map<String, String> owned = values.getOrDefault(id, Map.of());
				                Object[] row = new Object[classifications.length + 2];
				                row[0] = id;
				                row[1] = owned.get(primaryClassification);
				                for (int i = 0; i < classifications.length; i++)
				                {
					                row[i + 2] = owned.get(classifications[i]);
				                }
				                pivot.add(row);
			                }
			                return pivot;
		                });
	}
}
