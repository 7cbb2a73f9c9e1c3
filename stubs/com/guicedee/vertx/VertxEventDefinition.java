// Stand-in for GuicedEE's VertxEventDefinition (not served), written from this project's callers.
package com.guicedee.vertx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method {@code Uni<?> m(Message<B>)} that GuiceContext registers as the event-bus consumer of {@link #value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface VertxEventDefinition
{
	/**
	 * The address.
	 */
	String value();

	VertxEventOptions options() default @VertxEventOptions;
}
