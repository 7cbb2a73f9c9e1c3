// Stand-in for ActivityMaster FSDM's IProductService (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services;

import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import io.smallrye.mutiny.Uni;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

public interface IProductService<J extends IProductService<J>>
{
	/**
	 * A reference to the product with that id (nothing in this project stores products)
	 */
	Uni<IProduct<?, ?>> find(Mutiny.Session session, UUID id);

	/**
	 * A reference to the product type with that id (nothing in this project stores product types)
	 */
	Uni<IProductType<?, ?>> findType(Mutiny.Session session, UUID id);
}
