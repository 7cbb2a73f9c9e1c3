/*
 * Groups the barcodes made for one pack instruction at one generation time and tracks which
 * graders received them. createBarcode fills a Barcode from the batch's date and the given session
 * and pack instruction. It raises the batch's highest batch number and records the grader, and
 * returns the barcode without keeping it. Overall and per-day counts live in BarcodeBatchSummary
 * objects. The stored record is fetched on demand by batch id through the resource item service.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.constants.IQueueName;
import za.co.pelbeto.constants.QueueName;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class BarcodeBatch
        extends FarmClient<BarcodeBatch>
        implements Comparable<BarcodeBatch> {

    public static final double PIXELS_PER_MILLIMETER = 0.2645833333;

    public static final double MILLIMETERS_PER_PIXEL = 3.7795275591;

    // Multiplies by MILLIMETERS_PER_PIXEL and truncates toward zero, so 10 mm gives 37.795 and
    // then 37 pixels.
    public static int mmsToPixel(double mm) {
        return (int) (mm * MILLIMETERS_PER_PIXEL);
    }

    // Same conversion; the int is widened to double before multiplying.
    public static int mmsToPixel(int mm) {
        return (int) (mm * MILLIMETERS_PER_PIXEL);
    }

    // Builds a new QueueName on each call, always with the same name.
    public IQueueName<?> getQueueName() {
        return new QueueName("BarcodeBatchUpdates");
    }

    // Stores graderNumber minus one as the station, so the barcode's getGraderNumber returns the
    // grader passed in, and that value goes into graderNumbers. lastBarcodeBatchNumber only rises:
    // creating batch 7 after batch 9 leaves it at 9. The batch's generatedDateTime is copied, so
    // it should be set before this call.
    public Barcode createBarcode(int graderNumber, int barcodeBatchNumber, PackingSession generatedSession, PackInstruction packInstruction) {
        Barcode barcode = new Barcode();
        barcode.setGeneratedSessionId(generatedSession.getId());
        barcode.setGeneratedDateTime(getGeneratedDateTime());
        barcode.setBarcodeBatchNumber(barcodeBatchNumber);
        if (barcodeBatchNumber > lastBarcodeBatchNumber)
            lastBarcodeBatchNumber = barcodeBatchNumber;
        barcode.setPackInstructionFileNumber(packInstruction.getFileNumber());
        barcode.setStationNumber(graderNumber - 1);
        // Reading the string builds and stores it now, while every field it depends on is set.
        barcode.getGeneratedString();
        graderNumbers.add(barcode.getGraderNumber());
        return barcode;
    }

    private static final long serialVersionUID = 1L;

    private UUID id;

    private OffsetDateTime generatedDateTime;
    @JsonProperty("summary")
    private BarcodeBatchSummary summary;
    // The TreeMap keeps daily summaries sorted by date, but the setter can replace it with any
    // map.
    private Map<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();
    private UUID generatedSessionId;
    private String assignedColour;
    private UUID packInstructionId;

    // Left out of both JSON and Java serialization.
    @JsonIgnore
    private transient IResourceItem<?, ?> db;

    private Map<Double, List<Barcode>> duplicateBarcodesMap = new HashMap<>();
    // This is the live set that getGraderNumbers returns. Each grader appears once however many
    // barcodes it received.
    private final Set<Integer> graderNumbers = new HashSet<>();
    private int lastBarcodeBatchNumber;
    private UUID barcodesStateId;


    // Creates the summary on first use, unlike getSummary, which can return null.
    public BarcodeBatchSummary summary() {
        if (summary == null)
            summary = new BarcodeBatchSummary();
        return summary;
    }

    // Resolves the service from the Guice context on every call and looks up this batch's id in
    // the given reactive session.
    public Uni<IResourceItem<?, ?>> getDb(Mutiny.Session s) {
        IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
        return resourceItemService.findByUUID(s, id);
    }

    public BarcodeBatch setDb(IResourceItem<?, ?> db) {
        this.db = db;
        return this;
    }

    public String getGeneratedTimeString() {
        return DateTimeFormatter.ISO_DATE.format(this.getGeneratedDateTime().toLocalDate());
    }

    // Joins the pack instruction id, a hyphen and the ISO generation date, giving one key per
    // instruction per calendar day. A null generatedDateTime throws here.
    public String getUniqueRIId() {
        return getPackInstructionId() + "-" + getGeneratedTimeString();
    }

    public BarcodeBatch setPackInstruction(PackInstruction packInstruction) {
        this.packInstructionId = packInstruction.getId();
        return this;
    }


    public OffsetDateTime getGeneratedDateTime() {
        if (generatedDateTime == null)
            return null;
        return generatedDateTime;
    }


    public BarcodeBatch setGeneratedDateTime(OffsetDateTime generatedDateTime) {
        this.generatedDateTime = generatedDateTime;
        return this;
    }

    public BarcodeBatch setGeneratedSession(PackingSession generatedSession) {
        this.generatedSessionId = generatedSession.getId();
        return this;
    }

    // reversed applies to the whole chain. Batches therefore sort by pack instruction id
    // descending, and newest first within one instruction. A null key throws NullPointerException.
    @Override
    public int compareTo(BarcodeBatch o) {
        return Comparator.comparing(BarcodeBatch::getPackInstructionId)
                .thenComparing(BarcodeBatch::getGeneratedDateTime)
                .reversed()
                .compare(this, o);
    }

    // Recreates the map if it was set to null, so callers always get a map.
    public Map<Double, List<Barcode>> getDuplicateBarcodesMap() {
        if (duplicateBarcodesMap == null)
            duplicateBarcodesMap = new HashMap<>();
        return duplicateBarcodesMap;
    }

    public BarcodeBatch setDuplicateBarcodesMap(Map<Double, List<Barcode>> duplicateBarcodesMap) {
        this.duplicateBarcodesMap = duplicateBarcodesMap;
        return this;
    }


    // Assigns a random id on first read, and it stays until setId replaces it.
    @Override
    public UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public BarcodeBatch setId(UUID id) {
        this.id = id;
        return this;
    }

    public BarcodeBatchSummary getSummary() {
        return summary;
    }

    public BarcodeBatch setSummary(BarcodeBatchSummary summary) {
        this.summary = summary;
        return this;
    }

    public Map<LocalDate, BarcodeBatchSummary> getDailySummaries() {
        return dailySummaries;
    }

    public BarcodeBatch setDailySummaries(Map<LocalDate, BarcodeBatchSummary> dailySummaries) {
        this.dailySummaries = dailySummaries;
        return this;
    }

    public UUID getGeneratedSessionId() {
        return generatedSessionId;
    }

    public BarcodeBatch setGeneratedSessionId(UUID generatedSessionId) {
        this.generatedSessionId = generatedSessionId;
        return this;
    }

    public String getAssignedColour() {
        return assignedColour;
    }

    public BarcodeBatch setAssignedColour(String assignedColour) {
        this.assignedColour = assignedColour;
        return this;
    }

    public UUID getPackInstructionId() {
        return packInstructionId;
    }

    public BarcodeBatch setPackInstructionId(UUID packInstructionId) {
        this.packInstructionId = packInstructionId;
        return this;
    }

    public Set<Integer> getGraderNumbers() {
        return graderNumbers;
    }

    public int getLastBarcodeBatchNumber() {
        return lastBarcodeBatchNumber;
    }

    public BarcodeBatch setLastBarcodeBatchNumber(int lastBarcodeBatchNumber) {
        this.lastBarcodeBatchNumber = lastBarcodeBatchNumber;
        return this;
    }

    public UUID getBarcodesStateId() {
        return barcodesStateId;
    }

    public BarcodeBatch setBarcodesStateId(UUID barcodesStateId) {
        this.barcodesStateId = barcodesStateId;
        return this;
    }
}
