/*
 * perform routes the action's own message to a group, resolves the enterprise, the GraderSystem
 * system and the identity token, and hands off to processSetStaffChecksum. That method builds a
 * list of staff numbers and a list of grader numbers from the message data. It then runs one
 * load-modify-save step for each staff-and-grader pair, strictly in sequence.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.web.dto.StaffDTO;

/**
 * Action to set a staff member's grader checksum value.
 * <p>
 * The action sets the checksum value to 100 for the selected grader, or for all graders
 * of the packing shed when no grader is given.
 */
@StaffActionable(StaffAction.SetStaffChecksum)
@Log4j2
public class SetStaffChecksumAction extends DefaultStaffAction<SetStaffChecksumAction>
{

    public SetStaffChecksumAction()
    {
    }

    public SetStaffChecksumAction(UWEServerMessage serverMessage)
    {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException
    {
        log.trace("\ud83d\udd27 Processing set staff checksum action");
        // These calls change the message held by the action rather than the serverMessage
        // parameter; when reached through performReactive, both are the same object.
        getServerMessage().setSendToGroup(true);
        getServerMessage().setGroupName("LoadStaffToWeb");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processSetStaffChecksum(session, serverMessage, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        var serverMessage = ensureServerMessage(null);
        try
        {
            return perform(session, serverMessage);
        }
        catch (JsonProcessingException e)
        {
            return Uni.createFrom().failure(e);
        }
    }

    private Uni<Void> processSetStaffChecksum(Mutiny.Session session, UWEServerMessage serverMessage,
                                              ISystems<?, ?> system, UUID... identityToken)
    {
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    var packingShed = farm.getPackingShed(serverMessage.getPackshedId());

                    // Extract staff IDs from message data
                    List<Integer> staffIds = new ArrayList<>();

                    // Check for "data" field which contains a list of staff
                    if (serverMessage.getData().containsKey("data"))
                    {
                        // A data entry takes precedence over staffNumber; its value is cast to a
                        // list of StaffDTO and each staffId is collected. With neither key
                        // present, staffIds stays empty and the pipeline completes with no
                        // updates.
                        @SuppressWarnings("unchecked")
                        List<StaffDTO> allStaff = (List<StaffDTO>) serverMessage.getData().get("data");
                        allStaff.forEach(staff -> staffIds.add(staff.getStaffId()));
                    }
                    else if (serverMessage.getData().containsKey("staffNumber"))
                    {
                        // Single staff member ID provided
                        Integer staffId = Integer.valueOf(serverMessage.getData().get("staffNumber").toString());
                        // Parsing goes through toString, so an Integer or a string of digits is
                        // accepted.
                        staffIds.add(staffId);
                    }

                    // Extract grader numbers
                    List<Integer> graderNumbers = new ArrayList<>();

                    // Check if specific grader is provided
                    if (this.getServerMessage().getData().containsKey("graderNumber"))
                    {
                        // graderNumber is read from the action's own message and cast directly, so
                        // it must already be an Integer; without it, every grader of the shed is
                        // targeted, enabled or not.
                        graderNumbers.add((Integer) this.getServerMessage().getData().get("graderNumber"));
                    }
                    else
                    {
                        // If no grader is specified, set checksum for all graders
                        packingShed.getAllGraders().forEach(grader -> graderNumbers.add(grader.getGraderNumber()));
                    }

                    // Process each staff member and grader combination
                    Uni<Void> pipeline = Uni.createFrom().voidItem();
                    // Staff and graders multiply: 2 staff and 3 graders give 6 steps, each
                    // reloading the staff member, setting one grader to 100 and saving. Each step
                    // is a supplier chained after the previous one, so they run in order.
                    for (Integer staffId : staffIds)
                    {
                        for (Integer graderNumber : graderNumbers)
                        {
                            pipeline = pipeline.chain(() -> staffService.getStaff(session, staffId)
                                    .chain(packingStaff -> {
                                        // Set checksum to 100 for the selected grader
                                        packingStaff.addGraderChecksum(graderNumber, 100);

                                        packingStaff.getMissingGraderInformation(packingShed);

                                        return staffService.updateStaffMember(session, farm.getName(), farm,
                                                        packingStaff.getUserName(), packingStaff, system, identityToken)
                                                .replaceWithVoid();
                                    }));
                        }
                    }
                    // Lazy: the steps run only when the caller subscribes.
                    return pipeline;
                });
    }
}
