package za.co.pelbeto.constants.actions;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing session action sent on the "SessionUpdate" address: which action to run and the server message it runs on
 */
@Getter
@Setter
public class PackingSessionIdentifiableAction<J extends PackingSessionIdentifiableAction<J>>
{
	private SessionAction sessionAction;
	private UWEServerMessage serverMessage;

	public PackingSessionIdentifiableAction(UWEServerMessage serverMessage)
	{
		this.serverMessage = serverMessage;
	}
}
