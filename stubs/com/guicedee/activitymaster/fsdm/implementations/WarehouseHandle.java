// Stand-in for ActivityMaster FSDM's opaque rows (not served): enterprise, system, rules, products and events, known by id only.
package com.guicedee.activitymaster.fsdm.implementations;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.enterprise.IEnterprise;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import java.util.UUID;

@Getter
@ToString
@RequiredArgsConstructor
public class WarehouseHandle implements IEnterprise<WarehouseHandle, WarehouseHandle>, ISystems<WarehouseHandle, WarehouseHandle>,
		IRules<WarehouseHandle, WarehouseHandle>, IProduct<WarehouseHandle, WarehouseHandle>, IProductType<WarehouseHandle, WarehouseHandle>,
		IEvent<WarehouseHandle, WarehouseHandle>
{
	private final UUID id;
}
