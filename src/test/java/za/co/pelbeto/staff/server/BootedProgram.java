package za.co.pelbeto.staff.server;

import com.google.inject.Injector;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventPublisher;
import io.smallrye.mutiny.Uni;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import org.hibernate.reactive.mutiny.Mutiny;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The program booted once per test run, as BootStaffServer boots it, and the ways a test talks to it:
 * requests to a handler's address, the messages published on an address, and reads in a transaction
 */
public abstract class BootedProgram
{
	/**
	 * Static, so every test class in the JVM shares the one booted program.
	 */
	protected static Injector injector;
	protected static Vertx vertx;
	private final List<MessageConsumer<?>> consumers = new ArrayList<>();

	@BeforeAll
	static synchronized void boot()
	{
		// Boot runs once per JVM; synchronized keeps test classes run in parallel from booting it
		// twice.
		if (injector == null)
		{
			BootStaffServer.main(new String[0]);
			// The injector is taken after main, from the context main built.
			injector = GuiceContext.instance().inject();
			vertx = injector.getInstance(Vertx.class);
		}
	}

	@AfterEach
	void closeConsumers()
	{
		// Consumers from capture are dropped after each test, so a later test's messages never
		// land in an old queue.
		consumers.forEach(MessageConsumer::unregister);
		consumers.clear();
	}

	/**
	 * Sends the body to the address and returns the handler's reply, or the failure message prefixed with "FAILED: "
	 */
	protected static Object request(String address, Object body)
	{
		try
		{
			// The 60 s send timeout ends before the 70 s wait, so a handler that never answers
			// comes back as a ReplyException, not a wait timeout.
			return vertx.eventBus()
			            .request(address, body, new DeliveryOptions().setCodecName(VertxEventPublisher.CODEC_NAME)
			                                                         .setSendTimeout(60000))
			            .toCompletionStage()
			            .toCompletableFuture()
			            .get(70, TimeUnit.SECONDS)
			            .body();
		}
		catch (Exception e)
		{
			// get wraps the failure in an ExecutionException; a handler failure becomes a "FAILED:
			// " string that tests compare, and anything else fails the test.
			Throwable cause = e.getCause() == null ? e : e.getCause();
			if (cause instanceof ReplyException re)
			{
				return "FAILED: " + re.getMessage();
			}
			throw new AssertionError(e);
		}
	}

	/**
	 * Collects every body published on the address until the test ends
	 */
	protected <T> BlockingQueue<T> capture(String address)
	{
		BlockingQueue<T> queue = new LinkedBlockingQueue<>();
		MessageConsumer<T> consumer = vertx.eventBus()
		                                   .consumer(address, m -> queue.add(m.body()));
		// Waits until the consumer is registered, so a message published right after capture
		// returns is not missed.
		consumer.completion()
		        .toCompletionStage()
		        .toCompletableFuture()
		        .join();
		consumers.add(consumer);
		return queue;
	}

	/**
	 * The next body on the queue, failing after 30 seconds
	 */
	protected static <T> T next(BlockingQueue<T> queue)
	{
		try
		{
			// poll gives null when nothing arrives within 30 seconds.
			T t = queue.poll(30, TimeUnit.SECONDS);
			if (t == null)
			{
				throw new AssertionError("nothing arrived");
			}
			return t;
		}
		catch (InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the work in a transaction on a Vert.x context and returns its result
	 */
	protected static <T> T inTransaction(Function<Mutiny.Session, Uni<T>> work)
	{
		Promise<T> promise = Promise.promise();
		// Hibernate Reactive sessions must run on a Vert.x context, so the work starts there while
		// the test thread waits on the promise.
		vertx.getOrCreateContext()
		     .runOnContext(v -> injector.getInstance(Mutiny.SessionFactory.class)
		                                .withTransaction(work)
		                                .subscribe()
		                                .with(promise::complete, promise::fail));
		try
		{
			return promise.future()
			              .toCompletionStage()
			              .toCompletableFuture()
			              .get(60, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}
}
