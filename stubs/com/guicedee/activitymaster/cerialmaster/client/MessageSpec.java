/*
 * Stand-in for CerialMaster's client MessageSpec (not served anywhere), written from the callers in this project.
 * One message for a serial (COM port) device: the frame it sends and how it is sent.
 */
package com.guicedee.activitymaster.cerialmaster.client;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

@Getter
@Setter
public abstract class MessageSpec<J extends MessageSpec<J>> implements Serializable
{
	private String id;
	private String payload;
	private long delay;
	private double retry;
	private long timeout;
	private Integer comPort;
	private Integer serverNumber;

	protected MessageSpec()
	{
	}

	protected MessageSpec(long delay, double retry, long timeout, int comPort, Integer serverNumber)
	{
		this.delay = delay;
		this.retry = retry;
		this.timeout = timeout;
		this.comPort = comPort;
		this.serverNumber = serverNumber;
	}

	/**
	 * Builds the frame from this message's fields, keeps it as the payload and returns it
	 */
	public abstract String generateMessage();
}
