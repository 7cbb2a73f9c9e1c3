package za.co.pelbeto.constants;

import java.io.Serializable;

/**
 * A queue name given as a plain string
 */
public class QueueName implements IQueueName<QueueName>, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	public QueueName(String name)
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
