package za.co.pelbeto.web.dto.session;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * How the staff of a packing session earn their bonus
 */
@Getter
@Setter
public class PackingSessionBonusStructureDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sessionName;
	/**
	 * Pay by each pack instruction's own bonus instead of the cents per EKW below
	 */
	private boolean payPerInstructionUnit;
	/**
	 * Pay a fixed token value per unit
	 */
	private boolean payPerToken;
	private boolean staffEarnIndividually;
	private boolean stationTotalTargetMustBeReached;
	private boolean targetDoesNotAccumulatePerStaff;
	private boolean wasteAsEKW;
	/**
	 * The kg of one EKW
	 */
	private double targetReachEKW;
	/**
	 * The number of EKW units of the target
	 */
	private double numberOfUnitsOfTargetReachEKW;
	private double payTheStaffMemberCentsPerEKWThereafter;
	private double tokenValue;
	/**
	 * Shift length in hours
	 */
	private double shiftDuration;
}
