// Stand-in for GuicedEE's IGuiceScanModuleInclusions SPI (not served), written from this project's callers.
package com.guicedee.guicedinjection.interfaces;

import java.util.Set;

/**
 * Names the packages (prefixes) that the ClassGraph scan of GuiceContext covers.
 */
public interface IGuiceScanModuleInclusions<J extends IGuiceScanModuleInclusions<J>>
{
	Set<String> includeModules();
}
