/*
 * Grader state for the web client as plain Lombok getters and setters; the times are kept as
 * strings.
 */
package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader as the web client sees it
 */
@Getter
@Setter
public class GraderDTO
{
	private String id;
	private Integer graderNumber;
	private Integer stationNumber;
	private String lastClearedTime;
	private String lastStatsTime;
	private String lastAckTime;
	private String idleSinceTime;
	/**
	 * Seven standard weight slots, each nullable.
	 */
	private Double standardWeight1;
	private Double standardWeight2;
	private Double standardWeight3;
	private Double standardWeight4;
	private Double standardWeight5;
	private Double standardWeight6;
	private Double standardWeight7;
	private Integer filter;
	private Integer statsDisplayMode;
	private Integer style;
	private Double wasteTare;
	private Integer signal;
	private String serial;
	private String module;
	private String firmware;
	private boolean enabled;
	private boolean selected;
	private String status;
	/**
	 * The message counters and the rates below are stored values; nothing here derives one from
	 * the other.
	 */
	private int messagesReceived;
	private int messagesSuccess;
	private int messagesFailed;
	private int messagesCorrupt;
	private double successRate;
	private double failureRate;
	private double successToFailRatio;
	private String stationFullName;
}
