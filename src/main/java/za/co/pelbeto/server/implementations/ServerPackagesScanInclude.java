package za.co.pelbeto.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import java.util.Set;

/**
 * Adds the server packages (the system farm update) to the class scan
 */
public class ServerPackagesScanInclude implements IGuiceScanModuleInclusions<ServerPackagesScanInclude>
{
	@Override
	public Set<String> includeModules()
	{
		return Set.of("za.co.pelbeto.server");
	}
}
