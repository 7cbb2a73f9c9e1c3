/*
 * Tells the GuicedEE classpath scan to include the za.co.pelbeto.staff.server package by returning
 * it as the only entry of a new set on each call.
 */
package za.co.pelbeto.staff.server.implementations;

import com.guicedee.guicedinjection.interfaces.IGuiceScanModuleInclusions;

import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.Set;

public class StaffActionsPackagesScanInclude
        implements IGuiceScanModuleInclusions<StaffActionsPackagesScanInclude>
{
    @Override
    public @NotNull Set<String> includeModules()
    {
        Set<String> out = new java.util.HashSet<>();
        out.add("za.co.pelbeto.staff.server");
        return out;
    }
}
