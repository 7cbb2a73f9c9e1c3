/*
 * A staff member as sent to the web client: a plain bean with Lombok accessors.
 */
package za.co.pelbeto.web.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member as the web client sees it
 */
@Getter
@Setter
public class StaffDTO
{
	/**
	 * The string id is separate from the numeric staffId.
	 */
	private String id;
	private Integer staffId;
	private String lastName;
	private String userName;
	private String title;
	private String firstName;
	private String gender;
	private Integer rfid;
	private Integer startingStationNumber;
	private Integer currentStationNumber;
	private Integer previousStationNumber;
	private String rfTagString;
	private String idNumber;
	private String contactNumber;
	private String emergencyContactNumber;
	private Boolean enabled;
	/**
	 * ISO local date-time
	 */
	private String lastModifiedDate;
	/**
	 * A count stored beside the detail list below; nothing here keeps the two in step.
	 */
	private Integer missingGraders;
	private String fullName;
	private List<StaffMissingGraderDetailsDTO> missingGraderInformation;
}
