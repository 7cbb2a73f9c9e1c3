package za.co.pelbeto.messaging.client.graders;

import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The grader log-in/log-out ("LIO") message: the names and tag hex of the five staff slots of a grader and the
 * state of each slot.
 * <p>
 * Slot states: 0 empty, 1 logging in, 2 logging out, 3 present (unchanged), 4 logged out elsewhere.
 */
@Getter
@Setter
public class LogInOutGraderMessage extends MessageSpec<LogInOutGraderMessage>
{
	private static final long serialVersionUID = 1L;
	private static final int SLOTS = 5;

	private Integer graderNumber;
	private Integer[] stateMask = {0, 0, 0, 0, 0};
	private Integer slotPosition;
	private Integer uidPosition;
	private int sendOrder;
	private String[] names = new String[SLOTS];
	private String[] hexes = new String[SLOTS];
	private String event;
	private String eventHex;
	private Integer eventPosition;

	public LogInOutGraderMessage()
	{
	}

	public LogInOutGraderMessage(long delay, double retry, long timeout, double retry2, int comPort, Integer serverNumber)
	{
		super(delay, retry, timeout, comPort, serverNumber);
	}

	/**
	 * Sets slot 1; with mask the person is marked present (3) where the slot has no state yet
	 */
	public LogInOutGraderMessage setPerson1(String name, String hex, boolean mask)
	{
		return setPerson(0, name, hex, mask);
	}

	public LogInOutGraderMessage setPerson2(String name, String hex, boolean mask)
	{
		return setPerson(1, name, hex, mask);
	}

	public LogInOutGraderMessage setPerson3(String name, String hex, boolean mask)
	{
		return setPerson(2, name, hex, mask);
	}

	public LogInOutGraderMessage setPerson4(String name, String hex, boolean mask)
	{
		return setPerson(3, name, hex, mask);
	}

	public LogInOutGraderMessage setPerson5(String name, String hex, boolean mask)
	{
		return setPerson(4, name, hex, mask);
	}

	/**
	 * Sets slot 1 as the person logging in (active, state 1) or logging out (state 2)
	 */
	public LogInOutGraderMessage setPerson1(boolean active, String name, String hex)
	{
		return setPerson(0, active, name, hex);
	}

	public LogInOutGraderMessage setPerson2(boolean active, String name, String hex)
	{
		return setPerson(1, active, name, hex);
	}

	public LogInOutGraderMessage setPerson3(boolean active, String name, String hex)
	{
		return setPerson(2, active, name, hex);
	}

	public LogInOutGraderMessage setPerson4(boolean active, String name, String hex)
	{
		return setPerson(3, active, name, hex);
	}

	public LogInOutGraderMessage setPerson5(boolean active, String name, String hex)
	{
		return setPerson(4, active, name, hex);
	}

	private LogInOutGraderMessage setPerson(int slot, String name, String hex, boolean mask)
	{
		ensureSlots();
		names[slot] = name;
		hexes[slot] = hex;
		if (mask && name != null && !name.isEmpty() && state(slot) == 0)
		{
			stateMask[slot] = 3;
		}
		return this;
	}

	private LogInOutGraderMessage setPerson(int slot, boolean active, String name, String hex)
	{
		ensureSlots();
		names[slot] = name;
		hexes[slot] = hex;
		stateMask[slot] = active ? 1 : 2;
		return this;
	}

	/**
	 * Marks this message with an event (e.g. "ERROR-TAG") for a tag at a slot (-1 for none)
	 */
	public LogInOutGraderMessage addEvent(String event, String hex, int position)
	{
		this.event = event;
		this.eventHex = hex;
		this.eventPosition = position;
		return this;
	}

	public String getNameAt(int slot)
	{
		ensureSlots();
		return names[slot];
	}

	public String getHexAt(int slot)
	{
		ensureSlots();
		return hexes[slot];
	}

	/**
	 * Folds another fragment for the same grader into this one. A slot is taken from the other fragment where
	 * this one has no state, or only "present" against a change (1, 2, 4); on the source station a later change
	 * also replaces an earlier one. Names of empty slots are filled in, and missing grader, port and positions
	 * are taken over.
	 */
	public LogInOutGraderMessage merge(LogInOutGraderMessage other, boolean sourceStation)
	{
		if (other == null || other == this)
		{
			return this;
		}
		ensureSlots();
		other.ensureSlots();
		if (graderNumber == null)
		{
			graderNumber = other.graderNumber;
		}
		if (getComPort() == null)
		{
			setComPort(other.getComPort());
		}
		if (slotPosition == null)
		{
			slotPosition = other.slotPosition;
		}
		if (uidPosition == null)
		{
			uidPosition = other.uidPosition;
		}
		for (int i = 0; i < SLOTS; i++)
		{
			int mine = state(i);
			int theirs = other.state(i);
			boolean take = theirs != 0 && (mine == 0 || (mine == 3 && theirs != 3) || (sourceStation && theirs != 3));
			if (take)
			{
				stateMask[i] = theirs;
			}
			if (take || (names[i] == null && hexes[i] == null))
			{
				if (other.names[i] != null || other.hexes[i] != null)
				{
					names[i] = other.names[i];
					hexes[i] = other.hexes[i];
				}
			}
		}
		return this;
	}

	/**
	 * LIO|grader=..|port=..|slot=..|uid=..|order=..|mask=s1,..,s5|names=n1,..,n5|hex=h1,..,h5[|event=name,hex,slot]
	 */
	@Override
	public String generateMessage()
	{
		ensureSlots();
		String frame = "LIO" +
		               "|grader=" + Objects.toString(graderNumber, "") +
		               "|port=" + Objects.toString(getComPort(), "") +
		               "|slot=" + Objects.toString(slotPosition, "") +
		               "|uid=" + Objects.toString(uidPosition, "") +
		               "|order=" + sendOrder +
		               "|mask=" + join(stateMask) +
		               "|names=" + join(names) +
		               "|hex=" + join(hexes) +
		               (event == null ? "" : "|event=" + event + "," + Objects.toString(eventHex, "") + "," + eventPosition);
		setPayload(frame);
		return frame;
	}

	private int state(int slot)
	{
		return stateMask[slot] == null ? 0 : stateMask[slot];
	}

	/**
	 * Makes sure the mask, names and hex have five slots (keeping the mask array when it is long enough)
	 */
	private void ensureSlots()
	{
		if (stateMask == null || stateMask.length < SLOTS)
		{
			Integer[] mask = {0, 0, 0, 0, 0};
			if (stateMask != null)
			{
				System.arraycopy(stateMask, 0, mask, 0, stateMask.length);
			}
			stateMask = mask;
		}
		if (names == null || names.length < SLOTS)
		{
			names = names == null ? new String[SLOTS] : Arrays.copyOf(names, SLOTS);
		}
		if (hexes == null || hexes.length < SLOTS)
		{
			hexes = hexes == null ? new String[SLOTS] : Arrays.copyOf(hexes, SLOTS);
		}
	}

	private static String join(Object[] values)
	{
		return Arrays.stream(values)
		             .map(v -> Objects.toString(v, ""))
		             .collect(Collectors.joining(","));
	}
}
