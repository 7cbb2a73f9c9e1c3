// Stand-in for ActivityMaster FSDM's IArrangementQueryBuilder (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IPivotQueryBuilder;

public interface IArrangementQueryBuilder<J extends IArrangementQueryBuilder<J, E>, E extends IArrangement<E, J>> extends IPivotQueryBuilder
{
}
