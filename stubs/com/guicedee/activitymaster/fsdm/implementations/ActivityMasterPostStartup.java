// Stand-in for ActivityMaster FSDM's start-up (not served): creates the warehouse schema and runs the ISystemUpdate classes.
package com.guicedee.activitymaster.fsdm.implementations;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.administration.ActivityMasterConfiguration;
import com.guicedee.activitymaster.fsdm.client.services.systems.ISystemUpdate;
import com.guicedee.activitymaster.fsdm.client.services.systems.SortedUpdate;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import io.github.classgraph.ClassInfo;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import lombok.extern.log4j.Log4j2;
import org.hibernate.reactive.mutiny.Mutiny;

import java.util.Comparator;
import java.util.List;

/**
 * At every start: the schema if absent, then every ISystemUpdate of the class scan in ascending @SortedUpdate(sortOrder), one after another,
 * each in its own transaction; a failed update is logged and the next one runs.
 */
@Log4j2
public class ActivityMasterPostStartup implements IGuicePostStartup<ActivityMasterPostStartup>
{
	@Inject
	private Mutiny.SessionFactory sessionFactory;

	@Inject
	private IEnterpriseService<?> enterpriseService;

	@Override
	public List<Future<Boolean>> postLoad()
	{
		List<Class<? extends ISystemUpdate>> updates = GuiceContext.instance()
		                                                           .getScanResult()
		                                                           .getClassesImplementing(ISystemUpdate.class.getName())
		                                                           .filter(info -> !info.isAbstract() && !info.isInterface())
		                                                           .stream()
		                                                           .map(ClassInfo::loadClass)
		                                                           .<Class<? extends ISystemUpdate>>map(c -> c.asSubclass(ISystemUpdate.class))
		                                                           .sorted(Comparator.comparingInt(ActivityMasterPostStartup::sortOrder))
		                                                           .toList();
		Uni<Void> run = sessionFactory.withTransaction(Warehouse::createSchema)
		                              .invoke(() -> log.info("Warehouse schema ready, {} system updates to run", updates.size()));
		for (Class<? extends ISystemUpdate> update : updates)
		{
			run = run.chain(() -> run(update));
		}
		Promise<Boolean> done = Promise.promise();
		run.subscribe()
		   .with(v -> done.complete(true), error -> {
			   log.error("Could not create the warehouse schema", error);
			   done.fail(error);
		   });
		return List.of(done.future());
	}

	private Uni<Void> run(Class<? extends ISystemUpdate> type)
	{
		return Uni.createFrom()
		          .deferred(() -> {
			          log.info("Running system update {} ({})", type.getSimpleName(), sortOrder(type));
			          ISystemUpdate update = IGuiceContext.get(type);
			          return sessionFactory.withTransaction(session -> enterpriseService.getEnterprise(session, ActivityMasterConfiguration.applicationEnterpriseName)
			                                                                            .chain(enterprise -> update.update(session, enterprise)));
		          })
		          .invoke(result -> log.info("System update {} finished: {}", type.getSimpleName(), result))
		          .onFailure()
		          .recoverWithItem(error -> {
			          log.error("System update {} failed", type.getSimpleName(), error);
			          return false;
		          })
		          .replaceWithVoid();
	}

	private static int sortOrder(Class<?> type)
	{
		SortedUpdate sorted = type.getAnnotation(SortedUpdate.class);
		return sorted == null ? Integer.MAX_VALUE : sorted.sortOrder();
	}
}
