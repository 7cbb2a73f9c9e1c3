// Stand-in for GuicedEE's IGuicePreStartup SPI (not served), written from this project's callers.
package com.guicedee.guicedinjection.interfaces;

import io.vertx.core.Future;

import java.util.List;

/**
 * Run through ServiceLoader before the injector is built; its futures are awaited.
 */
public interface IGuicePreStartup<J extends IGuicePreStartup<J>>
{
	List<Future<Boolean>> onStartup();
}
