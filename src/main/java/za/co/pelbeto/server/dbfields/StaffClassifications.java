/*
 * Constants naming the staff server's classifications and resource item types, for staff members
 * and their timesheets, kept in alphabetical order.
 */
package za.co.pelbeto.server.dbfields;

/**
 * The ActivityMaster classifications and resource item types of the staff server
 */
public enum StaffClassifications
{
	/**
	 * Inserting a constant anywhere but the end shifts the ordinal of each one after it.
	 */
	ContactNumber,
	EmergencyContactNumber,
	FarmStaffResourceItem,
	Gender,
	RFID,
	RFTagString,
	SessionStaffTimesheetsResourceItem,
	StaffID,
	StaffMemberClassifications,
	StaffMemberCurrentStationNumber,
	StaffMemberEnabled,
	StaffMemberGraderChecksums,
	StaffMemberPreviousStationNumber,
	StaffMemberStartingStationNumber,
	StaffTimeSheetsClassifications,
	StaffTimesheetBarcodeResults,
	StaffTimesheetDate,
	StaffTimesheetDescription,
	StaffTimesheetEndDate,
	StaffTimesheetName,
	StaffTimesheetPackingSessionId,
	StaffTimesheetScaleResults,
	StaffTimesheetStaffMemberNumber,
	StaffTimesheetStartDate,
	StaffTimesheetStationNumber,
	StaffTimesheetStationSnapshot,
	StaffTimesheetWasteResults,
	Title
}
