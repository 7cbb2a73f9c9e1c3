// Stand-in for ActivityMaster FSDM's product service (not served), written from this project's callers.
// Nothing in this project stores these, so a lookup finds none.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import io.smallrye.mutiny.Uni;
import jakarta.persistence.NoResultException;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.UUID;

@Singleton
public class ProductService implements IProductService<ProductService>
{
	@Override
	public Uni<IProduct<?, ?>> find(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .failure(new NoResultException("No product " + id));
	}

	@Override
	public Uni<IProductType<?, ?>> findType(Mutiny.Session session, UUID id)
	{
		return Uni.createFrom()
		          .failure(new NoResultException("No product type " + id));
	}
}
