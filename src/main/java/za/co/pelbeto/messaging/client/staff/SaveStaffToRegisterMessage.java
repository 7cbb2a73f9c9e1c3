/*
 * Builds the SSR frame that registers a staff member on a grader and keeps it as the message
 * payload; delay, retry, timeout, port and server number go to MessageSpec through the
 * constructor.
 */
package za.co.pelbeto.messaging.client.staff;

import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers a staff member (number, name and the last 6 hex digits of the tag) on a grader
 */
@Getter
@Setter
public class SaveStaffToRegisterMessage extends MessageSpec<SaveStaffToRegisterMessage>
{
	private static final long serialVersionUID = 1L;

	private Integer graderNumber;
	private String staffName;
	private Integer staffNumber;
	private String last6HexDigits;

	public SaveStaffToRegisterMessage(long delay, double retry, long timeout, double retry2, int comPort, Integer serverNumber)
	{
		super(delay, retry, timeout, comPort, serverNumber);
	}

	/**
	 * SSR|grader=..|staff=..|name=..|hex=.. (the last 6 hex digits)
	 */
	@Override
	public String generateMessage()
	{
		// Null fields become empty values, and StringUtils.right keeps the last six characters:
		// ABCDEF12 gives CDEF12, and shorter hex is kept whole.
		String frame = "SSR" +
		               "|grader=" + Objects.toString(graderNumber, "") +
		               "|staff=" + Objects.toString(staffNumber, "") +
		               "|name=" + Objects.toString(staffName, "") +
		               "|hex=" + Objects.toString(StringUtils.right(last6HexDigits, 6), "");
		setPayload(frame);
		return frame;
	}
}
