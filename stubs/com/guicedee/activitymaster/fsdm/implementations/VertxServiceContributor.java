// Stand-in glue for ActivityMaster FSDM (not served): hands the program's Vert.x to Hibernate Reactive.
package com.guicedee.activitymaster.fsdm.implementations;

import io.vertx.core.Vertx;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.reactive.vertx.VertxInstance;
import org.hibernate.service.spi.ServiceContributor;

/**
 * Registered in META-INF/services: when the settings carry a Vertx under VERTX, Hibernate Reactive runs on it instead of its own
 */
public class VertxServiceContributor implements ServiceContributor
{
	public static final String VERTX = "pelbeto.vertx";

	@Override
	public void contribute(StandardServiceRegistryBuilder builder)
	{
		if (builder.getSettings()
		           .get(VERTX) instanceof Vertx vertx)
		{
			builder.addService(VertxInstance.class, () -> vertx);
		}
	}
}
