/*
 * Turns an uploaded staff spreadsheet into one create-staff event per row. Consume decodes a
 * Base64 workbook from the message data and reads the rows of the sheet named Sheet1 as
 * PackingStaff objects. It converts each row to a map with the default object mapper and publishes
 * it on the CreateStaff channel, together with the farm, pack shed, packing session and group
 * routing of the incoming message. The handler wraps this in a transaction and replies "success"
 * or fails with code 500, while consume itself does no database access.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.constants.actions.UWEServerMessage;

/**
 * Listener that imports staff from an Excel file and publishes a create staff event per row
 */

@Log4j2
public class ImportStaffFromExcelListener extends DefaultStaffListener
{
    @Inject
    @Named("CreateStaff")
    private VertxEventPublisher<UWEServerMessage> createStaffPublisher;
    
    @VertxEventDefinition("ImportStaff")
    public Uni<Void> handleImportStaff(Message<UWEServerMessage> serverMessageMessage)
    {
        log.trace("🔔 Import staff event received");
        
        var sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        return sessionFactory.withTransaction(session -> {
            UWEServerMessage message = serverMessageMessage.body();
            log.debug("🏛️ Processing import staff with session: {}", session.hashCode());
            return consume(session, message);
        })
        .onItem().invoke(() -> {
            serverMessageMessage.reply("success");
        })
        .onFailure().invoke(err -> {
            log.error("❌ Failed to process import staff event", err);
            serverMessageMessage.fail(500, "ImportStaff - " + err.getMessage());
        });
    }
    
    @Override
    public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message)
    {
        log.trace("📊 Processing staff import from Excel");
        try
        {
            Map<String, Object> datas = message.getData();
            // The key base64Output must be present. A missing key throws NullPointerException and
            // invalid Base64 throws IllegalArgumentException; both are caught by the outer handler
            // and returned as a failed Uni.
            String base64 = datas.get("base64Output")
                                .toString();
            byte[] excelFile = Base64.getDecoder()
                                .decode(base64);
            // Once decoded, the encoded workbook is removed from the incoming message's data map,
            // so that map no longer carries the file afterwards.
            datas.remove("base64Output");
            
            try (ByteArrayInputStream bais = new ByteArrayInputStream(excelFile))
            {
                // Only the sheet named Sheet1 is read, and its rows map onto PackingStaff. Read
                // errors surface as IOException and are returned as a failed Uni.
                List<PackingStaff> packingStaffs = new ImportStaffExcelRow().fromExcel(bais, PackingStaff.class, "Sheet1");
                log.info("📄 Parsed {} staff records from Excel file", packingStaffs.size());
                
                for (PackingStaff packingStaff : packingStaffs)
                {
                    // Each row becomes a plain map so that its fields can travel as message data.
                    // A row whose staffId equals the value checked below produces no event.
                    Map<String, Object> map = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(packingStaff, Map.class);
                    // Skip unallocated staff
                    if(map.get("staffId") != null && (Integer) map.get("staffId") == -10111)
                    {
                        log.debug("⏭️ Skipping unallocated staff with ID -10111");
                        continue;
                    }
                    
                    UWEServerMessage serverMessage = new UWEServerMessage();
                    serverMessage.setFarmId(message.getFarmId());
                    serverMessage.setPackshedId(message.getPackshedId());
                    serverMessage.setPackingSessionId(message.getPackingSessionId());
                    serverMessage.setGroupName(message.getGroupName());
                    serverMessage.setSendToGroup(message.isSendToGroup());
                    // Each event gets its own copy of the row map. Only the five routing values
                    // set above are taken from the incoming message; its socket id and other
                    // fields are not.
                    serverMessage.setData(new HashMap<>(map));
                    
                    log.debug("👤 Publishing create staff event for staff: {}", packingStaff.getFullName());
                    // Events are published as the loop runs, so if a later row throws, the earlier
                    // rows have already been sent even though consume returns a failed Uni.
                    createStaffPublisher
                            .publish(serverMessage);
                }
            }
            catch (IOException e)
            {
                log.error("❌ Cannot read Excel file", e);
                return Uni.createFrom().failure(e);
            }
        }
        catch (Exception e)
        {
            log.error("❌ Error processing staff import", e);
            return Uni.createFrom().failure(e);
        }
        return Uni.createFrom().voidItem();
    }
}
