package za.co.pelbeto.constants.actions;

import io.smallrye.mutiny.Uni;

import java.time.OffsetDateTime;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.enumerations.StaffAction;

/**
 * A staff action sent on the "StaffUpdate" address: which action to run and the server message it runs on
 */
@Getter
@Setter
public class StaffIdentifiableAction<J extends StaffIdentifiableAction<J>>
{
	private StaffAction staffAction;
	private UWEServerMessage serverMessage;
	private UUID id;
	private String datafile;
	private Map<String, Object> properties;
	private OffsetDateTime actionDateTime;

	public StaffIdentifiableAction()
	{
	}

	public StaffIdentifiableAction(UWEServerMessage serverMessage)
	{
		this.serverMessage = serverMessage;
	}

	/**
	 * Runs after the action has been performed, in the same session
	 */
	public Uni<Void> performAfter(Mutiny.Session session)
	{
		return Uni.createFrom()
		          .voidItem();
	}
}
