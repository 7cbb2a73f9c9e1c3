package za.co.pelbeto.client;

import com.guicedee.guicedinjection.representations.ICopyable;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base class for messaging objects
 *
 * @param <J> Inheriting event type
 */
public abstract class FarmClient<J extends FarmClient<J>> implements Serializable, ICopyable<J>, IJsonRepresentation<J>
{
	/**
	 * Fixed so that serialized subclass instances stay readable; changing it makes previously
	 * serialized objects fail to load.
	 */
	private static final long serialVersionUID = 1L;


	/**
	 * Gets the unique identifier of the message
	 *
	 * @return the message id
	 */
	public abstract UUID getId();
	
}
