/*
 * Serializable settings for sending to graders: a delay, timeout and retry value for general
 * messages, another set for statistics requests, and the firmware version. Lombok adds only
 * getters; each hand-written setter stores its value and returns this cast to J, so a subclass
 * that names itself as J keeps its own type through a chain of setters.
 */
package za.co.pelbeto.constants.enumerations;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;

/**
 * How messages are sent to the graders of a server: delays and timeouts in milliseconds, and retries
 */
@Getter
public class UWEGraderConnectionProperties<J extends UWEGraderConnectionProperties<J>> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private UUID id;
	private long generalMessageDelay;
	private long generalMessageTimeout;
	private double generalMessageRetry;
	private long getStatisticsMessageDelay;
	private long getStatisticsMessageTimeout;
	private double getStatisticsMessageRetry;
	private GraderFirmwareVersions firmwareVersion;

	/**
	 * The cast is unchecked: it holds when J is this object's class or a supertype of it,
	 * otherwise the caller gets a ClassCastException where it uses the result as J.
	 */
	@SuppressWarnings("unchecked")
	public J setId(UUID id)
	{
		this.id = id;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGeneralMessageDelay(long generalMessageDelay)
	{
		this.generalMessageDelay = generalMessageDelay;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGeneralMessageTimeout(long generalMessageTimeout)
	{
		this.generalMessageTimeout = generalMessageTimeout;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGeneralMessageRetry(double generalMessageRetry)
	{
		this.generalMessageRetry = generalMessageRetry;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGetStatisticsMessageDelay(long getStatisticsMessageDelay)
	{
		this.getStatisticsMessageDelay = getStatisticsMessageDelay;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGetStatisticsMessageTimeout(long getStatisticsMessageTimeout)
	{
		this.getStatisticsMessageTimeout = getStatisticsMessageTimeout;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setGetStatisticsMessageRetry(double getStatisticsMessageRetry)
	{
		this.getStatisticsMessageRetry = getStatisticsMessageRetry;
		return (J) this;
	}

	@SuppressWarnings("unchecked")
	public J setFirmwareVersion(GraderFirmwareVersions firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
		return (J) this;
	}
}
