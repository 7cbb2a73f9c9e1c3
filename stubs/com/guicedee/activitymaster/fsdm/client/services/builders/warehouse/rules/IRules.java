// Stand-in for ActivityMaster FSDM's IRules (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IRules<J, Q> extends IWarehouseTable
{
}
