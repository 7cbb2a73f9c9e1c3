package za.co.pelbeto.constants.actions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The body of the messages sent between the PelbeTo servers and the web clients:
 * where it belongs (farm, pack shed, packing session), who it answers (socket or group) and its data
 */
@Getter
@Setter
public class UWEServerMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UUID farmId;
	private UUID packshedId;
	private UUID packingSessionId;
	private String socketId;
	private String groupName;
	private boolean sendToGroup;
	private boolean success;
	private Integer staffNumber;
	private Map<String, Object> data = new HashMap<>();
}
