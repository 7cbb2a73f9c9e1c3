package za.co.pelbeto.constants.actions;

import java.util.HashMap;

/**
 * Carries the routing and data of one server message into another
 */
public final class UweServerMessagePropagation
{
	private UweServerMessagePropagation()
	{
	}

	/**
	 * Copies the routing fields (farm, pack shed, session, socket, group) and the data entries of the source
	 * into the target, by the given policy
	 */
	public static void populate(UWEServerMessage source, UWEServerMessage target, PropagationPolicy policy)
	{
		if (source == null || target == null || policy != PropagationPolicy.SET_IF_ABSENT)
		{
			return;
		}
		if (target.getFarmId() == null)
		{
			target.setFarmId(source.getFarmId());
		}
		if (target.getPackshedId() == null)
		{
			target.setPackshedId(source.getPackshedId());
		}
		if (target.getPackingSessionId() == null)
		{
			target.setPackingSessionId(source.getPackingSessionId());
		}
		if (target.getSocketId() == null)
		{
			target.setSocketId(source.getSocketId());
		}
		if (target.getGroupName() == null)
		{
			target.setGroupName(source.getGroupName());
		}
		if (!target.isSendToGroup())
		{
			target.setSendToGroup(source.isSendToGroup());
		}
		if (source.getData() != null)
		{
			if (target.getData() == null)
			{
				target.setData(new HashMap<>());
			}
			source.getData()
			      .forEach(target.getData()::putIfAbsent);
		}
	}
}
