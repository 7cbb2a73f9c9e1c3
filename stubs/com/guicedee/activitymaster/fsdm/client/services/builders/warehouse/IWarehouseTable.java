// Stand-in for ActivityMaster FSDM's IWarehouseTable (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse;

import java.util.UUID;

/**
 * A row of the warehouse, known by its id
 */
public interface IWarehouseTable
{
	UUID getId();
}
