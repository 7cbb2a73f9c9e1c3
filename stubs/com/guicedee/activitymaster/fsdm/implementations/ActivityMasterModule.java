// Stand-in for ActivityMaster FSDM's Guice bindings (not served): its services and the Hibernate Reactive session factory.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.util.Types;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IClassificationService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import io.vertx.core.Vertx;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;
import org.hibernate.reactive.provider.ReactivePersistenceProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds each service under its raw class and under IX&lt;?&gt;, and Mutiny.SessionFactory from the persistence unit "pelbeto"
 * (URL, user and password overridable by PELBETO_DB_URL, PELBETO_DB_USER, PELBETO_DB_PASSWORD), on the program's own Vert.x.
 */
@Log4j2
public class ActivityMasterModule extends AbstractModule implements IGuiceModule<ActivityMasterModule>
{
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void configure()
	{
		Class[][] services = {{IEnterpriseService.class, EnterpriseService.class}, {IInvolvedPartyService.class, InvolvedPartyService.class},
				{IResourceItemService.class, ResourceItemService.class}, {IClassificationService.class, ClassificationService.class},
				{IArrangementsService.class, ArrangementsService.class}, {IRulesService.class, RulesService.class},
				{IProductService.class, ProductService.class}, {IEventService.class, EventService.class}};
		for (Class[] service : services)
		{
			bind(service[0]).to(service[1]);
			bind(Key.get(Types.newParameterizedType(service[0], Types.subtypeOf(Object.class)))).to(service[1]);
		}
	}

	@Provides
	@Singleton
	Mutiny.SessionFactory sessionFactory(Vertx vertx)
	{
		Map<String, Object> properties = new HashMap<>();
		override(properties, "PELBETO_DB_URL", "jakarta.persistence.jdbc.url");
		override(properties, "PELBETO_DB_USER", "jakarta.persistence.jdbc.user");
		override(properties, "PELBETO_DB_PASSWORD", "jakarta.persistence.jdbc.password");
		properties.put(VertxServiceContributor.VERTX, vertx);
		log.info("Building the Hibernate Reactive session factory for persistence unit pelbeto");
		return new ReactivePersistenceProvider().createEntityManagerFactory("pelbeto", properties)
		                                        .unwrap(Mutiny.SessionFactory.class);
	}

	private static void override(Map<String, Object> properties, String variable, String property)
	{
		String value = System.getenv(variable);
		if (value != null && !value.isBlank())
		{
			properties.put(property, value);
		}
	}
}
