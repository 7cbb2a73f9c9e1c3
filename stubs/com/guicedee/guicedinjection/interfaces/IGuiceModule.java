// Stand-in for GuicedEE's IGuiceModule SPI (not served), written from this project's callers.
package com.guicedee.guicedinjection.interfaces;

import com.google.inject.Module;

/**
 * A Guice module found through ServiceLoader and installed in the root injector.
 */
public interface IGuiceModule<J extends IGuiceModule<J>> extends Module
{
}
