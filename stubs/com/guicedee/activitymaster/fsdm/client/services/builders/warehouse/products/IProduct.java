// Stand-in for ActivityMaster FSDM's IProduct (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;

public interface IProduct<J, Q> extends IWarehouseTable
{
}
