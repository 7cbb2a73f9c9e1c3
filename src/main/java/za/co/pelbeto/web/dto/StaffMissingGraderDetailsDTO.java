package za.co.pelbeto.web.dto;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader that is missing a staff member's details
 */
@Getter
@Setter
public class StaffMissingGraderDetailsDTO
{
	private int stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
