// Stand-in for GuicedEE's GuiceContext (not served), written from this project's callers.
package com.guicedee.guicedinjection;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;
import com.guicedee.guicedinjection.interfaces.IGuicePostStartup;
import com.guicedee.guicedinjection.interfaces.IGuicePreStartup;
import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;
import com.guicedee.vertx.VertxEventPublisher;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.VerticleBase;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import lombok.extern.log4j.Log4j2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;

/**
 * Boots the program: pre-startups, the class scan, Vert.x, the root injector, the event-bus consumers and
 * the post-startups. inject() runs once; later calls return the same injector.
 */
@Log4j2
public class GuiceContext
{
	private static final GuiceContext INSTANCE = new GuiceContext();

	private final Object scanLock = new Object();
	private volatile ScanResult scanResult;
	private volatile Injector injector;
	private boolean building;

	public static GuiceContext instance()
	{
		return INSTANCE;
	}

	/**
	 * The open scan of the packages named by the IGuiceScanModuleInclusions providers, made on first use.
	 */
	public ScanResult getScanResult()
	{
		ScanResult result = scanResult;
		if (result == null)
		{
			synchronized (scanLock)
			{
				if (scanResult == null)
				{
					scanResult = scan();
				}
				result = scanResult;
			}
		}
		return result;
	}

	/**
	 * Builds and starts everything on the first call (on a thread that is not Vert.x's: it waits for futures).
	 *
	 * @return the root injector
	 */
	public Injector inject()
	{
		Injector result = injector;
		if (result != null)
		{
			return result;
		}
		synchronized (this)
		{
			if (injector != null)
			{
				return injector;
			}
			if (building)
			{
				throw new IllegalStateException("The injector is still being built");
			}
			building = true;
			Vertx vertx = null;
			try
			{
				for (IGuicePreStartup<?> preStartup : ServiceLoader.load(IGuicePreStartup.class))
				{
					await(preStartup.getClass(), preStartup.onStartup());
				}
				ScanResult scan = getScanResult();
				vertx = Vertx.vertx();
				vertx.eventBus()
				     .registerCodec(new VertxEventPublisher.LocalCodec());
				List<Module> modules = new ArrayList<>();
				modules.add(new FrameworkModule(vertx, scan));
				// publishes the injector to IGuiceContext during creation, before eager singletons are made
				modules.add(binder -> binder.requestInjection(new Object()
				{
					@Inject
					void publish(Injector built)
					{
						injector = built;
					}
				}));
				ServiceLoader.load(IGuiceModule.class)
				             .forEach(modules::add);
				result = Guice.createInjector(modules);
				registerConsumers(vertx, result, scan);
				for (ServiceLoader.Provider<IGuicePostStartup> provider : ServiceLoader.load(IGuicePostStartup.class)
				                                                                       .stream()
				                                                                       .toList())
				{
					try
					{
						await(provider.type(), result.getInstance(provider.type())
						                             .postLoad());
					}
					catch (Throwable t)
					{
						log.error("Post startup {} failed", provider.type()
						                                            .getName(), t);
					}
				}
				log.info("Injector ready");
				return result;
			}
			catch (RuntimeException | Error e)
			{
				if (result == null)
				{
					injector = null;
					if (vertx != null)
					{
						vertx.close();
					}
				}
				throw e;
			}
			finally
			{
				building = false;
			}
		}
	}

	private ScanResult scan()
	{
		Set<String> packages = new TreeSet<>();
		for (IGuiceScanModuleInclusions<?> inclusions : ServiceLoader.load(IGuiceScanModuleInclusions.class))
		{
			packages.addAll(inclusions.includeModules());
		}
		log.debug("Scanning {}", packages);
		return new ClassGraph().enableAllInfo()
		                       .ignoreFieldVisibility()
		                       .ignoreMethodVisibility()
		                       .acceptPackages(packages.toArray(String[]::new))
		                       .scan();
	}

	/**
	 * Waits for each future, logging failures.
	 */
	private static void await(Class<?> source, List<Future<Boolean>> futures)
	{
		for (Future<Boolean> future : futures == null ? List.<Future<Boolean>>of() : futures)
		{
			try
			{
				if (!Boolean.TRUE.equals(future.toCompletionStage()
				                               .toCompletableFuture()
				                               .get()))
				{
					log.warn("{} answered false", source.getName());
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread()
				      .interrupt();
				log.error("Interrupted while waiting for {}", source.getName(), e);
				return;
			}
			catch (Exception e)
			{
				log.error("{} failed", source.getName(), e.getCause() == null ? e : e.getCause());
			}
		}
	}

	/**
	 * One instance per class declaring @VertxEventDefinition methods; all consumers run on one event-loop context.
	 */
	private void registerConsumers(Vertx vertx, Injector injector, ScanResult scan)
	{
		List<EventConsumer> consumers = new ArrayList<>();
		for (ClassInfo classInfo : scan.getClassesWithMethodAnnotation(VertxEventDefinition.class))
		{
			if (classInfo.isInterface() || classInfo.isAbstract())
			{
				continue;
			}
			try
			{
				Class<?> type = classInfo.loadClass();
				Object target = null;
				for (Method method : type.getDeclaredMethods())
				{
					VertxEventDefinition definition = method.getAnnotation(VertxEventDefinition.class);
					if (definition != null)
					{
						target = target == null ? injector.getInstance(type) : target;
						method.setAccessible(true);
						consumers.add(new EventConsumer(target, method, definition));
					}
				}
			}
			catch (Throwable t)
			{
				log.error("Cannot create the listener {}", classInfo.getName(), t);
			}
		}
		try
		{
			vertx.deployVerticle(new VerticleBase()
			     {
				     @Override
				     public Future<?> start()
				     {
					     consumers.forEach(consumer -> consumer.register(vertx, context));
					     return Future.succeededFuture();
				     }
			     })
			     .toCompletionStage()
			     .toCompletableFuture()
			     .get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread()
			      .interrupt();
			throw new IllegalStateException("Interrupted while registering the consumers", e);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot register the consumers", e);
		}
		log.info("Registered {} event-bus consumers", consumers.size());
	}

	/**
	 * Binds Vertx, the default mapper and a publisher for every @Inject @Named VertxEventPublisher field in the scan.
	 */
	private static final class FrameworkModule extends AbstractModule
	{
		private final Vertx vertx;
		private final ScanResult scan;

		private FrameworkModule(Vertx vertx, ScanResult scan)
		{
			this.vertx = vertx;
			this.scan = scan;
		}

		@Override
		protected void configure()
		{
			bind(Vertx.class).toInstance(vertx);
			bind(ObjectBinderKeys.DefaultObjectMapper).toInstance(IJsonRepresentation.getObjectMapper());
			Set<Key<?>> bound = new HashSet<>();
			for (ClassInfo classInfo : scan.getClassesWithFieldAnnotation(Named.class))
			{
				Field[] fields;
				try
				{
					fields = classInfo.loadClass()
					                  .getDeclaredFields();
				}
				catch (Throwable t)
				{
					log.warn("Cannot read the fields of {}", classInfo.getName(), t);
					continue;
				}
				for (Field field : fields)
				{
					Named named = field.getAnnotation(Named.class);
					if (named != null && field.getType() == VertxEventPublisher.class
							&& field.isAnnotationPresent(Inject.class))
					{
						Key<?> key = Key.get(field.getGenericType(), Names.named(named.value()));
						if (bound.add(key))
						{
							bindPublisher(key, named.value());
						}
					}
				}
			}
		}

		@SuppressWarnings({"unchecked", "rawtypes"})
		private void bindPublisher(Key key, String address)
		{
			bind(key).toInstance(new VertxEventPublisher<>(vertx, address));
		}
	}

	/**
	 * Calls one handler method with each message and subscribes to the Uni it returns. At most {@code limit}
	 * handlers run at a time (workerPoolSize with worker=true, else no limit); the others wait in arrival order.
	 * All state is touched on the consumers' event-loop context only.
	 */
	private static final class EventConsumer implements Handler<Message<Object>>
	{
		private final Object target;
		private final Method method;
		private final String address;
		private final int limit;
		private final ArrayDeque<Message<Object>> waiting = new ArrayDeque<>();
		private int running;
		private Context context;

		private EventConsumer(Object target, Method method, VertxEventDefinition definition)
		{
			this.target = target;
			this.method = method;
			address = definition.value();
			VertxEventOptions options = definition.options();
			limit = options.worker() ? Math.max(1, options.workerPoolSize()) : Integer.MAX_VALUE;
		}

		private void register(Vertx vertx, Context context)
		{
			this.context = context;
			vertx.eventBus()
			     .consumer(address, this);
		}

		@Override
		public void handle(Message<Object> message)
		{
			waiting.add(message);
			drain();
		}

		private void drain()
		{
			while (running < limit && !waiting.isEmpty())
			{
				running++;
				if (!start(waiting.poll()))
				{
					running--;
				}
			}
		}

		/**
		 * @return true when a Uni is still to complete
		 */
		private boolean start(Message<Object> message)
		{
			Throwable error;
			try
			{
				Object result = method.invoke(target, message);
				if (!(result instanceof Uni<?> uni))
				{
					return false;
				}
				uni.subscribe()
				   .with(item -> finished(), failure ->
				   {
					   log.error("{} - handler failed", address, failure);
					   finished();
				   });
				return true;
			}
			catch (InvocationTargetException e)
			{
				error = e.getCause();
			}
			catch (Throwable t)
			{
				error = t;
			}
			log.error("{} - handler threw", address, error);
			message.fail(500, address + " - " + error.getMessage());
			return false;
		}

		private void finished()
		{
			context.runOnContext(v ->
			                     {
				                     running--;
				                     drain();
			                     });
		}
	}
}
