/*
 * Models one barcode as four parts: date, pack instruction file number, station number and batch
 * number. The parts can be read from a fixed-width digit string or joined back into one.
 * fromString splits a string by position. generateBarcodeString joins the fields through shared
 * formatters and stores the result the first time it is built. equals and hashCode use only
 * station and batch, while ordering uses all four parts. Jackson reads and writes the fields
 * directly and skips getters and setters.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

import za.co.pelbeto.constants.MessageFormats;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Barcode
        implements Comparable<Barcode>,
        IJsonRepresentation<Barcode>,
        Serializable {

    private static final long serialVersionUID = 1L;

    // Assigned lazily by getId.
    private UUID id;

    private OffsetDateTime generatedDateTime;
    private OffsetDateTime scannedDateTime;
    private String generatedString;
    private Integer barcodeBatchNumber;
    private Integer packInstructionFileNumber;
    private Integer stationNumber;
    private boolean scanned;
    private UUID scannedSessionId;
    private UUID generatedSessionId;


    // Keeps the raw input as the generated string, so getGeneratedString returns it unchanged
    // instead of rebuilding it. Segments are read in order from one reader: six date characters,
    // four file characters, three station characters, then everything left as the batch. For the
    // 18-character example, the file is 1647, the station is 921, and the remaining 04500 gives
    // batch 4500. Any failure in a segment is rethrown as IllegalArgumentException with the cause
    // attached.
    public static Barcode fromString(String barcodeString) throws Exception {
        //example is 221220164792104500
        Barcode b = new Barcode()
                .setGeneratedString(barcodeString);

        // nicer readable length tracking
        try (StringReader sr = new StringReader(barcodeString);
             BufferedReader br = new BufferedReader(sr)) {

            // 1-6 Barcode date
            char[] read;
            try {
                read = new char[6];
                br.read(read);
                // SimpleDateFormat parses in the JVM default zone, and converting back with
                // ZoneId.systemDefault gives local midnight of that day.
                b.setGeneratedDateTime(OffsetDateTime.ofInstant(new SimpleDateFormat("yyMMdd").parse(new String(read)).toInstant(), ZoneId.systemDefault()));
                // Keeps that local midnight but relabels its offset as UTC, so the stored value is
                // midnight UTC of the parsed day whatever the server zone.
                b.setGeneratedDateTime(b.getGeneratedDateTime().withOffsetSameLocal(ZoneOffset.UTC));

                // 7-10 File reference
                read = new char[4];
                br.read(read);
                int fileNumber = Integer.parseInt(new String(read));
                b.setPackInstructionFileNumber(fileNumber);

                // 11-13 Station number
                read = new char[3];
                br.read(read);
                // Quotes and surrounding spaces are stripped first, so a station segment padded
                // with them still parses.
                b.setStationNumber(Integer.parseInt(new String(read).replaceAll("\"", "").trim()));

                // 14-18+ Batch number (remaining length)
                int remaining = barcodeString.length() - 13;
                // The batch width follows the input length: 17 characters give a 4-digit batch and
                // 19 give 6. Input of 13 characters or fewer is rejected here, and the catch below
                // wraps that rejection as well.
                if (remaining <= 0) {
                    throw new IllegalArgumentException("Barcode too short for batch segment");
                }
                read = new char[remaining];
                br.read(read);
                b.setBarcodeBatchNumber(Integer.parseInt(new String(read)));
            } catch (Exception ex) {
                throw new IllegalArgumentException("Invalid barcode string", ex);
            }
        }

        return b;
    }

    // Date and file number are ignored, so barcodes with the same station and batch are equal.
    // hashCode uses the same two fields to stay consistent.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Barcode)) return false;
        Barcode barcode = (Barcode) o;
        return Objects.equals(getBarcodeBatchNumber(), barcode.getBarcodeBatchNumber()) &&
                Objects.equals(getStationNumber(), barcode.getStationNumber());
    }

    @Override
    public int hashCode() {

        return Objects.hash(getBarcodeBatchNumber(), getStationNumber());
    }

    // An empty string counts as missing, so the string is built from the fields on first read.
    public String getGeneratedString() {
        if (Strings.isNullOrEmpty(generatedString))
            generateBarcodeString();
        return generatedString;
    }

    public Barcode setGeneratedString(String generatedString) {
        this.generatedString = generatedString;
        return this;
    }

    public OffsetDateTime getGeneratedDateTime() {
        return generatedDateTime;
    }

    public Barcode setGeneratedDateTime(OffsetDateTime generatedDateTime) {
        this.generatedDateTime = generatedDateTime;
        return this;
    }

    // Each key is compared in natural order, so a null key reached during the comparison throws
    // NullPointerException.
    @Override
    public int compareTo(Barcode o) {
        return Comparator.comparing(Barcode::getGeneratedDateTime)
                .thenComparing(Barcode::getPackInstructionFileNumber)
                .thenComparing(Barcode::getStationNumber)
                .thenComparing(Barcode::getBarcodeBatchNumber)
                .compare(this, o);
    }

    // The result is stored only when nothing is held yet, so a parsed input is never overwritten.
    // If the fields change later, the returned text can differ from the stored one.
    public String generateBarcodeString() {
        String barcode = MessageFormats.dateFormat.format(
                generatedDateTime
        ) +
                MessageFormats.packInstructionFormat.format(getPackInstructionFileNumber()) +
                MessageFormats.stationNumberFormat.format(getStationNumber()) +
                MessageFormats.identityFormat.format(barcodeBatchNumber);
        if (Strings.isNullOrEmpty(generatedString))
            generatedString = barcode;

        return barcode;
    }

    // Pads the batch with zeros to five digits after the decimal point, so station 3 with batch 42
    // gives 3.00042. Padding never shortens longer batches, so batch 123456 gives 3.123456.
    public Double getIdentifier() {

        String batchNumberFormat = getBarcodeBatchNumber() + "";
        batchNumberFormat = StringUtils.leftPad(batchNumberFormat, 5, '0');
        return Double.valueOf(getStationNumber() + "." + batchNumberFormat);
    }

    // BarcodeBatch.createBarcode stores grader minus one as the station, so grader 4 is kept as
    // station 3 and reported here as 4 again.
    public Integer getGraderNumber() {
        return getStationNumber() + 1;
    }

    @Override
    public String toString() {

        return getBarcodeBatchNumber() +
                "/ ST" + getStationNumber() +
                " / " + getPackInstructionFileNumber();
    }

    public UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public Barcode setId(UUID id) {
        this.id = id;
        return this;
    }

    public OffsetDateTime getScannedDateTime() {
        return scannedDateTime;
    }

    public Barcode setScannedDateTime(OffsetDateTime scannedDateTime) {
        this.scannedDateTime = scannedDateTime;
        return this;
    }

    public Integer getBarcodeBatchNumber() {
        return barcodeBatchNumber;
    }

    public Barcode setBarcodeBatchNumber(Integer barcodeBatchNumber) {
        this.barcodeBatchNumber = barcodeBatchNumber;
        return this;
    }

    public Integer getPackInstructionFileNumber() {
        return packInstructionFileNumber;
    }

    public Barcode setPackInstructionFileNumber(Integer packInstructionFileNumber) {
        this.packInstructionFileNumber = packInstructionFileNumber;
        return this;
    }

    public Integer getStationNumber() {
        return stationNumber;
    }

    public Barcode setStationNumber(Integer stationNumber) {
        this.stationNumber = stationNumber;
        return this;
    }

    public boolean isScanned() {
        return scanned;
    }

    public Barcode setScanned(boolean scanned) {
        this.scanned = scanned;
        return this;
    }

    public UUID getScannedSessionId() {
        return scannedSessionId;
    }

    public Barcode setScannedSessionId(UUID scannedSessionId) {
        this.scannedSessionId = scannedSessionId;
        return this;
    }

    public UUID getGeneratedSessionId() {
        return generatedSessionId;
    }

    public Barcode setGeneratedSessionId(UUID generatedSessionId) {
        this.generatedSessionId = generatedSessionId;
        return this;
    }

    // The samples are 17, 18 and 19 characters long, which shows how the batch width follows the
    // input length.
    public static void main(String[] args) throws Exception {
        //example is 221220164792104500
        System.out.println(fromString("22122016471004101"));

        //example is 221220164792104500
        System.out.println(fromString("221220164791004101"));
        System.out.println(fromString("2212202222590042038"));
        System.out.println(fromString("221220005710045029"));
        System.out.println(fromString("221220006750045034"));

        System.out.println(fromString("2212201646090041034"));
        System.out.println("bla");
    }

}
