/*
 * Handles a delete-staff request by disabling the staff member instead of removing the record.
 * perform routes the reply to a group, then resolves the enterprise by application name, the
 * GraderSystem system and its identity token, in that order, and passes them to
 * processDeleteStaff. That method checks the farm, then the packing shed, then the staff member.
 * It fails the Uni with an IllegalStateException at the first one missing; otherwise it saves the
 * disabled staff member through the staff service.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;

@StaffActionable(StaffAction.DeleteStaff)
@Log4j2
public class DeleteStaffAction extends DefaultStaffAction<DeleteStaffAction>
{

    public DeleteStaffAction()
    {
    }

    public DeleteStaffAction(UWEServerMessage serverMessage)
    {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException
    {
        log.info("\ud83d\udd27 Processing delete staff action");
        // This mutates the incoming message before any lookup runs, so group delivery to
        // LoadStaffToWeb is set even if a later step fails.
        serverMessage.setSendToGroup(true);
        serverMessage.setGroupName("LoadStaffToWeb");

        // Each lookup needs the result of the previous one: the system and the token are resolved
        // against the enterprise, and all three feed processDeleteStaff.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processDeleteStaff(session, serverMessage, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // With no message on the action, a fresh empty UWEServerMessage is installed, so perform
        // always receives a non-null message; the catch turns the checked JsonProcessingException
        // into a failed Uni instead of a throw.
        var msg = ensureServerMessage(null);
        try
        {
            return perform(session, msg);
        }
        catch (JsonProcessingException e)
        {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processDeleteStaff(Mutiny.Session session, UWEServerMessage serverMessage,
                                        ISystems<?, ?> system, UUID... identityToken)
    {
        // staffId must be in the message data as a UUID string; a missing key or malformed value
        // throws inside the enclosing chain lambda, where Mutiny turns it into a failed Uni.
        var staffId = UUID.fromString(serverMessage.getData().get("staffId").toString());

        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    if (farm == null)
                    {
                        log.error("\u274c Farm not found for ID: {}", serverMessage.getFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + serverMessage.getFarmId()));
                    }

                    var packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    if (packingShed == null)
                    {
                        log.error("\u274c PackingShed not found for ID: {}", serverMessage.getPackshedId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find packingShed. ID: " + serverMessage.getPackshedId()));
                    }

                    return staffService.getStaff(session, staffId)
                            .chain(packingStaff -> {
                                if (packingStaff == null)
                                {
                                    log.error("\u274c Staff not found for ID: {}", staffId);
                                    return Uni.createFrom().failure(
                                            new IllegalStateException("Cannot find staff. ID: " + staffId));
                                }

                                // Deletion is a soft disable: the enabled flag is cleared and the
                                // record is saved, not removed, after the shed-based grader
                                // information call below.
                                packingStaff.setEnabled(false);
                                packingStaff.getMissingGraderInformation(packingShed);

                                // The success log fires only after the update emits its item, and
                                // the result is then reduced to Void.
                                return staffService.updateStaffMember(session, farm.getName(), farm,
                                                packingStaff.getUserName(), packingStaff, system, identityToken)
                                        .onItem()
                                        .invoke(() -> log.info("\u2705 Disabled staff member: {} ({})",
                                                packingStaff.getFullName(), packingStaff.getUserName()))
                                        .replaceWithVoid();
                            });
                });
    }
}
