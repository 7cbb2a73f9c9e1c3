package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.DefaultListener;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Base for the staff listeners. consume is the hook each subclass overrides, and all subclasses
 * share the timesheet service set in configure.
 */
@Log4j2
public class DefaultStaffListener extends DefaultListener<DefaultStaffListener> implements IUWESystem
{
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage data)
    {
        // No-op by default: it completes with no item and does nothing with the session.
        return Uni.createFrom().voidItem();
    }

    /**
     * Guice calls this after construction, so staffTimesheetService is still null inside
     * constructors.
     */
    @Inject
    void configure()
    {
        staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
    }

    protected IStaffTimesheetService<?> staffTimesheetService;
    
    /**
     * Resolves the farm of the message through the enterprise and the grader system,
     * defaulting the message's farm to the system farm when none is set
     * @param session the database session
     * @param message the server message
     * @return Uni containing the farm
     */
    protected Uni<Farm<?>> getFarmWithEnterpriseChain(Mutiny.Session session, UWEServerMessage message) {
        // This writes into the caller's message, so later reads of getFarmId in the same flow see
        // the system farm.
        if(message.getFarmId() == null)
        {
            message.setFarmId(getSystemFarmId());
        }
        
        // The system and its token are both looked up under the "GraderSystem" name for this
        // application's enterprise, and each step starts only after the previous one completes.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> 
                                IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> 
                                                farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                        )
                        )
                );
    }
}
