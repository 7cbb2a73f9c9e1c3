package za.co.pelbeto.server.scoping.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;

/**
 * Collects the LIO fragments of one operation per station (0-based), in station order
 */
public class StationLIOs
{
	private final Map<Integer, List<LogInOutGraderMessage>> messages = new TreeMap<>();
	private PackingSession<?> session;

	/**
	 * The packing session the fragments belong to
	 */
	public void setSession(PackingSession<?> session)
	{
		this.session = session;
	}

	public void addMessage(int station, LogInOutGraderMessage message)
	{
		messages.computeIfAbsent(station, k -> new ArrayList<>())
		        .add(message);
	}

	public List<Integer> getAffectedStations()
	{
		return new ArrayList<>(messages.keySet());
	}

	/**
	 * @return the live (mutable) list of the station's fragments, empty if it has none
	 */
	public List<LogInOutGraderMessage> getMessages(int station)
	{
		List<LogInOutGraderMessage> list = messages.get(station);
		return list == null ? new ArrayList<>() : list;
	}
}
