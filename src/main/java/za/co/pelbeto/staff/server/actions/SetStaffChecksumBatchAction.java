/*
 * Gives every enabled staff member a checksum of 100 on each grader of the packing shed. perform
 * routes the action's message to a group and resolves the enterprise, the GraderSystem system and
 * the identity token. processStaffChecksumBatch then fails with IllegalStateException if the farm
 * or shed is missing. It loads the enabled staff once and saves each member in turn through a
 * sequential Uni chain; an empty list ends the action without changes.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;

/**
 * Action to update the checksum of all enabled staff members.
 */
@StaffActionable(StaffAction.SetStaffChecksumBatch)
@Log4j2
public class SetStaffChecksumBatchAction extends DefaultStaffAction<SetStaffChecksumBatchAction> {

    public SetStaffChecksumBatchAction() {
    }

    public SetStaffChecksumBatchAction(UWEServerMessage serverMessage) {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException {
        log.info("\ud83d\udd04 Processing set staff checksum batch action");
        // These set routing on the action's own message; through performReactive it is the same
        // object as the parameter.
        getServerMessage().setSendToGroup(true);
        getServerMessage().setGroupName("LoadStaffToWeb");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processStaffChecksumBatch(session, serverMessage, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        // Ensures a non-null message exists on the action before perform reads it.
        var msg = ensureServerMessage(null);
        try {
            return perform(session, msg);
        } catch (JsonProcessingException e) {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processStaffChecksumBatch(Mutiny.Session session, UWEServerMessage serverMessage,
                                               ISystems<?, ?> system, UUID... identityToken) {
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    if (farm == null) {
                        log.error("\u274c Farm not found for ID: {}", serverMessage.getFarmId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find farm. ID: " + serverMessage.getFarmId()));
                    }
                    
                    var packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    if (packingShed == null) {
                        log.error("\u274c PackingShed not found for ID: {}", serverMessage.getPackshedId());
                        return Uni.createFrom().failure(new IllegalStateException("Cannot find packingShed. ID: " + serverMessage.getPackshedId()));
                    }

                    // Get all enabled staff members
                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                    // getStaffEnabled takes only the session, so the farm and shed IDs from the
                    // message do not filter this staff list.
                    return staffService.getStaffEnabled(session)
                            .chain(staffEnabled -> {
                                if (staffEnabled.isEmpty()) {
                                    log.warn("\u26a0\ufe0f No enabled staff found");
                                    return Uni.createFrom().voidItem();
                                }

                                Uni<Void> chain = Uni.createFrom().voidItem();
                                for (PackingStaff packingStaff : staffEnabled) {
                                    // Each member's step runs only after the previous save
                                    // completes; the staff objects are the ones loaded above,
                                    // changed in place.
                                    chain = chain.chain(() -> {
                                        // Set a checksum of 100 for all graders
                                        for (Grader allGrader : packingShed.getAllGraders()) {
                                            // Every grader gets 100, including disabled ones,
                                            // whereas the reset action touches only enabled
                                            // graders. Example: a shed with graders 1, 2 and 3
                                            // gives three entries of 100.
                                            packingStaff.addGraderChecksum(allGrader.getGraderNumber(), 100);
                                        }
                                        packingStaff.getMissingGraderInformation(packingShed);
                                        // The failure hook only logs; the error still propagates,
                                        // so a failed save fails the chain and the members after
                                        // it are skipped.
                                        return staffService.updateStaffMember(session, farm.getName(), farm,
                                                packingStaff.getUserName(), packingStaff, system, identityToken)
                                                .onItem().invoke(() -> log.debug("\u2705 Updated checksums for staff member: {}", packingStaff.getUserName()))
                                                .onFailure().invoke(err -> log.error("\u274c Failed to update checksums for staff member: {}", packingStaff.getUserName(), err))
                                                .replaceWithVoid();
                                    });
                                }
                                // Lazy: nothing executes until the caller subscribes.
                                return chain;
                            });
                });
    }
}
