/*
 * Handles the staff checksum action by passing every enabled staff member through the staff
 * service's update for the message's farm. perform marks the action's own message for group
 * delivery to "LoadStaffToWeb", then resolves the enterprise, the GraderSystem system and its
 * token. processStaffChecksum checks that the packing shed exists, loads the enabled staff, and
 * chains one updateStaffMember call per member so that the calls run one after another.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;

@StaffActionable(StaffAction.CheckStaffChecksum)
@Log4j2
public class CheckStaffChecksumAction extends DefaultStaffAction<CheckStaffChecksumAction> {

    public CheckStaffChecksumAction() {
        // Default constructor
    }

    public CheckStaffChecksumAction(UWEServerMessage serverMessage) {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException {
        log.info("🔍 Processing staff checksum action");

        // The group settings go on the action's message before any lookup, so they are in place
        // even if the chain fails later.
        getServerMessage().setSendToGroup(true);
        getServerMessage().setGroupName("LoadStaffToWeb");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processStaffChecksum(session, serverMessage, system, identityToken))
                        ))
                .replaceWithVoid();
    }

    /**
     * A missing packing shed fails the chain before any staff are loaded or updated.
     */
    private Uni<Void> processStaffChecksum(Mutiny.Session session, UWEServerMessage serverMessage,
                                           ISystems<?, ?> system, UUID... identityToken) {
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    // Get the packing shed
                    PackingShed<?> packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    if (packingShed == null) {
                        log.error("❌ PackingShed not found for ID: {}", serverMessage.getPackshedId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find packingShed. ID: " + serverMessage.getPackshedId())
                        );
                    }

                    Integer graderNumber = (Integer) getServerMessage().getData().get("graderNumber");

                    // Get enabled staff members
                    return staffService.getStaffEnabled(session)
                            .chain(staffEnabled -> {
                                // With no enabled staff, the Uni completes without doing any work.
                                if (staffEnabled.isEmpty()) {
                                    log.warn("⚠️ No enabled staff found");
                                    return Uni.createFrom().voidItem();
                                }

                                // Process each staff member
                                Uni<Void> chain = Uni.createFrom().voidItem();

                                // Each update is chained after the previous one finishes, so
                                // updates run in list order. A failure is logged, still
                                // propagates, and skips every update after it.
                                for (PackingStaff packingStaff : staffEnabled) {
                                    chain = chain.chain(() -> staffService.updateStaffMember(session, farm.getName(),
                                                        farm, packingStaff.getUserName(), packingStaff, system, identityToken)
                                                .onItem().invoke(() -> log.debug("✅ Updated staff member checksum: {}",
                                                        packingStaff.getUserName()))
                                                .onFailure().invoke(err -> log.error("❌ Failed to update staff member: {}",
                                                        packingStaff.getUserName(), err))
                                                .replaceWithVoid());
                                }

                                // Returning the built chain lets subscription start the first
                                // update; nothing runs while the loop is only assembling it.
                                return chain;
                            });
                });
    }

    /**
     * Uses the message from ensureServerMessage(null) and turns a JsonProcessingException from
     * perform into a failed Uni.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session) {
        UWEServerMessage serverMessage = ensureServerMessage(null);
        try {
            return perform(session, serverMessage);
        } catch (JsonProcessingException e) {
            return Uni.createFrom().failure(e);
        }
    }
}
