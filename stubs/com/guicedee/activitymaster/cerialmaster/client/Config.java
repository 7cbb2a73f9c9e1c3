// Stand-in for CerialMaster's client Config (not served), written from this project's callers.
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * How the messages of one COM port are sent
 */
@Getter
@ToString
@AllArgsConstructor
public class Config
{
	private final double retries;
	private final long delay;
	private final long timeout;
}
