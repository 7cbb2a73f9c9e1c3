// Stand-in for ActivityMaster FSDM's IEvent (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IEvent<J, Q> extends IWarehouseTable
{
}
