package za.co.pelbeto.server.implementations;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.server.services.FarmService;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.ISessionMetaDataService;
import za.co.pelbeto.server.services.PackingSessionService;
import za.co.pelbeto.server.services.SessionMetaDataService;

/**
 * Binds the farm, packing session and session metadata services under their wildcard keys and raw classes,
 * and the system (farm, session and station slots) that actions look up
 */
public class ServerServicesBinder extends AbstractModule implements IGuiceModule<ServerServicesBinder>
{
	@Override
	protected void configure()
	{
		var farmKey = Key.get(new TypeLiteral<IFarmService<?>>()
		{
		});
		bind(farmKey).to(FarmService.class);
		bind(IFarmService.class).to(farmKey);

		var sessionKey = Key.get(new TypeLiteral<IPackingSessionService<?>>()
		{
		});
		bind(sessionKey).to(PackingSessionService.class);
		bind(IPackingSessionService.class).to(sessionKey);

		bind(ISessionMetaDataService.class).to(SessionMetaDataService.class);

		bind(IUWESystem.class).toInstance(new IUWESystem()
		{
		});
	}
}
