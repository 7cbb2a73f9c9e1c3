/*
 * Writes an Excel export of all staff to a date-stamped file on local disk when the SaveAllStaff
 * event arrives. The handler opens a transaction and runs consume, which asks the staff service
 * for the export bytes and writes them to that file. The bus message is answered "success" once
 * the transaction ends, or failed with code 500 and the cause text otherwise.
 */
package za.co.pelbeto.staff.server.listeners;

import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;

import io.smallrye.mutiny.Uni;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny.Session;
import org.hibernate.reactive.mutiny.Mutiny.SessionFactory;

import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Listener for exporting all staff to Excel file.
 */
@Log4j2
public class SaveStaffListener extends DefaultStaffListener
{

    /**
     * Save all staff (export to Excel).
     *
     * @param message The event message
     * @return Success/failure status
     */
    @VertxEventDefinition("SaveAllStaff")
    public Uni<Void> handleSaveAllStaff(io.vertx.core.eventbus.Message<UWEServerMessage> message)
    {
        log.info("🔔 Save all staff event received");

        SessionFactory sessionFactory = IGuiceContext.get(SessionFactory.class);
        // Because consume runs inside withTransaction, a failed file write rolls the transaction
        // back and fails the message, since the IOException is turned into a failed Uni below.
        return sessionFactory.withTransaction(session -> {
                                                  UWEServerMessage serverMessage = message.body();
                                                  log.debug("🏛️ Processing save all staff with session: {}", session.hashCode());
                                                  return consume(session, serverMessage);
                                              }).onItem().invoke(() -> message.reply("success"))
                             .onFailure()
                             .invoke(err -> {
                                 log.error("❌ Failed to process save all staff event", err);
                                 message.fail(500, "SaveAllStaff - " + err.getMessage());
                             });
    }

    @Override
    public Uni<Void> consume(Session session, UWEServerMessage message)
    {
        log.info("📊 Exporting staff to Excel");

        IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
        // The service supplies the workbook as bytes; this step only names the file and writes the
        // bytes to it.
        return staffService.exportStaff(session).chain(bytes -> {
                                                           try
                                                           {
                                                               // The name carries the current local date as
                                                               // yyyyMMdd, so every export run on the same day
                                                               // targets the same file.
                                                               String filename =
                                                                   "c:/PelbeTo2026/StaffExport_" +
                                                                           java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd")
                                                                                                             .format(java.time.LocalDateTime.now()) +
                                                                           ".xlsx";
                                                               // The false flag turns off appending, so a second
                                                               // export on the same day replaces the earlier file
                                                               // instead of adding to it.
                                                               org.apache.commons.io.FileUtils.writeByteArrayToFile(new java.io.File(filename),
                                                                   bytes,
                                                                   false);
                                                               log.info("💾 Staff data exported to file: {}", filename);
                                                               return Uni.createFrom()
                                                                         .voidItem();
                                                           }
                                                           catch (IOException e)
                                                           {
                                                               log.error("❌ Error writing staff export file", e);
                                                               // Returning a failed Uni instead of throwing keeps
                                                               // the error inside the reactive chain, where the
                                                               // logging below and the handler's fail(500) pick it
                                                               // up.
                                                               return Uni.createFrom()
                                                                         .failure(e);
                                                           }
                                                       })
                      .onItem()
                      .invoke(() -> log.info("✅ Successfully exported staff data"))
                      .onFailure()
                      .invoke(err -> log.error("❌ Error exporting staff data", err));
    }
}
