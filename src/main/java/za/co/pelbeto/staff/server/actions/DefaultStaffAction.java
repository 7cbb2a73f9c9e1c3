package za.co.pelbeto.staff.server.actions;

import com.google.inject.Inject;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * Base for staff actions. J is the concrete subclass, so inherited fluent calls keep that type.
 * Services stay null until configure runs.
 */
@Log4j2
public abstract class DefaultStaffAction<J extends DefaultStaffAction<J>> extends StaffIdentifiableAction<J> implements IUWESystem
{
    protected IFarmService<?> farmService;
    protected IPackingSessionService<?> sessionService;
    protected IStaffTimesheetService<?> timesheetService;
    protected IStaffService<?> staffService;
    protected IPackingSessionService<?> packingSessionService;
    protected IEnterpriseService<?> enterpriseService;
    private Integer staffMemberNumber;

    public DefaultStaffAction()
    {
    }

    public DefaultStaffAction(UWEServerMessage serverMessage)
    {
        super(serverMessage);
    }

    /**
     * Runs after Guice injection. An instance built with new and never injected has null services,
     * and any perform call on it fails when it reaches one.
     */
    @Inject
    void configure()
    {
        this.farmService = IGuiceContext.get(IFarmService.class);
        this.sessionService = IGuiceContext.get(IPackingSessionService.class);
        this.timesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        this.staffService = IGuiceContext.get(IStaffService.class);
        // Resolved from the same binding as sessionService.
        this.packingSessionService = IGuiceContext.get(IPackingSessionService.class);
        this.enterpriseService = IGuiceContext.get(IEnterpriseService.class);
    }

    public Integer getStaffMemberNumber()
    {
        return staffMemberNumber;
    }

    /**
     * Returns DefaultStaffAction<J> rather than J, so chained calls after this one lose the
     * subclass type.
     */
    public DefaultStaffAction<J> setStaffMemberNumber(Integer staffMemberNumber)
    {
        this.staffMemberNumber = staffMemberNumber;
        return this;
    }

    /**
     * Reactive helper to establish the action's current server message.
     * Ensures subclasses have a valid message before proceeding with reactive flows.
     *
     * @param fallback optional fallback message to use if none was set on the action
     * @return the non-null server message for this action
     */
    protected UWEServerMessage ensureServerMessage(UWEServerMessage fallback)
    {
        var current = getServerMessage();
        // Only a missing message is replaced. An existing message is returned as is, even when a
        // fallback is passed.
        if (current == null)
        {
            // With no fallback, a new empty message is stored on the action, so later
            // getServerMessage calls return this same object.
            var effective = (fallback != null) ? fallback : new UWEServerMessage();
            setServerMessage(effective);
            log.debug("\ud83d\udee1\ufe0f Ensured server message is set on action {}", this.getClass().getSimpleName());
            return effective;
        }
        return current;
    }

    /**
     * Fully reactive entry point for performing staff actions within a Mutiny session.
     * Subclasses should override this.
     *
     * @param session the active Mutiny session
     * @return Uni<Void> indicating completion
     */
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // Fails the Uni instead of throwing, so the error reaches callers through the reactive
        // pipeline.
        return Uni.createFrom().failure(new UnsupportedOperationException("performReactive(session) must be overridden with a fully reactive implementation"));
    }
}
