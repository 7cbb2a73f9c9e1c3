/*
 * PackInstruction holds the settings for one packing run, along with three packing-material slots,
 * the checksum each grader reported, and barcode counts both overall and per day.
 * getChecksumString joins the settings and image numbers into one string, and generateChecksum
 * sums its UTF-8 bytes into the checksum field. addGraderChecksum, hasChecksum and
 * getMissingGraderInformation each compare grader values against that stored checksum, so it must
 * be generated or set first; until then it is null. addBarcodeGenerated feeds both summaries, and
 * getNextBarcodeNumber reads the daily one. Equality uses only the id, while ordering uses file
 * number and then name.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.barcodes.BarcodeBatchSummary;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.constants.MessageFormats;

/**
 * Jackson reads and writes fields directly and ignores getters, so the lazy defaults in
 * getPackingMaterialsMap and summary() never run during serialization. Null and empty fields are
 * left out of the output, unknown input properties are dropped, and repeated references to one
 * instance are written as its id.
 */
@SuppressWarnings("unused")
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(property = "id", generator = ObjectIdGenerators.PropertyGenerator.class)
public class PackInstruction
        extends FarmClient<PackInstruction>
        implements Comparable<PackInstruction>, IJsonRepresentation<PackInstruction>
{
    private static final long serialVersionUID = 1L;
    /**
     * The packing material mapping - when unset, defaults to material number 0
     */
    private Map<Integer, PackingMaterial> packingMaterialsMap;
    /**
     * All the grader checksums, keyed by grader number
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();
    /**
     * Drives equals, hashCode and Jackson object identity; getDb also uses it as the lookup key.
     */
    private UUID id;
    @NotEmpty
    private String name;
    @NotNull
    @NotEmpty
    private String description;
    private boolean barcodeOnly;
    private double berryWeight;
    private double berrySizeLow;
    private double berrySizeHigh;
    private double lowLimit;
    private double highLimit;
    private Integer fileNumber;
    private double unitWeight;
    private int unitsPerPallet;
    private int unitsPerBox;
    private double centsBonusPerStaffMember;
    private double tokenRating = 1.0;
    private double tokenEkwRate = 4.5;
    private double tareLowLimit;
    private double tareHighLimit;
    private double lockoutLowLimit;
    private double lockoutDelay;
    /**
     * Stays null until generateChecksum or setChecksum runs. Every grader comparison is made
     * against this value.
     */
    private Integer checksum;
    private boolean deleted;
    private LocalDateTime deletedDate;
    /**
     * Selection state
     */
    private boolean selected = false;

    /**
     * Number of enabled graders that do not have the current checksum
     */
    private int missingGraders;

    /**
     * Missing grader information details
     */
    @Getter
    @Setter
    private List<InstructionMissingGraderDetails> missingGraderInformation = new ArrayList<>();

    /**
     * The amount of boxes to warn about being left
     */
    private int boxCountWarning;
    /**
     * The amount of boxes to force until lines stop
     */
    private int boxCountReached;
    /**
     * The amount of pallets to warn about being left
     */
    private int palletCountWarning;
    /**
     * The amount of pallets to force until lines stop
     */
    private int palletCountReached;
    /**
     * Overall barcode summary
     */
    @JsonProperty("summary")
    private BarcodeBatchSummary summary;
    /**
     * Barcode summaries per day
     */
    @JsonProperty("dailySummaries")
    private TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries = new TreeMap<>();

    /**
     * Adds up barcodesCreated across the daily summaries only, not the overall summary field. An
     * empty map yields 0, and a null map set through setDailySummaries would throw here.
     */
    public int getTotalPrinted()
    {
        int total = 0;
        for (Map.Entry<LocalDate, BarcodeBatchSummary> entry: dailySummaries.entrySet())
        {
            LocalDate date = entry.getKey();
            BarcodeBatchSummary value = entry.getValue();
            total+=value.getBarcodesCreated();
        }
        return total;
    }

    /**
     * Works the same way as getTotalPrinted but sums barcodesScanned, giving 0 when no days are
     * recorded.
     */
    public int getTotalScanned()
    {
        int total = 0;
        for (Map.Entry<LocalDate, BarcodeBatchSummary> entry: dailySummaries.entrySet())
        {
            LocalDate date = entry.getKey();
            BarcodeBatchSummary value = entry.getValue();
            total+=value.getBarcodesScanned();
        }
        return total;
    }

    /**
     * Gets the packing Materials Map
     * Default material image number 0
     *
     * @return The packing material map
     */
    public Map<Integer, PackingMaterial> getPackingMaterialsMap()
    {
        // Builds the default map on first use. It fetches Farm from the Guice context and puts
        // material number 0 into slots 0, 1 and 2, so the image getters and getChecksumString find
        // an entry for each slot. Unlike setImage1 to setImage3, these default entries get no
        // material id.
        if (packingMaterialsMap == null)
        {
            Farm farm = IGuiceContext.get(Farm.class);
            packingMaterialsMap = new HashMap<>();
            Material material = farm.getMaterialByNumber(0);
            packingMaterialsMap.put(0,
                    new PackingMaterial()
                            .setMaterialOrder(0)
                            .setMaterial(material));
            packingMaterialsMap.put(1,
                    new PackingMaterial()
                            .setMaterialOrder(1)
                            .setMaterial(material));
            packingMaterialsMap.put(2,
                    new PackingMaterial()
                            .setMaterialOrder(2)
                            .setMaterial(material));
        }
        return packingMaterialsMap;
    }

    /**
     * Sets the packing materials map
     *
     * @param packingMaterialsMap The packing materials map
     * @return The Instruction
     */
    public PackInstruction setPackingMaterialsMap(Map<Integer, PackingMaterial> packingMaterialsMap)
    {
        // A null map brings back the three-slot default on the next get. A map missing key 0, 1 or
        // 2 makes the matching image getter and getChecksumString throw NullPointerException.
        this.packingMaterialsMap = packingMaterialsMap;
        return this;
    }

    public Material<?> getImage1()
    {
        // Slot 0 is image 1; image 2 and image 3 read slots 1 and 2 the same way.
        return getPackingMaterialsMap().get(0)
                                       .getMaterial();
    }

    public PackInstruction setImage1(Material<?> image)
    {
        // A null image is ignored and the existing slot stays. Otherwise the slot is replaced by a
        // new entry that carries the image's id, which changes the checksum string.
        if (image != null)
        {
            getPackingMaterialsMap().put(0, new PackingMaterial().setMaterial(image)
                                                                 .setMaterialOrder(0)
                                                                 .setMaterialId(image.getId()));
        }
        return this;
    }

    public Material<?> getImage2()
    {
        return getPackingMaterialsMap().get(1)
                                       .getMaterial();
    }

    public PackInstruction setImage2(Material<?> image)
    {
        if (image != null)
        {
            getPackingMaterialsMap().put(1, new PackingMaterial().setMaterial(image)
                                                                 .setMaterialOrder(1)
                                                                 .setMaterialId(image.getId()));
        }
        return this;
    }

    public Material<?> getImage3()
    {
        return getPackingMaterialsMap().get(2)
                                       .getMaterial();
    }

    public PackInstruction setImage3(Material<?> image)
    {
        if (image != null)
        {
            getPackingMaterialsMap().put(2, new PackingMaterial().setMaterial(image)
                                                                 .setMaterialOrder(2)
                                                                 .setMaterialId(image.getId()));
        }
        return this;
    }

    /**
     * Sets the packing material at the given position
     *
     * @param image0        The material position
     * @param materialImage The packing material
     * @return The Instruction
     */
    public PackInstruction setPackInstructionMaterial(int image0, PackingMaterial materialImage)
    {
        // Any integer key is accepted, but only keys 0 to 2 are read by the image getters and the
        // checksum string.
        getPackingMaterialsMap().put(image0, materialImage);
        return this;
    }

    public Map<Integer, Integer> getGraderChecksums()
    {
        // Guards against a null map set through setGraderChecksums, so callers always get a live,
        // mutable map.
        if (graderChecksums == null)
        {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public PackInstruction setGraderChecksums(Map<Integer, Integer> graderChecksums)
    {
        this.graderChecksums = graderChecksums;
        return this;
    }

    /**
     * Records the grader's value first and recounts only when the new value differs from the
     * instruction checksum. For example, with checksum 500 and stored values {1:500, 2:480},
     * adding (3, 490) counts entries 2 and 3, so missingGraders becomes 2. When the added value
     * matches, or is null, the count is left as it was until getMissingGraderInformation
     * recomputes it.
     */
    public PackInstruction addGraderChecksum(Integer grader, Integer checksum)
    {
        getGraderChecksums().put(grader, checksum);
        if (checksum != null)
        {
            if (!checksum.equals(getChecksum()))
            {
                int graderCount = 0;
                for (Map.Entry<Integer, Integer> entry: getGraderChecksums().entrySet())
                {
                    Integer graderNumber = entry.getKey();
                    Integer value = entry.getValue();
                    // A stored null counts as a match only while the instruction checksum is also
                    // null.
                    if (Objects.equals(getChecksum(), value))
                    {
                    } else
                    {
                        graderCount++;
                    }
                }
                missingGraders = graderCount;
            }
        }
        return this;
    }

    public boolean hasChecksum(Integer grader)
    {
        // A grader with no entry is reported as lacking the checksum, even when the instruction
        // checksum is null.
        if (!getGraderChecksums().containsKey(grader))
        {
            return false;
        }
        // A grader stored with a null value matches only when the instruction checksum is also
        // null.
        return Objects.equals(getGraderChecksums().get(grader), getChecksum());
    }

    public boolean clearChecksums()
    {
        // Empties the map but leaves missingGraders unchanged, and always returns true.
        getGraderChecksums().clear();
        return true;
    }


    @Override
    public boolean equals(Object o)
    {
        // Compares by id alone, so two instances with null ids are equal. hashCode hashes the same
        // id to stay consistent.
        if (this == o) return true;
        if (!(o instanceof PackInstruction)) return false;
        PackInstruction that = (PackInstruction) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getId());
    }

    public String getDescription()
    {
        // Falls back to the name and writes it into the description field, so this getter can
        // change state. After the first call, a later name change no longer affects the
        // description.
        if (Strings.isNullOrEmpty(description))
        {
            return description = name;
        }
        return description;
    }

    public PackInstruction setDescription(String description)
    {
        this.description = description;
        return this;
    }

    public Uni<IRules<?, ?>> getDb(Mutiny.Session session)
    {
        // Resolves the rules service from the Guice context and looks up the rules by this id in
        // the given session. As a Mutiny Uni, the lookup runs only when subscribed.
        IRulesService<?> rulesService = IGuiceContext.get(IRulesService.class);
        return rulesService.find(session, id);
    }

    public PackInstruction setDb(IRules<?, ?> db)
    {
        // Keeps only the id. A rules object whose id is not a UUID throws ClassCastException here.
        this.id = (UUID) db.getId();
        return this;
    }

    /**
     * Gets any missing grader information
     *
     * @param packingShed The packing shed to check info for
     * @return The enabled graders that do not have the current checksum
     */
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed)
    {
        // This local set hides the field of the same name; the count is written through
        // this.missingGraders. The details list is rebuilt on every call, so stale entries from an
        // earlier shed never remain.
        Set<Grader> missingGraders = new LinkedHashSet<>();
        missingGraderInformation = new ArrayList<>();
        // A null shed or a deleted instruction reports nothing missing, with a zero count and an
        // empty list.
        if (packingShed == null || isDeleted())
        {
            this.missingGraders = 0;
            return missingGraders;
        }
        for (Grader allGrader : packingShed.getAllGraders())
        {
            // Disabled graders are skipped entirely, so they never count as missing.
            if (allGrader.isEnabled())
            {

                // Uses hasChecksum, so a grader that never reported and one holding an old value
                // are both treated as missing.
                if (!hasChecksum(allGrader.getGraderNumber()))
                {
                    missingGraders.add(allGrader);

                    InstructionMissingGraderDetails d = new InstructionMissingGraderDetails();
                    d.setStationNumber(allGrader.getStationNumber());
                    d.setGraderId(allGrader.getId());
                    d.setGraderNumber(allGrader.getGraderNumber());
                    d.setLineName(allGrader.getStationFullName());
                    missingGraderInformation.add(d);
                }
            }
        }
        // The list is sorted by station number, while the returned set keeps the shed's grader
        // order. List.sort is stable, so graders on the same station keep the shed's order.
        missingGraderInformation.sort(Comparator.comparingInt(InstructionMissingGraderDetails::getStationNumber));
        // This overwrites whatever count addGraderChecksum last stored.
        this.missingGraders = missingGraders.size();
        return missingGraders;
    }

    @Override
    public int compareTo(PackInstruction o)
    {
        // Null file numbers sort after all others. For example, 3 compared with null gives a
        // negative result, and two nulls compare equal and fall through to the name.
        int fileNumber = Comparator.nullsLast(Comparator.<Integer>naturalOrder()).compare(getFileNumber(), o.getFileNumber());
        if (fileNumber == 0)
        {
            // A null name on this instance throws NullPointerException when file numbers tie.
            return this.getName()
                       .compareTo(o.getName());
        }
        return fileNumber;
    }

    public Integer generateChecksum()
    {
        // Rebuilds the string from current settings and stores the result as the checksum,
        // replacing any value set earlier.
        return generateChecksum(getChecksumString());
    }

    public Integer generateChecksum(String message)
    {
        // Java bytes are signed, so ASCII characters add their code point, while bytes of
        // multi-byte UTF-8 characters add negative amounts. For example, "AB" gives 65 + 66 = 131.
        // A null message throws NullPointerException.
        int chkSum = 0;
        for (byte aByte : message.getBytes(StandardCharsets.UTF_8))
        {
            chkSum += aByte;
        }
        // Stored as a side effect, so any call with any message changes the value graders are
        // compared against.
        checksum = chkSum;
        return chkSum;
    }

    public String getChecksumString()
    {
        //fixed-width concatenation of the instruction settings and material image numbers
        PackingMaterial material1 = getPackingMaterialsMap().get(0);
        // A missing slot, or a slot with no material, makes the image-number lookup below throw
        // NullPointerException.
        PackingMaterial material2 = getPackingMaterialsMap().get(1);
        PackingMaterial material3 = getPackingMaterialsMap().get(2);

        // The name is cut or space-padded to exactly 8 characters: "Blueberry" becomes "Blueberr"
        // and "Pack" becomes "Pack" plus four spaces. A null name stays null through the
        // StringUtils calls, so the text "null" starts the string. Fields are appended in a fixed
        // order, and tareHighLimit and the other unlisted settings do not affect the checksum. A
        // zero lockoutLowLimit is replaced by a fixed literal. lockoutDelay is rounded half-even
        // to a whole number padded to 8 digits, so 2.5 becomes "00000002". Reordering or
        // reformatting any part changes every checksum, and graders holding the old value then
        // count as missing.
        return StringUtils.rightPad(StringUtils.mid(StringUtils.truncate(name, 8), 0, 8), 8, ' ') +
                        MessageFormats.contentDecimalsFormat.format(highLimit) +
                        MessageFormats.contentDecimalsFormat.format(lowLimit) +
                        MessageFormats.contentDecimalsFormat.format(tareLowLimit) +
                        MessageFormats.contentDecimalsFormat.format(berryWeight) +
                        (lockoutLowLimit == 0 ? "0000.000" :
                                MessageFormats.contentDecimalsFormat.format(lockoutLowLimit)) +
                        new DecimalFormat("00000000").format(lockoutDelay) +
                        MessageFormats.graderNumberFormat.format(material1.getMaterial()
                                                                          .getImages()
                                                                          .getImageNumber()) +
                        MessageFormats.graderNumberFormat.format(material2.getMaterial()
                                                                          .getImages()
                                                                          .getImageNumber()) +
                        MessageFormats.graderNumberFormat.format(material3.getMaterial()
                                                                          .getImages()
                                                                          .getImageNumber());
    }

    @Override
    public String toString()
    {
        // A null name or file number shows as "null" in the text.
        return getName() + " / " + getFileNumber();
    }

    public PackInstruction setIds()
    {
        return this;
    }

    @Override
    public UUID getId()
    {
        return id;
    }

    public PackInstruction setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public PackInstruction setName(String name)
    {
        this.name = name;
        return this;
    }

    public boolean isBarcodeOnly()
    {
        return barcodeOnly;
    }

    public PackInstruction setBarcodeOnly(boolean barcodeOnly)
    {
        this.barcodeOnly = barcodeOnly;
        return this;
    }

    public double getBerryWeight()
    {
        return berryWeight;
    }

    public PackInstruction setBerryWeight(double berryWeight)
    {
        this.berryWeight = berryWeight;
        return this;
    }

    public double getBerrySizeLow()
    {
        return berrySizeLow;
    }

    public PackInstruction setBerrySizeLow(double berrySizeLow)
    {
        this.berrySizeLow = berrySizeLow;
        return this;
    }

    public double getBerrySizeHigh()
    {
        return berrySizeHigh;
    }

    public PackInstruction setBerrySizeHigh(double berrySizeHigh)
    {
        this.berrySizeHigh = berrySizeHigh;
        return this;
    }

    public double getLowLimit()
    {
        return lowLimit;
    }

    public PackInstruction setLowLimit(double lowLimit)
    {
        this.lowLimit = lowLimit;
        return this;
    }

    public double getHighLimit()
    {
        return highLimit;
    }

    public PackInstruction setHighLimit(double highLimit)
    {
        this.highLimit = highLimit;
        return this;
    }

    public Integer getFileNumber()
    {
        return fileNumber;
    }

    public PackInstruction setFileNumber(Integer fileNumber)
    {
        this.fileNumber = fileNumber;
        return this;
    }

    public double getUnitWeight()
    {
        return unitWeight;
    }

    public PackInstruction setUnitWeight(double unitWeight)
    {
        this.unitWeight = unitWeight;
        return this;
    }

    public int getUnitsPerPallet()
    {
        return unitsPerPallet;
    }

    public PackInstruction setUnitsPerPallet(int unitsPerPallet)
    {
        this.unitsPerPallet = unitsPerPallet;
        return this;
    }

    public int getUnitsPerBox()
    {
        return unitsPerBox;
    }

    public PackInstruction setUnitsPerBox(int unitsPerBox)
    {
        this.unitsPerBox = unitsPerBox;
        return this;
    }

    public double getCentsBonusPerStaffMember()
    {
        return centsBonusPerStaffMember;
    }

    public PackInstruction setCentsBonusPerStaffMember(double centsBonusPerStaffMember)
    {
        this.centsBonusPerStaffMember = centsBonusPerStaffMember;
        return this;
    }

    public double getTokenRating()
    {
        return tokenRating;
    }

    public PackInstruction setTokenRating(double tokenRating)
    {
        this.tokenRating = tokenRating;
        return this;
    }

    public double getTokenEkwRate()
    {
        return tokenEkwRate;
    }

    public PackInstruction setTokenEkwRate(double tokenEkwRate)
    {
        this.tokenEkwRate = tokenEkwRate;
        return this;
    }

    public double getTareLowLimit()
    {
        return tareLowLimit;
    }

    public PackInstruction setTareLowLimit(double tareLowLimit)
    {
        this.tareLowLimit = tareLowLimit;
        return this;
    }

    public double getTareHighLimit()
    {
        return tareHighLimit;
    }

    public PackInstruction setTareHighLimit(double tareHighLimit)
    {
        this.tareHighLimit = tareHighLimit;
        return this;
    }

    public double getLockoutLowLimit()
    {
        return lockoutLowLimit;
    }

    public PackInstruction setLockoutLowLimit(double lockoutLowLimit)
    {
        this.lockoutLowLimit = lockoutLowLimit;
        return this;
    }

    public double getLockoutDelay()
    {
        return lockoutDelay;
    }

    public PackInstruction setLockoutDelay(double lockoutDelay)
    {
        this.lockoutDelay = lockoutDelay;
        return this;
    }

    /**
     * Returns null until generateChecksum or setChecksum has run.
     */
    public Integer getChecksum()
    {
        return checksum;
    }

    public PackInstruction setChecksum(Integer checksum)
    {
        this.checksum = checksum;
        return this;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public PackInstruction setDeleted(boolean deleted)
    {
        this.deleted = deleted;
        return this;
    }

    public LocalDateTime getDeletedDate()
    {
        return deletedDate;
    }

    public PackInstruction setDeletedDate(LocalDateTime deletedDate)
    {
        this.deletedDate = deletedDate;
        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public PackInstruction setSelected(boolean selected)
    {
        this.selected = selected;
        return this;
    }

    /**
     * Holds the last count stored by addGraderChecksum or getMissingGraderInformation; it is not
     * recomputed on read.
     */
    public int getMissingGraders()
    {
        return missingGraders;
    }

    public PackInstruction setMissingGraders(int missingGraders)
    {
        this.missingGraders = missingGraders;
        return this;
    }

    /**
     * Creates the overall summary on first use, unlike getSummary, which can return null. The
     * barcode methods use this accessor so they never hit a null summary.
     */
    public BarcodeBatchSummary summary()
    {
        if (summary == null)
        {
            summary = new BarcodeBatchSummary();
        }
        return summary;
    }

    public BarcodeBatchSummary getSummary()
    {
        return summary;
    }

    public PackInstruction setSummary(BarcodeBatchSummary summary)
    {
        this.summary = summary;
        return this;
    }

    /**
     * Returns the live date-ordered TreeMap, so changes made by callers affect the totals and
     * barcode numbering.
     */
    public Map<LocalDate, BarcodeBatchSummary> getDailySummaries()
    {
        return dailySummaries;
    }

    /**
     * Only a TreeMap is accepted, which keeps days in date order. Passing null breaks the total
     * getters and the barcode methods.
     */
    public PackInstruction setDailySummaries(TreeMap<LocalDate, BarcodeBatchSummary> dailySummaries)
    {
        this.dailySummaries = dailySummaries;
        return this;
    }

    /**
     * The same count goes to the overall summary and to that day's summary. The day's entry is
     * created empty first if it does not exist.
     */
    public PackInstruction addBarcodeGenerated(LocalDate date, Integer count, Integer graderNumber)
    {
        summary().addBarcodesForGrader(graderNumber, count);
        if (!getDailySummaries().containsKey(date))
        {
            getDailySummaries().put(date, new BarcodeBatchSummary());
        }
        getDailySummaries().get(date)
                           .addBarcodesForGrader(graderNumber, count);
        return this;
    }

    /**
     * Reading the next number has a side effect: it inserts an empty summary for a day not seen
     * before. The result is that day's current count for the grader plus one, so a count of 41
     * gives 42.
     */
    public Integer getNextBarcodeNumber(LocalDate date, Integer graderNumber)
    {
        if (!getDailySummaries().containsKey(date))
        {
            getDailySummaries().put(date, new BarcodeBatchSummary());
        }
        BarcodeBatchSummary dateSummary = getDailySummaries().get(date);
        return dateSummary.getCurrentGraderCount(graderNumber) + 1;
    }

    public int getBoxCountWarning()
    {
        return boxCountWarning;
    }

    public PackInstruction setBoxCountWarning(int boxCountWarning)
    {
        this.boxCountWarning = boxCountWarning;
        return this;
    }

    public int getBoxCountReached()
    {
        return boxCountReached;
    }

    public PackInstruction setBoxCountReached(int boxCountReached)
    {
        this.boxCountReached = boxCountReached;
        return this;
    }

    public int getPalletCountWarning()
    {
        return palletCountWarning;
    }

    public PackInstruction setPalletCountWarning(int palletCountWarning)
    {
        this.palletCountWarning = palletCountWarning;
        return this;
    }

    public int getPalletCountReached()
    {
        return palletCountReached;
    }

    public PackInstruction setPalletCountReached(int palletCountReached)
    {
        this.palletCountReached = palletCountReached;
        return this;
    }
}
