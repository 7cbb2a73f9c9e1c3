package za.co.pelbeto.client;

public class

Statics
{
	/**
	 * The grader craft system name
	 */
	public static final String GraderCraftSystemName = "GraderSystem";
}
