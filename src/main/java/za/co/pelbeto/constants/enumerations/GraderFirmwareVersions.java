package za.co.pelbeto.constants.enumerations;

/**
 * The grader firmware versions the servers talk to
 */
public enum GraderFirmwareVersions
{
	V1_1_19
}
