/*
 * A Guice private module that sends both the raw IStaffService key and the IStaffService<?> key
 * through IStaffService<StaffService> to the StaffService class. Only the raw and wildcard keys
 * are exposed to other modules.
 */
package za.co.pelbeto.staff.server.implementations;

import com.google.inject.Key;
import com.google.inject.PrivateModule;
import com.google.inject.TypeLiteral;
import com.guicedee.guicedinjection.interfaces.IGuiceModule;

import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffService;

public class StaffBinder extends PrivateModule implements IGuiceModule<StaffBinder> {

    @Override
    protected void configure() {
        var genericKey = Key.get(new TypeLiteral<IStaffService<?>>() {
        });
        var realKey = Key.get(new TypeLiteral<IStaffService<StaffService>>() {
        });
        bind(genericKey).to(realKey);
        bind(realKey).to(StaffService.class);
        // Raw lookups such as IGuiceContext.get(IStaffService.class) follow the chain raw, then
        // wildcard, then concrete key, then StaffService.
        bind(IStaffService.class).to(genericKey);
        expose(genericKey);
        expose(IStaffService.class);
    }
}
