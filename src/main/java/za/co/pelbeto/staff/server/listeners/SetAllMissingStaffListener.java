/*
 * Sends each staff member's register details to every grader that lacks them, by building serial
 * messages and enqueueing them per COM port. The handler opens a transaction and calls consume,
 * which loads enabled staff, narrows them to an optional selection, sorts them by staff ID and
 * walks each member's missing graders. Each grader is mapped through the packing shed to its
 * server, whose COM port keys both the message groups and a per-port sender config. Senders are
 * registered per port and all groups are enqueued in one named batch. consume returns once the
 * batch is enqueued and does not wait for any transmission.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.activitymaster.cerialmaster.client.Config;
import com.guicedee.activitymaster.cerialmaster.client.MessageSpec;
import com.guicedee.activitymaster.cerialmaster.client.MultiTimedComPortSender;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.Server;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;
import za.co.pelbeto.messaging.client.staff.SaveStaffToRegisterMessage;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.web.dto.StaffDTO;

/**
 * Listener for setting all missing staff on graders.
 */
@Log4j2
public class SetAllMissingStaffListener extends DefaultStaffListener
{

    /**
     * Replies "success" once consume's Uni completes and the transaction commits; a failure fails
     * the message with code 500 and the cause text.
     */
    @VertxEventDefinition("SetAllMissingStaff")
    public Uni<Void> handleSetAllMissingStaff(io.vertx.core.eventbus.Message<UWEServerMessage> message)
    {
        log.trace("🔔 Set all missing staff event received");
        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
                                                  UWEServerMessage serverMessage = message.body();
                                                  log.trace("🏛️ Processing set all missing staff with session: {}", session.hashCode());
                                                  return consume(session, serverMessage);
                                              }).onItem().invoke(() -> message.reply("success"))
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process set all missing staff event", err);
                                 message.fail(500, "SetAllMissingStaff - " + err.getMessage());
                             });
    }

    @Override
    public Uni<Void> consume(Session session, UWEServerMessage message)
    {
        log.trace("👥 Processing set all missing staff for farm ID: {}", message.getFarmId());
        return getFarmWithEnterpriseChain(session, message).chain(farm -> {
            PackingShed<?> packingShed = farm.getPackingShed(message.getPackshedId());

            // A TreeMap keeps the groups ordered by ascending COM port number; each list holds the
            // messages for one port.
            Map<Integer, List<MessageSpec>> comMessageSpecs = new TreeMap<>();
            // Holds one config per port, taken from the first server that yields that port.
            Map<Integer, Config> perPortConfigs = new HashMap<>();

            log.trace("📋 Preparing message groups for Set All Missing Staff");
            IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
            return staffService.getStaffEnabled(session).chain(enabledStaff -> {
                // Respect selection when provided. When absent, default to all enabled staff.
                List<StaffDTO> selectedList = (List<StaffDTO>) message.getData().get("selectedStaff");
                List<PackingStaff> staffList;
                if (selectedList != null)
                {
                    try
                    {
                        Set<Integer> selectedIds = selectedList.stream()
                                                               .filter(dto -> dto.getStaffId() != null)
                                                               .map(StaffDTO::getStaffId)
                                                               .collect(Collectors.toSet());
                        // Selected IDs that are not among the enabled staff are dropped, and an
                        // empty selection yields no messages; for example, selection IDs 4 and 9
                        // with only 4 enabled leaves just staff 4.
                        staffList = enabledStaff.stream()
                                                .filter(ps -> ps.getStaffId() != null && selectedIds.contains(ps.getStaffId()))
                                                .collect(Collectors.toList());
                        log.trace("Filtered enabled staff to {} selected entries", staffList.size());
                    }
                    catch (Throwable t)
                    {
                        // If anything goes wrong decoding, fall back to all enabled staff
                        log.warn("Failed to decode selectedStaff from message; defaulting to all enabled staff", t);
                        // Reached when the stream cannot read the selection as StaffDTO entries;
                        // sending then covers all enabled staff rather than none.
                        staffList = new ArrayList<>(enabledStaff);
                    }
                }
                else
                {
                    staffList = new ArrayList<>(enabledStaff);
                }
                // Ensure processing and message construction occur in ascending staff ID order
                staffList.sort(java.util.Comparator.comparing(PackingStaff::getStaffId));
                log.trace("👥 Processing {} staff members for missing grader details", staffList.size());

                int messageCount = 0;
                for (PackingStaff staff : staffList)
                {
                    // An empty set of missing graders adds nothing for that staff member.
                    Set<Grader> missingGraders = staff.getMissingGraderInformation(packingShed);
                    for (Grader grader : missingGraders)
                    {
                        // Two lookups lead to the COM port: the shed's location map turns the
                        // grader number into a server number, and that server's connection holds
                        // the port.
                        Integer serverNumber =
                            packingShed.getGradersServerLocation().get(grader.getGraderNumber());
                        Server server = packingShed.getServer(serverNumber);
                        int comPort = server.getConnection()
                                            .getComPort();
                        UWEGraderConnectionProperties<?> properties = server.getProperties();
                        // putIfAbsent keeps the first server's retry, delay and timeout for a
                        // port; a later server on the same port with other values does not change
                        // it.
                        perPortConfigs.putIfAbsent(comPort,
                            new Config(properties.getGeneralMessageRetry(),
                                properties.getGeneralMessageDelay(),
                                properties.getGeneralMessageTimeout()));

                        SaveStaffToRegisterMessage cs =
                            new SaveStaffToRegisterMessage(properties.getGeneralMessageDelay(),
                                properties.getGeneralMessageRetry(),
                                properties.getGeneralMessageTimeout(),
                                properties.getGeneralMessageRetry(),
                                comPort,
                                server.getServerNumber());
                        cs.setGraderNumber(grader.getGraderNumber());
                        cs.setStaffName(staff.getShortName());
                        cs.setStaffNumber(staff.getStaffId());
                        cs.setLast6HexDigits(staff.getRFIDHex());
                        // Builds the message payload from the fields set above, so those setters
                        // must run before this call.
                        cs.generateMessage();

                        // Example: staff 3 and 7 both missing grader 2 on a server at COM 5 give
                        // COM 5 the list [message for 3, message for 7].
                        comMessageSpecs.computeIfAbsent(comPort, k -> new ArrayList<>())
                                        .add(cs);
                        messageCount++;

                        log.trace("➕ Added save staff message for staff: {} to grader: {} on server: {}",
                            staff.getFullName(),
                            grader.getGraderNumber(),
                            server.getServerNumber());
                    }
                }
                log.trace("📊 Created {} messages for missing staff grader details", messageCount);

                try
                {
                    // Fallback config passed with the batch, in the same retry, delay, timeout
                    // order as the per-port configs built above.
                    Config baseConfig = new Config(2, 3000L, 5000L);
                    perPortConfigs.forEach((port, cfg) -> {
                        try
                        {
                            // Each port gets its sender created with its own config before
                            // enqueueing; a failure on one port is logged and the remaining ports
                            // still register.
                            MultiTimedComPortSender.getInstance()
                                                   .getOrCreateSender(port, cfg);
                        }
                        catch (Throwable t)
                        {
                            log.warn("Failed to register sender for COM {} with per-port config", port, t);
                        }
                    });

                    MultiTimedComPortSender.getInstance()
                                           .enqueueGroupsWithName("Set All Missing Staff", comMessageSpecs, baseConfig);
                    log.trace("✅ Enqueued groups for {} COM ports", comMessageSpecs.size());
                }
                catch (Throwable t)
                {
                    // Enqueue errors are only logged; consume still completes with void, so the
                    // handler replies "success".
                    log.error("❌ Failed to enqueue set all missing staff", t);
                }


                return Uni.createFrom()
                          .voidItem();
            });
        });
    }
}
