/*
 * Models one grader: its number, status, timestamps, seven standard weights, display and hardware
 * settings, and counters of the messages received from it. Jackson reads and writes its fields
 * directly rather than through getters, leaves out empty values, ignores unknown properties and
 * "inspection", and writes repeat references as the id. Callers bump the counters with the
 * increase methods, and the rate methods derive shares from those counters. Equality, hashing and
 * ordering all use the grader number alone, so two graders with the same number count as one in
 * sets and maps.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import jakarta.validation.constraints.DecimalMin;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.constants.MessageFormats;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(value = "inspection", ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(
		generator = ObjectIdGenerators.PropertyGenerator.class,
		property = "id")
public class Grader extends FarmClient<Grader> implements Comparable<Grader>
{
	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Created lazily by getId. Server indexes graders by this value, so it must not change once it
	 * has been read.
	 */
	private UUID id;
	/**
	 * The validation constraints take effect only where a validator is run. getStationNumber,
	 * compareTo and equals all dereference this value, so it must be set before any of them is
	 * called.
	 */
	@NotNull
	@Min(1)
	private Integer graderNumber;
	/**
	 * Starts as Offline, which Server.getStatus counts as an offline grader until another status
	 * is set.
	 */
	@NotNull
	private GraderStatus status = GraderStatus.Offline;
	private LocalDateTime lastClearedTime;
	private LocalDateTime lastStatsTime;
	private LocalDateTime lastAckTime;
	private LocalDateTime idleSinceTime;
	/**
	 * The seven standard weights default to ascending values. Their constraints apply only when
	 * this object is validated.
	 */
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight1 = 0.0;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight2 = 0.4;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight3 = 0.5;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight4 = 1.5;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight5 = 4.5;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight6 = 9.0;
	@NotNull
	@DecimalMin("0.0")
	private Double standardWeight7 = 10.0;
	private Integer filter = 700;
	private Integer statsDisplayMode = 1;
	private Integer style = 1;
	private Double wasteTare = 0.0;

	private Integer signal = -1;

	private String serial;
	private String module;
	private String firmware;

	/**
	 * Server.getGradersEnabled and getGraderActiveCount count only the graders that have this flag
	 * set.
	 */
	private boolean enabled = true;
	private boolean selected = false;

	/**
	 * The received count is bumped together with each of the other three, so it equals their sum
	 * unless one of the setters changes a counter.
	 */
	private long messagesReceived;
	private long messagesSuccess;
	private long messagesFailed;
	private long messagesCorrupt;

	public Grader()
	{
	}

	public Grader(@NotNull @Min(1) Integer graderNumber)
	{
		this.graderNumber = graderNumber;
	}

	@JsonProperty
	public Integer getStationNumber()
	{
		return getGraderNumber() - 1;
	}

	@JsonProperty
	public Integer getGraderNumber()
	{
		return graderNumber;
	}

	public Grader setGraderNumber(Integer graderNumber)
	{
		this.graderNumber = graderNumber;
		return this;
	}

	/**
	 * Gives the share of received messages that succeeded, for example 8 successes of 10 received
	 * gives 0.8. The divisor becomes 1 when nothing has been received, so the result is 0.0 rather
	 * than NaN. Corrupt messages count as received, so this rate and the failure rate can sum to
	 * less than 1.
	 */
	public double getSuccessRate()
	{
		return BigDecimal.valueOf(((messagesSuccess / 1.0) / (messagesReceived == 0 ? 1 : messagesReceived))).doubleValue();
	}

	/**
	 * Uses the same scheme for failed messages, for example 2 failures of 10 received gives 0.2.
	 */
	public double getFailureRate()
	{
		return BigDecimal.valueOf(((messagesFailed / 1.0) / (messagesReceived == 0 ? 1 : messagesReceived))).doubleValue();
	}

	/**
	 * With rates of 0.8 and 0.2 the result is 4.0. When there are no failures the divisor becomes
	 * 1, so the ratio equals the success rate (for example 1.0) rather than infinity.
	 */
	public double getSuccessToFailRatio()
	{
		var successRate = getSuccessRate();
		var failureRate = getFailureRate();
		var divisor = failureRate == 0 ? 1 : failureRate;
		var ratio = successRate / divisor;
		return BigDecimal.valueOf((ratio)).doubleValue();
	}


	public Grader setStatus(GraderStatus status, boolean override)
	{
		this.status = status;
		return this;
	}

	/**
	 * Returns the status's icon CSS classes, or an empty string if the status has been set to
	 * null.
	 */
	public String getGraderStatusIcon()
	{
		if (status != null)
		{
			return status.getIcon();
		}
		return "";
	}

	/**
	 * Private, so the received count moves only together with one of the outcome counters.
	 */
	private Grader increaseMessagesReceived()
	{
		this.messagesReceived = this.messagesReceived + 1;
		return this;
	}

	public Grader increaseSuccessReceived()
	{
		this.messagesSuccess = this.messagesSuccess + 1;
		this.increaseMessagesReceived();
		return this;
	}

	public Grader increaseFailedReceived()
	{
		this.messagesFailed = this.messagesFailed + 1;
		increaseMessagesReceived();

		return this;
	}

	/**
	 * A corrupt message adds to the received total but to neither numerator, which lowers both
	 * rates. For example, 6 successes, 2 failures and 2 corrupt messages give rates of 0.6 and
	 * 0.2.
	 */
	public Grader increaseCorruptReceived()
	{
		this.messagesCorrupt = this.messagesCorrupt + 1;
		increaseMessagesReceived();
		return this;
	}

	/**
	 * Orders by grader number, consistent with equals. Throws NullPointerException if either
	 * number is null.
	 */
	@Override
	public int compareTo(Grader o)
	{
		return this.getGraderNumber().compareTo(o.getGraderNumber());
	}

	public String getName()
	{
		return "Grader " + getGraderNumber();
	}

	/**
	 * Formats the zero-based station number with the shared station format. The text is the same
	 * as getStationFullName.
	 */
	public String getStationName()
	{
		return "Station " + MessageFormats.stationNumberFormat.format(getGraderNumber() - 1);
	}

	@Override
	public String toString()
	{
		return "Grader " + getGraderNumber();
	}

	/**
	 * The first call generates a random UUID and keeps it, so later calls and Server's UUID index
	 * all see the same value. Server.addGrader calls this, which fixes the id at registration.
	 */
	public UUID getId()
	{
		if (id == null)
		{
			id = UUID.randomUUID();
		}
		return id;
	}

	public Grader setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public GraderStatus getStatus()
	{
		return status;
	}

	public Grader setStatus(GraderStatus status)
	{
		GraderStatus oldStatus = this.status;
		this.status = status;

		return this;
	}

	public LocalDateTime getLastClearedTime()
	{
		return lastClearedTime;
	}

	public Grader setLastClearedTime(LocalDateTime lastClearedTime)
	{
		this.lastClearedTime = lastClearedTime;
		return this;
	}

	public LocalDateTime getLastStatsTime()
	{
		return lastStatsTime;
	}

	public Grader setLastStatsTime(LocalDateTime lastStatsTime)
	{
		this.lastStatsTime = lastStatsTime;
		return this;
	}

	public LocalDateTime getLastAckTime()
	{
		return lastAckTime;
	}

	public Grader setLastAckTime(LocalDateTime lastAckTime)
	{
		this.lastAckTime = lastAckTime;
		return this;
	}

	public LocalDateTime getIdleSinceTime()
	{
		return idleSinceTime;
	}

	public Grader setIdleSinceTime(LocalDateTime idleSinceTime)
	{
		this.idleSinceTime = idleSinceTime;
		return this;
	}

	public Double getStandardWeight1()
	{
		return standardWeight1;
	}

	public Grader setStandardWeight1(Double standardWeight1)
	{
		this.standardWeight1 = standardWeight1;
		return this;
	}

	public Double getStandardWeight2()
	{
		return standardWeight2;
	}

	public Grader setStandardWeight2(Double standardWeight2)
	{
		this.standardWeight2 = standardWeight2;
		return this;
	}

	public Double getStandardWeight3()
	{
		return standardWeight3;
	}

	public Grader setStandardWeight3(Double standardWeight3)
	{
		this.standardWeight3 = standardWeight3;
		return this;
	}

	public Double getStandardWeight4()
	{
		return standardWeight4;
	}

	public Grader setStandardWeight4(Double standardWeight4)
	{
		this.standardWeight4 = standardWeight4;
		return this;
	}

	public Double getStandardWeight5()
	{
		return standardWeight5;
	}

	public Grader setStandardWeight5(Double standardWeight5)
	{
		this.standardWeight5 = standardWeight5;
		return this;
	}

	public Double getStandardWeight6()
	{
		return standardWeight6;
	}

	public Grader setStandardWeight6(Double standardWeight6)
	{
		this.standardWeight6 = standardWeight6;
		return this;
	}

	public Double getStandardWeight7()
	{
		return standardWeight7;
	}

	public Grader setStandardWeight7(Double standardWeight7)
	{
		this.standardWeight7 = standardWeight7;
		return this;
	}

	public Integer getFilter()
	{
		return filter;
	}

	public Grader setFilter(Integer filter)
	{
		this.filter = filter;
		return this;
	}

	public Integer getStatsDisplayMode()
	{
		return statsDisplayMode;
	}

	public Grader setStatsDisplayMode(Integer statsDisplayMode)
	{
		this.statsDisplayMode = statsDisplayMode;
		return this;
	}

	public Integer getStyle()
	{
		return style;
	}

	public Grader setStyle(Integer style)
	{
		this.style = style;
		return this;
	}

	public Double getWasteTare()
	{
		return wasteTare;
	}

	public Grader setWasteTare(Double wasteTare)
	{
		this.wasteTare = wasteTare;
		return this;
	}

	public Integer getSignal()
	{
		return signal;
	}

	public Grader setSignal(Integer signal)
	{
		this.signal = signal;
		return this;
	}

	public String getSerial()
	{
		return serial;
	}

	public Grader setSerial(String serial)
	{
		this.serial = serial;
		return this;
	}

	public String getModule()
	{
		return module;
	}

	public Grader setModule(String module)
	{
		this.module = module;
		return this;
	}

	public String getFirmware()
	{
		return firmware;
	}

	public Grader setFirmware(String firmware)
	{
		this.firmware = firmware;
		return this;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public Grader setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		return this;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public Grader setSelected(boolean selected)
	{
		this.selected = selected;
		return this;
	}

	public long getMessagesReceived()
	{
		return messagesReceived;
	}

	public Grader setMessagesReceived(long messagesReceived)
	{
		this.messagesReceived = messagesReceived;
		return this;
	}

	public long getMessagesSuccess()
	{
		return messagesSuccess;
	}

	public Grader setMessagesSuccess(long messagesSuccess)
	{
		this.messagesSuccess = messagesSuccess;
		return this;
	}

	public long getMessagesFailed()
	{
		return messagesFailed;
	}

	public Grader setMessagesFailed(long messagesFailed)
	{
		this.messagesFailed = messagesFailed;
		return this;
	}

	public long getMessagesCorrupt()
	{
		return messagesCorrupt;
	}

	public Grader setMessagesCorrupt(long messagesCorrupt)
	{
		this.messagesCorrupt = messagesCorrupt;
		return this;
	}

	/**
	 * Graders that differ in every other field are still equal. The pattern match also accepts
	 * subclasses.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Grader grader)) return false;
		return getGraderNumber().equals(grader.getGraderNumber());
	}

	/**
	 * Hashes the grader number alone, to match equals.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hash(getGraderNumber());
	}

	public String getStationFullName()
	{
		return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
	}

	/**
	 * Returns the formatted station number without the "Station " prefix.
	 */
	public String getStationShortName()
	{
		return MessageFormats.stationNumberFormat.format(getStationNumber());
	}
}
