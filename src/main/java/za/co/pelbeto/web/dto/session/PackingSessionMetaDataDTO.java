/*
 * Orders session entries by planning date, then by session id, with nulls first at each step.
 */
package za.co.pelbeto.web.dto.session;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.Comparator;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A packing session listed on its pack shed; the system entry is the current session
 */
@Getter
@Setter
public class PackingSessionMetaDataDTO implements Comparable<PackingSessionMetaDataDTO>, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Example: an entry with no planning date sorts before any dated one, and two entries with the
	 * same date fall back to UUID comparison.
	 */
	private static final Comparator<PackingSessionMetaDataDTO> ORDER = Comparator
			.comparing(PackingSessionMetaDataDTO::getPlanningDate, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparing(PackingSessionMetaDataDTO::getPackingSessionId, Comparator.nullsFirst(Comparator.naturalOrder()));

	private UUID packingSessionId;
	private OffsetDateTime planningDate;
	/**
	 * The flag that getCurrentSessionMetaData looks for, taking the first entry that has it set.
	 */
	private boolean system;

	@Override
	public int compareTo(PackingSessionMetaDataDTO o)
	{
		return ORDER.compare(this, o);
	}
}
