package za.co.pelbeto.staff.server.listeners;

import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffDTO;

/**
 * Listener for creating or updating staff members.
 * Handles the business logic for staff management including RFID tag processing.
 */
@Log4j2
public class CreateStaffListener extends DefaultStaffListener {

  /**
   * Handles the CreateStaff event by delegating to the consume method.
   *
   * @param event The message containing staff data
   * @return A Uni that completes when the operation is done
   */
  @VertxEventDefinition("CreateStaff")
  public Uni<Void> handleCreateStaff(Message<UWEServerMessage> event) {
    // The whole create-or-update runs in one transaction. The sender gets "success" only after it
    // completes, and any failure is returned as a 500 carrying the error message.
    log.info("\ud83d\udd14 Create staff event received");
    
    // Get session factory and create session
    Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    // If consume fails anywhere in the chain, the transaction is not committed, so a half-created
    // staff member is never kept.
    return sessionFactory.withTransaction(session -> {
      UWEServerMessage uweServerMessage = event.body();
      log.debug("\ud83c\udfdb\ufe0f Processing create staff with session: {}", session.hashCode());
      return consume(session, uweServerMessage);
    }).onItem().invoke(() -> event.reply("success"))
      .onFailure().invoke(err -> {
        log.error("\u274c Failed to process create staff event", err);
        event.fail(500, "CreateStaff - " + err.getMessage());
      });
  }


  /**
   * Consumes staff data and creates or updates a staff member.
   *
   * @param session The Mutiny session
   * @param uweServerMessage The message containing staff data
   * @return A Uni that completes when the operation is done
   */
  @Override
  public Uni<Void> consume(Mutiny.Session session, UWEServerMessage uweServerMessage) {
    log.debug("\ud83d\udc64 Processing staff creation for farm ID: {}", uweServerMessage.getFarmId());
    
    // A missing farm fails the chain with IllegalStateException, which the event handler turns
    // into a 500 reply.
    return getFarmWithEnterpriseChain(session, uweServerMessage)
      .chain(farm -> {
        if (farm == null) {
          log.error("\u274c Farm not found for ID: {}", uweServerMessage.getFarmId());
          return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
        }
        
        // Parse staff data and retrieve existing staff
        Map<String, Object> staffMap = uweServerMessage.getData();
        // The message data map must convert to StaffDTO. Its staffId alone decides whether this is
        // a create or an update.
        StaffDTO staffDTO = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(staffMap, StaffDTO.class);
        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        
        // Check if staff already exists
        return staffService
          .getStaff(session, staffDTO.getStaffId())
          .chain(staff -> {
            // A null lookup result means no staff member has this staffId yet. Otherwise the found
            // entity is updated in place, so repeating the same CreateStaff event updates rather
            // than duplicates.
            if (staff == null) {
              log.info("\ud83d\udc64 Creating new staff member with ID: {}", staffDTO.getStaffId());
              return createNewStaff(session, farm, staffDTO, staffService, uweServerMessage);
            } else {
              log.info("\ud83d\udc64 Updating existing staff member with ID: {}", staffDTO.getStaffId());
              return updateExistingStaff(session, farm, staffDTO, staff, staffService, uweServerMessage);
            }
          });
      })
      .onItem().invoke(() -> log.trace("\u2705 Successfully processed staff creation/update"))
      .onFailure().invoke(err -> log.error("\u274c Error processing staff creation/update", err))
      .replaceWithVoid();
  }
  
  /**
   * Creates a new staff member.
   */
  private Uni<Void> createNewStaff(Mutiny.Session session, Farm<?> farm, StaffDTO staffDTO, 
                                  IStaffService<?> staffService, UWEServerMessage uweServerMessage) {
    // Set default values
    staffDTO.setEnabled(true);
    
    // Convert DTO to entity
    PackingStaff staff = TypeMappings.INSTANCE.toStaff(staffDTO);
    // A fresh random id is assigned only on the create path. Existing staff keep their id through
    // updateStaff.
    staff.setId(UUID.randomUUID());
    
    // Fill in missing grader information from the farm's packing shed
    staff.getMissingGraderInformation(farm.getSystemPackingShed());
    
    // Get system and identity token
    return enterpriseService
      .getEnterprise(session, BootConfigServer.applicationName)
      .chain(enterprise -> 
        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
          .chain(system -> 
            IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
              .chain(identityToken -> 
                staffService.createStaffMember(session, farm.getName(), farm, staff.getUserName(),
                    staff, system, identityToken)
                  .chain(createdStaff -> {
                    // Process RFID tag if present
                    if (!Strings.isNullOrEmpty(createdStaff.getRfTagString())) {
                      // The tag step runs after createStaffMember, on the created entity. A null
                      // or empty tag string skips it.
                      log.debug("\ud83d\udd11 Processing RFID tag for staff: {}", createdStaff.getFullName());
                      return handleRfidTag(session, farm, createdStaff, staffService, system, identityToken);
                    }
                    return Uni.createFrom().item(createdStaff);
                  })
                  .chain(createdStaff -> {
                    // Create cache message
                    UWEServerMessage uweCacheMessage = new UWEServerMessage();
                    // Routing fields come from the incoming message under SET_IF_ABSENT. The
                    // setters below then fix the farm, packshed, packing session and group
                    // explicitly.
                    UweServerMessagePropagation.populate(uweServerMessage, uweCacheMessage, PropagationPolicy.SET_IF_ABSENT);
                    uweCacheMessage.setSendToGroup(true);
                    uweCacheMessage.setFarmId(farm.getId());
                    uweCacheMessage.setPackshedId(uweServerMessage.getPackshedId());
                    uweCacheMessage.setPackingSessionId(uweServerMessage.getPackingSessionId());
                    uweCacheMessage.setGroupName("LoadStaffToWeb");
                    
                    return Uni.createFrom().voidItem();
                  })
              )
          )
      );
  }
  
  /**
   * Updates an existing staff member.
   */
  private Uni<Void> updateExistingStaff(Mutiny.Session session, Farm<?> farm, StaffDTO staffDTO,
                                       PackingStaff staff, IStaffService<?> staffService,
                                       UWEServerMessage uweServerMessage) {
    // Set enabled status
    staffDTO.setEnabled(true);
    
    // Update staff entity with DTO values
    PackingStaff updatedStaff = TypeMappings.INSTANCE.updateStaff(staff, staffDTO);
    
    // Get system and identity token
    return enterpriseService
      .getEnterprise(session, BootConfigServer.applicationName)
      .chain(enterprise -> 
        IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
          .chain(system -> 
            IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
              .chain(identityToken -> {
                // Process RFID tag if present
                Uni<PackingStaff> staffUni = Strings.isNullOrEmpty(updatedStaff.getRfTagString()) ?
                    Uni.createFrom().item(updatedStaff) :
                    handleRfidTag(session, farm, updatedStaff, staffService, system, identityToken);
                    
                // The tag is handled before persisting, so updateStaffMember stores the processed
                // entity. The cache is refreshed from the persisted result, only after the update
                // succeeds.
                return staffUni
                  .chain(processedStaff -> 
                    staffService.updateStaffMember(session, farm.getName(), farm, 
                        processedStaff.getUserName(), processedStaff, system, identityToken)
                      .chain(persisted -> 
                        // Update cache
                        staffService.updateCache(session, farm.getName(), farm, 
                            persisted.getUserName(), persisted, system, identityToken)
                      )
                  )
                  .replaceWithVoid();
              })
          )
      );
  }
  
  /**
   * Handles RFID tag processing for a staff member.
   */
  private Uni<PackingStaff> handleRfidTag(Mutiny.Session session, Farm<?> farm, PackingStaff staff,
                                        IStaffService<?> staffService, ISystems<?, ?> system,
                                        UUID... identityToken) {
    // Get list of enabled staff
    return staffService.getStaffEnabled(session)
      .chain(enabledStaff -> {
        // The staff member is passed on unchanged
        return Uni.createFrom().item(staff);
      });
  }
}
