package za.co.pelbeto.constants.actions;

/**
 * The web socket groups that web clients join for updates
 */
public enum UWEWebSocketGroups
{
	SessionTimeSheetsListWebUpdates
}
