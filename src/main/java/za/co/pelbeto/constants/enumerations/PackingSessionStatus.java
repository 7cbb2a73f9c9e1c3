package za.co.pelbeto.constants.enumerations;

/**
 * The life cycle of a packing session
 */
public enum PackingSessionStatus
{
	/**
	 * Declaration order is the life-cycle order, and Enum.compareTo follows declaration order.
	 */
	PackingSessionPlanned,
	PackingSessionStarted,
	PackingSessionFinalized
}
