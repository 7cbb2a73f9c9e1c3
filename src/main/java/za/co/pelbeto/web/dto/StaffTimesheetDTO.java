package za.co.pelbeto.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A staff member's time sheet as a calendar event
 */
@Getter
@Setter
@Accessors(chain = true)
public class StaffTimesheetDTO extends TimeSheetEventDTO
{
	private String name;
	private Integer stationNumber;
	private Integer staffMemberNumber;
	private UUID packingSessionId;
}
