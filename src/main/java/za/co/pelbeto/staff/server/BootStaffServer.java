/*
 * Starts the staff server by turning off the HTTP and HTTPS properties and then building the Guice
 * injector.
 */
package za.co.pelbeto.staff.server;

import com.guicedee.guicedinjection.GuiceContext;

public class BootStaffServer
{
	public static void main(String[] args)
	{
		System.setProperty("HTTP_ENABLED","false");
		System.setProperty("HTTPS_ENABLED","false");

		GuiceContext.instance().inject();
	}
}
