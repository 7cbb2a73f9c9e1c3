/*
 * Marks a type with the StaffAction it handles; runtime retention lets reflective scanning read
 * that value.
 */
package za.co.pelbeto.staff.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import za.co.pelbeto.constants.enumerations.StaffAction;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface StaffActionable
{
	public StaffAction value();
}
