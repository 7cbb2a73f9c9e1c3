package za.co.pelbeto.config;

/**
 * The start-up settings of the PelbeTo servers
 */
public class BootConfigServer
{
	/**
	 * The enterprise (application) name in ActivityMaster
	 */
	public static String applicationName = "PelbeTo";
}
