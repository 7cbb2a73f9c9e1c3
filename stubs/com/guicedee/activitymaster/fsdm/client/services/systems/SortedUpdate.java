// Stand-in for ActivityMaster FSDM's SortedUpdate (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.systems;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Orders the ISystemUpdate classes (ascending sortOrder); taskCount and force change nothing here
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SortedUpdate
{
	int sortOrder();

	int taskCount();

	boolean force() default false;
}
