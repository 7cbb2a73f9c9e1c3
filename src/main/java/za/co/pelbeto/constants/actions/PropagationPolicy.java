package za.co.pelbeto.constants.actions;

/**
 * How values are carried from one server message to another
 */
public enum PropagationPolicy
{
	/**
	 * Copy a value only where the target has none
	 */
	SET_IF_ABSENT
}
