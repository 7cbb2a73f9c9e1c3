// Stand-in for ActivityMaster FSDM's arrangement (not served): a row of arrangement.arrangement, written from this project's callers.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public class Arrangement extends WarehouseRow implements IArrangement<Arrangement, PivotQueryBuilder>
{
	public Arrangement(UUID id)
	{
		super(id);
	}

	@Override
	public IArrangementQueryBuilder<?, ?> builder(Mutiny.Session session)
	{
		return new PivotQueryBuilder();
	}
}
