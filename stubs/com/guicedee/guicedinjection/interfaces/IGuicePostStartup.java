// Stand-in SPI in the GuicedEE style (not served), added for this project's ActivityMaster stand-in.
package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

/**
 * Found through ServiceLoader, created by the injector once it is built and the consumers are registered;
 * inject() waits for the futures of postLoad() before it returns.
 */
public interface IGuicePostStartup<J extends IGuicePostStartup<J>>
{
	List<Future<Boolean>> postLoad();
}
