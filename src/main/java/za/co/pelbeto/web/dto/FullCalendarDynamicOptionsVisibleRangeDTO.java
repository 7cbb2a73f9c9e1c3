/*
 * Start and end dates of a calendar range; the setters return this, so a range can be built in one
 * chain.
 */
package za.co.pelbeto.web.dto;

import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A date range of the calendar
 */
@Getter
@Setter
@Accessors(chain = true)
public class FullCalendarDynamicOptionsVisibleRangeDTO
{
	private LocalDate start;
	private LocalDate end;
}
