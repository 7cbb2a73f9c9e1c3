package za.co.pelbeto.messaging.client.staff;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * A grader's acknowledge of the tags read at its five staff positions: the tag hex and the ISO local
 * date-time of each read
 */
@Getter
@Setter
public class UIDSecondMessageAcknowledge implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * 1-based
	 */
	private int graderNumber;
	private String rfHex1;
	private String rfHex2;
	private String rfHex3;
	private String rfHex4;
	private String rfHex5;
	private String timeString1;
	private String timeString2;
	private String timeString3;
	private String timeString4;
	private String timeString5;
}
