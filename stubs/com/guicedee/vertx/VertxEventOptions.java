// Stand-in for GuicedEE's VertxEventOptions (not served), written from this project's callers.
package com.guicedee.vertx;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Consumer options. With worker=true at most workerPoolSize messages are handled at a time, the others wait
 * in arrival order until a handler's Uni completes; workerPool and batchMax are accepted and not used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface VertxEventOptions
{
	String workerPool() default "";

	boolean worker() default false;

	int workerPoolSize() default 1;

	int batchMax() default 1;
}
