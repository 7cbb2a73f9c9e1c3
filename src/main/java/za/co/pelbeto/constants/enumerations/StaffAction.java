/*
 * Names, in alphabetical order, the staff actions a StaffIdentifiableAction can carry; inserting a
 * constant shifts the ordinal of every constant after it.
 */
package za.co.pelbeto.constants.enumerations;

/**
 * The staff actions that the staff server performs
 */
public enum StaffAction
{
	AddBulkMeasurementUnitToStaffStationAction,
	AddMeasurementUnitToStaffStationAction,
	AddTimesheet,
	CheckStaffChecksum,
	ClockIn,
	ClockOut,
	ClockOutEveryone,
	DeleteStaff,
	RemoveTimesheet,
	RequestClockIn,
	RequestClockOut,
	ResetAllStaffChecksums,
	SetStaffChecksum,
	SetStaffChecksumBatch,
	UIDReceived,
	UpdateTimeSheetBonusStructureAction,
	UpdateTimesheet
}
