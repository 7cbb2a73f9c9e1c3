package za.co.pelbeto.constants.actions;

/**
 * The actions the packing session server performs
 */
public enum SessionAction
{
	SetStationStaffLoggedInAction,
	AddMeasurementUnitToSessionAction
}
