package za.co.pelbeto.web.dto;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * The calendar options that depend on the packing session
 */
@Getter
@Setter
public class FullCalendarDynamicOptionsDTO
{
	private FullCalendarDynamicOptionsVisibleRangeDTO validRange;
	private LocalDateTime scrollTime;
}
