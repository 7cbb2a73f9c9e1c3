/*
 * Describes one material image: its number, file details, raw bytes, deleted and selected flags,
 * and a checksum of the image content. processImageForChecksum sums the bytes into the current
 * checksum and keeps the first result as the original. Each grader's last known checksum lives in
 * graderChecksums. getMissingGraderInformation compares the current checksum against every enabled
 * grader in a packing shed and records which graders hold no matching copy. It stores both a count
 * and per-grader details sorted by station. Images sort by image number, with unnumbered images
 * last.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.io.Serial;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;

@SuppressWarnings("JavaDoc")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class MaterialImage<J extends MaterialImage<J>>
        extends FarmClient<J>
        implements Comparable<J>, IJsonRepresentation<J> {


    @Serial
    private static final long serialVersionUID = 1L;

    private UUID id;
    private Integer imageNumber;
    private Integer fileSize;

    private String fileName;

    private boolean selected;
    private boolean deleted;

    private LocalDateTime checksumTimestamp;
    private Integer checksum = 0;

    private Integer originalFileChecksum = 0;
    private String extension;
    private UUID materialImageBufferTextResourceID;

    /**
     * Maps a grader number to the checksum stored for that grader. The getter recreates the map if
     * deserialisation left it null.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();

    /**
     * Both are recomputed by getMissingGraderInformation(packshed), which overwrites anything set
     * through their setters.
     */
    private int missingGraders;
    private List<MaterialMissingGraderDetails> missingGraderInformation = new ArrayList<>();

    private String fileType;
    private byte[] bytes;

    public Map<Integer, Integer> getGraderChecksums() {
        if (graderChecksums == null) {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public MaterialImage setGraderChecksums(Map<Integer, Integer> graderChecksums) {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public MaterialImage addGraderChecksum(Integer grader, Integer checksum) {
        getGraderChecksums()
                .put(grader, checksum);
        return this;
    }

    /**
     * A grader counts as up to date only when its stored checksum equals the current one. With a
     * checksum of 500 and grader 3 stored at 480, this returns false.
     */
    public boolean hasChecksum(Integer grader) {
        if (!getGraderChecksums().containsKey(grader))
            return false;
        else {
            return Objects.equals(getGraderChecksums().get(grader), getChecksum());
        }
    }

    /**
     * Clears the previous detail list first. With no image number (null or 0) or no packing shed,
     * it reports zero missing and returns an empty set.
     */
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packshed) {
        Set<Grader> missingGraders = new LinkedHashSet<>();
        missingGraderInformation = new ArrayList<>();
        if (imageNumber == null || imageNumber == 0) {
            this.missingGraders = 0;
            return missingGraders;
        }
        if (packshed == null) {
            this.missingGraders = 0;
            return missingGraders;
        }
        // Disabled graders are never counted. Each enabled grader without a matching checksum adds
        // one set entry and one detail row.
        for (Grader allGrader : packshed.getAllGraders()) {
            if (allGrader.isEnabled()) {
                if (!this.hasChecksum(allGrader.getGraderNumber())) {
                    missingGraders.add(allGrader);
                    MaterialMissingGraderDetails d = new MaterialMissingGraderDetails();
                    d.setStationNumber(allGrader.getStationNumber());
                    d.setGraderId(allGrader.getId());
                    d.setGraderNumber(allGrader.getGraderNumber());
                    d.setLineName(allGrader.getStationFullName());
                    missingGraderInformation.add(d);

                }
            }
        }
        // Sorts the rows by station number, while the returned set keeps the order in which the
        // graders were visited.
        missingGraderInformation.sort(Comparator.comparingInt(MaterialMissingGraderDetails::getStationNumber));
        this.missingGraders = missingGraders.size();
        return missingGraders;
    }

    /**
     * Stores the default once it is derived, so image 7 with no name becomes "7.jpg" and keeps
     * that name even if the number later changes.
     */
    public String getFileName() {
        if (Strings.isNullOrEmpty(fileName))
            fileName = imageNumber + ".jpg";
        return fileName;
    }

    public MaterialImage setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    /**
     * Looks the resource item up by the id field, through a service taken from the Guice context.
     */
    public Uni<IResourceItem<?, ?>> getResourceItem(Mutiny.Session session) {
        IResourceItemService resourceItemService = IGuiceContext.get(IResourceItemService.class);
        return resourceItemService.findByUUID(session, this.id);
    }


    /**
     * Sets the current checksum and timestamp every time. The original checksum is set only while
     * it is still 0, so the first processed content is remembered.
     */
    public int processImageForChecksum(byte[] data) {
        int chksum = calculateImageChecksum(data);
        setChecksum(chksum);
        setChecksumTimestamp(LocalDateTime.now());
        if (originalFileChecksum == 0)
            setOriginalFileChecksum(chksum);

        return chksum;
    }

    /**
     * Each byte is widened through char, which sign-extends negative bytes: bytes {1, -1} give 1 +
     * 65535 = 65536. The int total wraps on overflow, and an empty array gives 0.
     */
    public int calculateImageChecksum(byte[] data) {
        int current = 0;
        for (byte s : data) {
            current += (char) s;
        }
        return current;
    }

    /**
     * Compares by image number
     *
     * @param o
     *         The object to compare
     *
     * @return The order
     */
    @Override
    public int compareTo(MaterialImage o) {
        // A null image number sorts after any numbered image, and two nulls compare equal.
        return Comparator.nullsLast(Comparator.<Integer>naturalOrder()).compare(getImageNumber(), o.getImageNumber());
    }

    /**
     * Returns "Material " followed by the image number
     *
     * @return The display text
     */
    @Override
    public String toString() {
        return "Material " + getImageNumber();
    }

    @Override
    public UUID getId() {
        if (id == null)
            id = UUID.randomUUID();
        return id;
    }

    public MaterialImage setId(UUID id) {
        this.id = id;
        return this;
    }

    public Integer getImageNumber() {
        return imageNumber;
    }

    public MaterialImage setImageNumber(Integer imageNumber) {
        this.imageNumber = imageNumber;
        return this;
    }

    /**
     * Reports 0 when no size was recorded.
     */
    public Integer getFileSize() {
        if (fileSize == null)
            return 0;
        return fileSize;
    }

    public MaterialImage setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
        return this;
    }


    public boolean isSelected() {
        return selected;
    }

    public MaterialImage setSelected(boolean selected) {
        this.selected = selected;
        return this;
    }


    public boolean isDeleted() {
        return deleted;
    }

    public MaterialImage setDeleted(boolean deleted) {
        this.deleted = deleted;
        return this;
    }

    public LocalDateTime getChecksumTimestamp() {
        return checksumTimestamp;
    }

    public MaterialImage setChecksumTimestamp(LocalDateTime checksumTimestamp) {
        this.checksumTimestamp = checksumTimestamp;
        return this;
    }

    public Integer getChecksum() {
        return checksum;
    }

    public MaterialImage setChecksum(Integer checksum) {
        this.checksum = checksum;
        return this;
    }

    public Integer getOriginalFileChecksum() {
        return originalFileChecksum;
    }

    public MaterialImage setOriginalFileChecksum(Integer originalFileChecksum) {
        this.originalFileChecksum = originalFileChecksum;
        return this;
    }

    public UUID getMaterialImageBufferTextResourceID() {
        return materialImageBufferTextResourceID;
    }

    public MaterialImage<J> setMaterialImageBufferTextResourceID(UUID materialImageBufferTextResourceID) {
        this.materialImageBufferTextResourceID = materialImageBufferTextResourceID;
        return this;
    }

    public String getExtension() {
        return extension;
    }

    public MaterialImage<J> setExtension(String extension) {
        this.extension = extension;
        return this;
    }

    public int getMissingGraders() {
        return missingGraders;
    }

    public MaterialImage<J> setMissingGraders(int missingGraders) {
        this.missingGraders = missingGraders;
        return (J) this;
    }

    /**
     * Writes the fileType field despite the parameter's name; the extension field is set only
     * through setExtension.
     */
    public J setFileType(String extension) {
        this.fileType = extension;
        return (J) this;
    }

    public String getFileType() {
        return fileType;
    }

    /**
     * setData and setBytes write the same bytes field.
     */
    public void setData(byte[] imageFile) {
        this.bytes = imageFile;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public MaterialImage<J> setBytes(byte[] bytes) {
        this.bytes = bytes;
        return (J) this;
    }

    public List<MaterialMissingGraderDetails> getMissingGraderInformation() {
        return missingGraderInformation;
    }

    public MaterialImage<J> setMissingGraderInformation(List<MaterialMissingGraderDetails> missingGraderInformation) {
        this.missingGraderInformation = missingGraderInformation;
        return this;
    }
}
