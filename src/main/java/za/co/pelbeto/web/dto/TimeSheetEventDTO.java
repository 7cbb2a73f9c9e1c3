/*
 * Calendar event fields with chained setters that return this.
 */
package za.co.pelbeto.web.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A calendar (FullCalendar) event of a time sheet
 */
@Getter
@Setter
@Accessors(chain = true)
public class TimeSheetEventDTO
{
	private String id;
	private String title;
	private LocalDateTime start;
	private LocalDateTime end;
	/**
	 * A list, so one event can reference several resources.
	 */
	private List<String> resourceId;
	private String backgroundColor;
	private String borderColor;
	private String textColor;
	private List<String> classNames;
}
