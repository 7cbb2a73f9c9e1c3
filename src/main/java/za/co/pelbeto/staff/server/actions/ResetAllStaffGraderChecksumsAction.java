/*
 * For each selected staff member, sets to zero the checksum of every enabled grader in the chosen
 * packing shed. perform resolves the enterprise, the GraderSystem system and the identity token;
 * processResetAllStaffChecksums then loads the farm, reads the staffList entry of the message data
 * into StaffDTOs and updates the matching staff one after another. Entries that cannot be
 * converted, lack both identifiers or match no staff member are logged and skipped, so one bad
 * entry does not stop the rest. Unlike the delete and set actions, it leaves the message's group
 * routing untouched.
 */
package za.co.pelbeto.staff.server.actions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.web.dto.StaffDTO;

@Log4j2
@StaffActionable(StaffAction.ResetAllStaffChecksums)
public class ResetAllStaffGraderChecksumsAction extends DefaultStaffAction<ResetAllStaffGraderChecksumsAction>
{
    @Inject
    @Named("StaffUpdate")
    private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdateQueue;

    public ResetAllStaffGraderChecksumsAction()
    {
    }

    public ResetAllStaffGraderChecksumsAction(UWEServerMessage serverMessage)
    {
        super(serverMessage);
    }

    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage serverMessage) throws JsonProcessingException
    {
        log.trace("\ud83d\udd04 Processing reset all staff grader checksums action");

        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                .chain(enterprise -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                        .chain(system -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                .chain(identityToken -> processResetAllStaffChecksums(session, serverMessage, system, identityToken))));
    }

    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // Guarantees perform gets a non-null message, creating an empty one when the action has
        // none; the checked exception becomes a failed Uni.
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

    private Uni<Void> processResetAllStaffChecksums(Mutiny.Session session, UWEServerMessage serverMessage,
                                                    ISystems<?, ?> system, UUID... identityToken)
    {
        // Only a missing farm fails the Uni here; the packing shed found below is used later
        // inside each staff step.
        return farmService.getFarm(session, serverMessage.getFarmId(), system, identityToken)
                .chain(farm -> {
                    if (farm == null)
                    {
                        log.error("\u274c Farm not found for ID: {}", serverMessage.getFarmId());
                        return Uni.createFrom().failure(
                                new IllegalStateException("Cannot find farm. ID: " + serverMessage.getFarmId()));
                    }
                    var packingShed = farm.getPackingShed(serverMessage.getPackshedId());
                    // This local staff service shadows the inherited field; both are obtained from
                    // IGuiceContext for the same interface.
                    IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);

                    // Determine target staff (selected only). If none selected -> do nothing.
                    List<StaffDTO> targetStaff = new ArrayList<>();
                    try
                    {
                        // staffList must be a non-empty List; any other type, or a missing key,
                        // leaves targetStaff empty. Each element is converted on its own with the
                        // shared Jackson ObjectMapper, so a map-shaped entry becomes a StaffDTO by
                        // matching property names.
                        Object staffListObj = serverMessage.getData().get("staffList");
                        if (staffListObj instanceof java.util.List<?> l && !l.isEmpty())
                        {
                            for (Object o : l)
                            {
                                try
                                {
                                    StaffDTO dto = IJsonRepresentation.getObjectMapper().convertValue(o, StaffDTO.class);
                                    if (dto != null) targetStaff.add(dto);
                                }
                                catch (Throwable t)
                                {
                                    // Catching Throwable per element drops only the bad entry and
                                    // keeps converting the rest.
                                    log.warn("\u26a0\ufe0f Unable to convert staff entry to StaffDTO: {}", o, t);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        log.warn("\u26a0\ufe0f Unable to parse provided staffList", e);
                    }

                    // Example: a staffList of three entries where one fails conversion gives two
                    // targets; an empty list or a non-list gives none, and the action completes
                    // with a void item and no updates.
                    if (targetStaff.isEmpty())
                    {
                        log.warn("\u26a0\ufe0f No staff selected for checksum reset");
                        return Uni.createFrom().voidItem(); // no-op
                    }

                    log.trace("\ud83d\udd04 Processing {} selected staff members for checksum reset (set all grader checksums to 0)", targetStaff.size());

                    // Sequential chain, one staff member after another
                    Uni<Void> chain = Uni.createFrom().voidItem();
                    // Each step is added with chain(() -> ...), so the supplier for one staff
                    // member runs only after the previous update completes. A failed update fails
                    // the whole chain, and later members are not processed.
                    for (StaffDTO dto : targetStaff)
                    {
                        chain = chain.chain(() ->
                        {
                            // The DTO id is tried first as a UUID; a null or unparsable id leaves
                            // staffUuid null and falls back to lookup by staffId.
                            UUID staffUuid = null;
                            try
                            {
                                if (dto.getId() != null) staffUuid = UUID.fromString(dto.getId());
                            }
                            catch (Throwable ignored)
                            {
                            }

                            Uni<PackingStaff> fetch;
                            if (staffUuid != null)
                            {
                                fetch = staffService.getStaff(session, staffUuid);
                            }
                            else if (dto.getStaffId() != null)
                            {
                                fetch = staffService.getStaff(session, dto.getStaffId());
                            }
                            else
                            {
                                log.warn("\u26a0\ufe0f StaffDTO missing identifiers: {}", dto);
                                return Uni.createFrom().voidItem();
                            }

                            return fetch.chain(packingStaff ->
                            {
                                if (packingStaff == null)
                                {
                                    log.warn("\u26a0\ufe0f Staff not found for DTO: {}", dto);
                                    return Uni.createFrom().voidItem();
                                }

                                // Reset the checksums of all enabled graders to 0
                                for (Grader grader : packingShed.getAllGraders())
                                {
                                    // Disabled graders keep their current checksum. Example:
                                    // graders 1 and 2 enabled and 3 disabled means only 1 and 2
                                    // are set to 0.
                                    if (grader.isEnabled())
                                        packingStaff.addGraderChecksum(grader.getGraderNumber(), 0);
                                }

                                // Runs against the shed before the save, as every action in this
                                // package does.
                                packingStaff.getMissingGraderInformation(packingShed);

                                // The save uses the same session and is reduced to Void so it fits
                                // the chain's type.
                                return staffService.updateStaffMember(
                                        session,
                                        farm.getName(),
                                        farm,
                                        packingStaff.getUserName(),
                                        packingStaff,
                                        system,
                                        identityToken
                                ).replaceWithVoid();
                            });
                        });
                    }

                    // Returned without subscribing; none of the steps run until the caller
                    // subscribes.
                    return chain;
                });
    }
}
