// Stand-in for CerialMaster's client MultiTimedComPortSender (not served), written from this project's callers.
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.extern.log4j.Log4j2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * There is no serial device here: every message given is kept and logged, per port and in order, and nothing is sent.
 */
@Log4j2
public class MultiTimedComPortSender
{
	private static final MultiTimedComPortSender INSTANCE = new MultiTimedComPortSender();

	private final Map<Integer, Config> senders = new ConcurrentHashMap<>();
	private final Map<Integer, List<MessageSpec<?>>> messages = new TreeMap<>();

	public static MultiTimedComPortSender getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Registers the port's sender with its config (the first config given for a port stays)
	 *
	 * @return the port's config
	 */
	public Config getOrCreateSender(int comPort, Config config)
	{
		return senders.computeIfAbsent(comPort, port -> config);
	}

	@SuppressWarnings("rawtypes")
	public void enqueueGroupsWithName(String name, Map<Integer, List<MessageSpec>> messagesByPort, Config baseConfig)
	{
		messagesByPort.forEach((comPort, specs) -> {
			Config config = getOrCreateSender(comPort, baseConfig);
			synchronized (messages)
			{
				List<MessageSpec<?>> kept = messages.computeIfAbsent(comPort, port -> new ArrayList<>());
				for (MessageSpec spec : specs)
				{
					kept.add(spec);
					log.info("COM{} [{}] {} (not sent: no serial device here; {})", comPort, name, spec.getPayload(), config);
				}
			}
		});
	}

	/**
	 * A copy of every message kept so far, per port, in the order given
	 */
	public Map<Integer, List<MessageSpec<?>>> getMessages()
	{
		synchronized (messages)
		{
			Map<Integer, List<MessageSpec<?>>> copy = new TreeMap<>();
			messages.forEach((port, kept) -> copy.put(port, List.copyOf(kept)));
			return copy;
		}
	}
}
