/*
 * A Guice private module that sends the raw IStaffTimesheetService key and the
 * IStaffTimesheetService<?> key through IStaffTimesheetService<StaffTimesheetService> to the
 * StaffTimesheetService class.
 */
package za.co.pelbeto.staff.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.StaffTimesheetService;

public class StaffTimesheetsBinder extends PrivateModule
        implements IGuiceModule<StaffTimesheetsBinder>
{

    @Override
    protected void configure()
    {
        var genericKey = Key.get(new TypeLiteral<IStaffTimesheetService<?>>()
        {
        });
        var realKey = Key.get(new TypeLiteral<IStaffTimesheetService<StaffTimesheetService>>()
        {
        });
        bind(genericKey).to(realKey);

        // The concrete key is not exposed, so it stays private to this module. Outside code
        // reaches StaffTimesheetService only through the two exposed keys.
        bind(realKey).to(StaffTimesheetService.class);
        bind(IStaffTimesheetService.class).to(genericKey);
        expose(genericKey);
        expose(IStaffTimesheetService.class);
    }
}
