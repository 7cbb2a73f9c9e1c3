/*
 * Checks what starting the program leaves in place: a system farm id, and a LoadStaffToWeb
 * publisher whose message reaches its listener, which answers on DataToWebClient with the staff
 * list.
 */
package za.co.pelbeto.staff.server;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.guicedee.vertx.VertxEventPublisher;
import org.junit.jupiter.api.Test;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.web.dto.StaffDTO;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import static org.junit.jupiter.api.Assertions.*;

class BootStaffServerTest extends BootedProgram
{
	@Test
	void startRegistersTheListenersAndAPublisherFieldReachesItsConsumer()
	{
		assertNotNull(new IUWESystem() {}.getSystemFarmId(), "the system farm is loaded at start");
		// Capture starts before the publish so the reply cannot go by unseen.
		BlockingQueue<UWEServerMessage> web = capture("DataToWebClient");

		injector.getInstance(Key.get(new TypeLiteral<VertxEventPublisher<UWEServerMessage>>() {}, Names.named("LoadStaffToWeb")))
		        .publish(new UWEServerMessage());

		UWEServerMessage toWeb = next(web);
		assertEquals("LoadStaffToWeb", toWeb.getData().get("listener-name"));
		// The cast is unchecked; a wrong element type would show only when an element is read in
		// the match below.
		@SuppressWarnings("unchecked")
		List<StaffDTO> staff = (List<StaffDTO>) toWeb.getData().get("data");
		assertTrue(staff.stream().anyMatch(s -> s.getStaffId() == -10111), "the Unallocated Staff member made at start is listed");
	}
}
