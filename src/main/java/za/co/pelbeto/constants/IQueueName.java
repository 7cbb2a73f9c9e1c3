package za.co.pelbeto.constants;

/**
 * The name of a queue that updates for a client type are published on
 */
public interface IQueueName<J extends IQueueName<J>>
{
}
