/*
 * Boots the staff server in the same JVM, then plays a host module over the Vert.x event bus. It
 * prints every DataToWebClient push, sends one CreateStaff request and one StaffDataFetch request,
 * prints each reply, and exits after a short pause.
 */
package za.co.pelbeto.staff.server;

import com.google.inject.Injector;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventPublisher;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * The README's example: the host's part, as another PelbeTo module plays it
 */
public class ReadmeExample
{
	public static void main(String[] args) throws Exception
	{
		BootStaffServer.main(args);
		Injector injector = GuiceContext.instance().inject();
		Vertx vertx = injector.getInstance(Vertx.class);
		// Naming the publisher's codec lets a plain UWEServerMessage object travel on the local
		// bus; Vert.x rejects sending a type it has no codec for.
		DeliveryOptions local = new DeliveryOptions().setCodecName(VertxEventPublisher.CODEC_NAME);

		// Registered before the requests so the pushes they cause are printed; the anonymous
		// IUWESystem is used only for its writeValueAsString.
		vertx.eventBus().<UWEServerMessage>consumer("DataToWebClient",
				m -> System.out.println("DataToWebClient: " + new IUWESystem() {}.writeValueAsString(m.body())));

		UWEServerMessage create = new UWEServerMessage();
		create.getData().put("staffId", 1234);
		create.getData().put("firstName", "Thandi");
		create.getData().put("lastName", "Mokoena");
		create.getData().put("rfid", 13_371_337);
		create.getData().put("startingStationNumber", 1);
		// get() blocks until the reply arrives, so StaffDataFetch runs only after CreateStaff has
		// answered.
		System.out.println("CreateStaff: " + vertx.eventBus().request("CreateStaff", create, local)
		                                          .toCompletionStage().toCompletableFuture().get().body());
		System.out.println("StaffDataFetch: " + vertx.eventBus().request("StaffDataFetch", new UWEServerMessage(), local)
		                                             .toCompletionStage().toCompletableFuture().get().body());
		// The pause lets pushes still in flight be printed before System.exit stops the JVM and
		// the booted server with it.
		Thread.sleep(1000);
		System.exit(0);
	}
}
