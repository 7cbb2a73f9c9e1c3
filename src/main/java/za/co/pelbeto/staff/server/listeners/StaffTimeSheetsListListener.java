/*
 * Answers a StaffTimeSheetsListDataFetch event bus request by loading the timesheets of one
 * packing session, turning them into styled DTOs and publishing them to the web client. The
 * handler opens a transaction and hands the message to consume. consume resolves the farm, then
 * the packing session, then that session's timesheets. The scale or barcode mode read from the
 * message data sets a render flag on each timesheet and picks which styling method colours each
 * DTO. The incoming message object is reused as the outgoing one, and the caller gets its event
 * bus reply only after the whole chain has finished.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;
import com.jwebmp.webawesome.components.ColourIntensity;
import com.jwebmp.webawesome.components.Variant;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffTimesheetService;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.StaffTimesheetDTO;

@Log4j2
public class StaffTimeSheetsListListener extends DefaultStaffListener
{
    /**
     * Guice injects this publisher under the name "DataToWebClient", and consume pushes the
     * finished DTO list through it, so it must be bound before any event arrives.
     */
    @Inject
    @Named("DataToWebClient")
    private VertxEventPublisher<UWEServerMessage> dataToWebClientPublisher;

    /**
     * The reply is sent from onItem after withTransaction completes, so the caller hears "success"
     * only once consume's chain has finished and the transaction has ended.
     */
    @VertxEventDefinition("StaffTimeSheetsListDataFetch")
    public Uni<Void> handleStaffTimeSheetsListDataFetch(Message<UWEServerMessage> message)
    {
        log.trace("🔔 Staff timesheets list data fetch event received");
        // The session factory is looked up from the Guice context on every event instead of being
        // injected as a field.
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction((session) -> {
            UWEServerMessage serverMessage = message.body();
            log.trace("🏛️ Processing staff timesheets list with session: {}", session.hashCode());
            return consume(session, serverMessage);
        })
                .onItem().invoke(() -> {
                    message.reply("success");
                })
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process staff timesheets list data fetch event", err);
                    // Any failure in the transaction or in consume ends up here, and the caller
                    // gets code 500 with the event name in front of the error text, so it can tell
                    // which listener failed.
                    message.fail(500, "StaffTimeSheetsListDataFetch - " + err.getMessage());
                });
    }

    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("📋 Processing staff timesheets list for farm ID: {}", message.getFarmId());
        // The mode is an exact, case-sensitive match: only "Scale" turns barcode off, so
        // "Barcode", "scale" or any other text all give barcode = true.
        String scaleOrBarcode =  message.getData().get("scaleOrBarcode").toString();
        boolean barcode = !"Scale".equals(scaleOrBarcode);

        IStaffTimesheetService<?> staffTimesheetService = IGuiceContext.get(IStaffTimesheetService.class);
        return getFarmWithEnterpriseChain(session, message)
                .chain(farm -> {
                    farm.getPackingShed(message.getPackshedId());
                    // The packing session is loaded by the id in the message, and its timesheets
                    // are then fetched by the loaded session's own id.
                    return packingSessionService.getSession(session, message.getPackingSessionId())
                            .chain(packingSession -> staffTimesheetService.getSessionTimeSheetsMap(session, packingSession.getId())
                                    .map(sessionTimeSheets -> {
                                        log.trace("📊 Processing {} timesheets", sessionTimeSheets.size());

                                        // Process timesheets and update properties once
                                        List<PackingStaffTimesheet> workables = sessionTimeSheets.stream()
                                                .filter(Objects::nonNull)
                                                .map(timesheet -> processTimesheet(timesheet, barcode, scaleOrBarcode))
                                                .collect(Collectors.toList());

                                        // Convert to DTOs
                                        List<StaffTimesheetDTO> outcome = TypeMappings.INSTANCE.toStaffTimeSheetEventDTOs(workables);

                                        // Apply styling based on the scaleOrBarcode mode and staff assignment
                                        for (StaffTimesheetDTO staffTimesheetDTO : outcome) {
                                            // Find the corresponding PackingStaffTimesheet to get weighing data
                                            Map<String, String> classesApplied = new HashMap<>();
                                            // This stays null when no timesheet id matches the DTO
                                            // id, and the DTO then keeps whatever colours the
                                            // mapping gave it.
                                            PackingStaffTimesheet originalTimesheet = null;

                                            // Find the matching timesheet by ID
                                            for (PackingStaffTimesheet t : workables) {
                                                // The entity id is compared in string form with the
                                                // DTO id, and the whole list is scanned for each
                                                // DTO, so 50 timesheets can take up to 2,500
                                                // comparisons.
                                                if (t.getId().toString().equals(staffTimesheetDTO.getId())) {
                                                    originalTimesheet = t;
                                                    break;
                                                }
                                            }

                                            if (originalTimesheet != null) {
                                                // Check if this is Unknown Staff
                                                boolean isUnallocatedStaff = staffTimesheetDTO.getStaffMemberNumber().equals(-10111);

                                                // This tests the raw mode string rather than the
                                                // barcode flag, but both come from the same "Scale"
                                                // match, so they always agree.
                                                if ("Scale".equals(scaleOrBarcode)) {
                                                    // Apply scale-specific styling
                                                    applyScaleStyling(staffTimesheetDTO, originalTimesheet, isUnallocatedStaff);
                                                } else {
                                                    // Apply barcode-specific styling
                                                    applyBarcodeStyling(staffTimesheetDTO, originalTimesheet, isUnallocatedStaff);
                                                }
                                            }
                                        }

                                        log.trace("✅ Converted {} timesheets to DTOs", outcome.size());
                                        // The request's data map is replaced rather than cleared,
                                        // so input keys such as "scaleOrBarcode" are not echoed
                                        // back, and only socketId, listener-name and data are
                                        // sent.
                                        message.setSuccess(true);
                                        message.setData(new HashMap<>());
                                        // On a fresh map, putIfAbsent acts like put, so these keys
                                        // are always written.
                                        message.getData().putIfAbsent("socketId", message.getSocketId());
                                        message.getData().putIfAbsent("listener-name", "sessionTimesheets");
                                        message.getData().put("data", outcome);
                                        log.trace("📤 Publishing {} timesheets to web client", outcome.size());
                                        // Publishing happens inside the transaction's chain,
                                        // before the event bus reply goes back to the caller.
                                        dataToWebClientPublisher.publish(message);
                                        // The null becomes the item of the mapped Uni, and
                                        // replaceWithVoid below turns the result into Uni<Void>.
                                        return null;
                                    }));
                })
                .onItem().invoke(() -> log.trace("✅ Successfully processed staff timesheets list"))
                .onFailure().invoke(err -> log.error("❌ Error processing staff timesheets list", err))
                .replaceWithVoid();
    }

    /**
     * Process a timesheet entry by clearing applied classes and setting required properties
     * 
     * @param timesheet The timesheet to process
     * @param barcode Whether this is using barcode scanning
     * @param scaleOrBarcode The scan method ("Scale" or "Barcode")
     * @return The processed timesheet
     */
    private PackingStaffTimesheet processTimesheet(PackingStaffTimesheet timesheet, boolean barcode, String scaleOrBarcode) {
        // The same instance is changed and returned, so workables holds the entities loaded in the
        // session and not copies of them.
        timesheet.clearAppliedClasses();
        timesheet.setRenderValues(true);
        timesheet.setRenderForBarcode(barcode);
        return timesheet;
    }

    /**
     * Apply scale-specific styling to a timesheet DTO
     * 
     * @param timesheet The DTO to style
     * @param originalTimesheet The original timesheet with weighing data
     * @param isUnallocatedStaff Whether this is Unknown Staff
     */
    private void applyScaleStyling(StaffTimesheetDTO timesheet, PackingStaffTimesheet originalTimesheet, boolean isUnallocatedStaff) {
        // Every colour token uses Quiet intensity, and each string is built from the toString
        // values of the Variant and ColourIntensity enums.
        ColourIntensity intensity = ColourIntensity.Quiet;

        // CSS variable strings for each colour variant
        String neutralFill = "var(--wa-color-" + Variant.Neutral + "-fill-" + intensity + ")";
        String neutralOn = "var(--wa-color-" + Variant.Neutral + "-on-" + intensity + ")";
        String warningFill = "var(--wa-color-" + Variant.Warning + "-fill-" + intensity + ")";
        String warningOn = "var(--wa-color-" + Variant.Warning + "-on-" + intensity + ")";
        String dangerFill = "var(--wa-color-" + Variant.Danger + "-fill-" + intensity + ")";
        String dangerOn = "var(--wa-color-" + Variant.Danger + "-on-" + intensity + ")";
        String successFill = "var(--wa-color-" + Variant.Success + "-fill-" + intensity + ")";
        String successOn = "var(--wa-color-" + Variant.Success + "-on-" + intensity + ")";

        // Priority order: a positive bonus gives success colours. Unallocated staff with zero
        // weighed get a neutral fill with danger text, and with a nonzero count a danger fill.
        // Allocated staff with zero get a warning fill, otherwise a neutral fill with warning
        // text. For example, allocated, 12 weighed, bonus 0 gives neutral fill with warning border
        // and text.
        double weighedCount = originalTimesheet.getTotalWeighedCount();
        // The bonus is held as a double, so any positive value, even 0.5, counts as a bonus and
        // wins over every other case.
        double bonus = originalTimesheet.getWeighedBonusCents();

        // Apply styling based on bonus status first (highest priority)
        if (bonus > 0) {
            timesheet.setBackgroundColor(successFill)
                    .setBorderColor(successOn)
                    .setTextColor(successOn);
            return;
        }

        // Apply styling based on staff assignment and scan status
        if (isUnallocatedStaff) {
            // This is an exact test against 0.0, so a count such as 0.01 takes the "has weighings"
            // branch.
            if (weighedCount == 0) {
                timesheet.setBackgroundColor(neutralFill)
                        .setBorderColor(dangerOn)
                        .setTextColor(dangerOn);
            } else {
                timesheet.setBackgroundColor(dangerFill)
                        .setBorderColor(dangerOn)
                        .setTextColor(dangerOn);
            }
        } else {
            if (weighedCount == 0) {
                timesheet.setBackgroundColor(warningFill)
                        .setBorderColor(warningOn)
                        .setTextColor(warningOn);
            } else {
                timesheet.setBackgroundColor(neutralFill)
                        .setBorderColor(warningOn)
                        .setTextColor(warningOn);
            }
        }
    }

    /**
     * Apply barcode-specific styling to a timesheet DTO
     * 
     * @param timesheet The DTO to style
     * @param originalTimesheet The original timesheet with scanning data
     * @param isUnallocatedStaff Whether this is Unknown Staff
     */
    private void applyBarcodeStyling(StaffTimesheetDTO timesheet, PackingStaffTimesheet originalTimesheet, boolean isUnallocatedStaff) {
        // The decision table is the same as for scale mode, but it is driven by the scanned count
        // and the scanned bonus instead of the weighed ones.
        ColourIntensity intensity = ColourIntensity.Quiet;

        // CSS variable strings for each colour variant
        String neutralFill = "var(--wa-color-" + Variant.Neutral + "-fill-" + intensity + ")";
        String warningFill = "var(--wa-color-" + Variant.Warning + "-fill-" + intensity + ")";
        String warningOn = "var(--wa-color-" + Variant.Warning + "-on-" + intensity + ")";
        String dangerFill = "var(--wa-color-" + Variant.Danger + "-fill-" + intensity + ")";
        String dangerOn = "var(--wa-color-" + Variant.Danger + "-on-" + intensity + ")";
        String successFill = "var(--wa-color-" + Variant.Success + "-fill-" + intensity + ")";
        String successOn = "var(--wa-color-" + Variant.Success + "-on-" + intensity + ")";

        // The scanned count is an int, so the zero tests below are exact integer comparisons.
        int scannedCount = originalTimesheet.getTotalScannedCount();
        double bonus = originalTimesheet.getScannedBonusCents();

        // Apply styling based on bonus status first (highest priority)
        if (bonus > 0) {
            timesheet.setBackgroundColor(successFill)
                    .setBorderColor(successOn)
                    .setTextColor(successOn);
            return;
        }

        // Apply styling based on staff assignment and scan status
        if (isUnallocatedStaff) {
            if (scannedCount == 0) {
                timesheet.setBackgroundColor(neutralFill)
                        .setBorderColor(dangerOn)
                        .setTextColor(dangerOn);
            } else {
                timesheet.setBackgroundColor(dangerFill)
                        .setBorderColor(dangerOn)
                        .setTextColor(dangerOn);
            }
        } else {
            if (scannedCount == 0) {
                timesheet.setBackgroundColor(warningFill)
                        .setBorderColor(warningOn)
                        .setTextColor(warningOn);
            } else {
                timesheet.setBackgroundColor(neutralFill)
                        .setBorderColor(warningOn)
                        .setTextColor(warningOn);
            }
        }
    }
}
