package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Listener for creating unallocated staff in the Hibernate Reactive environment.
 * Creates a special staff member used for planning without actual staff allocation.
 */
@Log4j2
public class CreateUnallocatedStaffListener extends DefaultStaffListener {
    
    /**
     * This receives the incoming message after it has been enriched with the created placeholder
     * staff.
     */
    @Inject
    @Named("PlanFirstSession")
    private VertxEventPublisher<UWEServerMessage> planFirstSessionPublisher;
    
    /**
     * Handles the CreateUnallocatedStaff event by delegating to the consume method.
     *
     * @param event The message containing farm data for creating unallocated staff
     * @return A Uni that completes when the operation is done
     */
    @VertxEventDefinition("CreateUnallocatedStaff")
    public Uni<Void> handleCreateUnallocatedStaff(Message<UWEServerMessage> event) {
        // The create and the forward both run inside one transaction. The sender gets "success" or
        // a 500 carrying the error message.
        log.info("\ud83d\udd14 Create unallocated staff event received");
        
        // Get session factory and create session
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage message = event.body();
            log.debug("\ud83c\udfdb\ufe0f Processing create unallocated staff with session: {}", session.hashCode());
            return consume(session, message);
        }).onItem().invoke(() -> event.reply("success"))
          .onFailure().invoke(err -> {
              log.error("\u274c Failed to process create unallocated staff event", err);
              event.fail(500, "CreateUnallocatedStaff - " + err.getMessage());
          });
    }

    /**
     * Consumes farm data and creates a special unallocated staff member.
     *
     * @param session The Mutiny session
     * @param message The message containing farm data
     * @return A Uni that completes when the operation is done
     */
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
        // Unlike the other listeners, the farm is loaded through farmService using the system and
        // identity token resolved first.
        log.debug("\ud83d\udc64 Processing create unallocated staff for farm ID: {}", message.getFarmId());
        
        // Get system context and tokens
        return enterpriseService
                .getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService
                        .getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService
                                .getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> farmService
                                        .getFarm(session, message.getFarmId(), system, identityToken)
                                        .chain(farm -> {
                                            // A missing farm fails the chain before any staff
                                            // member is created.
                                            if (farm == null) {
                                                log.error("\u274c Farm not found for ID: {}", message.getFarmId());
                                                return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
                                            }
                                            
                                            // Create unallocated staff member
                                            PackingStaff staff = new PackingStaff()
                                                    .setLastName("Unallocated")
                                                    .setFirstName("")
                                                    .setIdNumber("-10111")
                                                    .setStaffId(-10111)
                                                    .setUserName("unallocated@placeholder.example");
                                            
                                            // Get staff service and create staff member
                                            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                            // The placeholder always has the same fixed values.
                                            // Its staffId and idNumber use the same number, and
                                            // its first name is an empty string.
                                            return staffService
                                                    .createStaffMember(session, farm.getName(), farm, staff.getUserName(),
                                                            staff, system, identityToken)
                                                    .chain(createdStaff -> {
                                                        // Serialising can throw a checked exception, so a
                                                        // failure is turned into a failed chain instead of
                                                        // escaping the lambda. The staff is stored as a JSON
                                                        // string, while staffNumber is stored as the raw id.
                                                        try {
                                                            // Update message with staff information
                                                            message.getData().put("staff",
                                                                    IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                            .writeValueAsString(createdStaff));
                                                            message.getData().put("staffNumber", createdStaff.getStaffId());
                                                            
                                                            log.info("\u2705 Successfully created unallocated staff with ID: {}", 
                                                                    createdStaff.getStaffId());
                                                            
                                                            // Forward to the plan first session flow
                                                            planFirstSessionPublisher.publish(message);
                                                            
                                                            // Return void item since the chain expects a Uni<Void>
                                                            return Uni.createFrom().voidItem();
                                                        } catch (Exception e) {
                                                            log.error("\u274c Error updating message data", e);
                                                            return Uni.createFrom().failure(e);
                                                        }
                                                    });
                                        })
                                )
                        )
                )
                .onFailure().invoke(err -> log.error("\u274c Error creating unallocated staff", err));
    }
}
