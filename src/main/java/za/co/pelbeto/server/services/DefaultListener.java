package za.co.pelbeto.server.services;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;

import io.smallrye.mutiny.Uni;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Base of the event-bus listeners: handles one server message within a database session
 *
 * @param <J> this type
 */
public abstract class DefaultListener<J extends DefaultListener<J>>
{
	@Inject
	protected IEnterpriseService<?> enterpriseService;

	@Inject
	protected IFarmService<?> farmService;

	@Inject
	protected IPackingSessionService<?> packingSessionService;

	/**
	 * Handles the message
	 *
	 * @param session the database session
	 * @param message the server message
	 * @return completes when handled
	 */
	public abstract Uni<Void> consume(Mutiny.Session session, UWEServerMessage message);
}
