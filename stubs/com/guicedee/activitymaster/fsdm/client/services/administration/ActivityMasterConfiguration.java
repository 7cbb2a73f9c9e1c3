// Stand-in for ActivityMaster FSDM's ActivityMasterConfiguration (not served), written from this project's callers.
package com.guicedee.activitymaster.fsdm.client.services.administration;

public class ActivityMasterConfiguration
{
	/**
	 * The enterprise that the start-up updates run for (set by an IGuicePreStartup)
	 */
	public static String applicationEnterpriseName;
}
