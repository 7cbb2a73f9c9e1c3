/*
 * Models one packhouse staff member as a Jackson-serialised client object whose fluent setters
 * each return this so calls can be chained. An integer RFID is turned on demand into an uppercase
 * hex tag, and a six-character suffix is taken from that tag. Per-grader checksums are kept in a
 * map keyed by grader number, where only a stored value of 100 counts as present. Walking a
 * packing shed's graders against that map rebuilds the missing-grader detail list and count.
 * Equality and hashing use staffId alone, while natural ordering uses the display full name.
 */
package za.co.pelbeto.client.staff;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class PackingStaff
        extends FarmClient<PackingStaff>
        implements Comparable<PackingStaff> {
    @Serial
    private static final long serialVersionUID = 1;

    private UUID id;
    /**
     * Input may carry either "staffId" or "staffID", but output always uses "staffId".
     */
    @JsonAlias({"staffID"})
    @JsonProperty("staffId")
    private Integer staffId;
    /**
     * Starts as an empty string rather than null, unlike the other name fields.
     */
    private String lastName = "";
    private String userName;
    private String title;
    private String firstName;
    private String gender;
    private Integer rfid;
    private Integer startingStationNumber;
    private Integer currentStationNumber;
    private Integer previousStationNumber;
    private String rfTagString;
    private String idNumber;
    private String contactNumber;
    private String emergencyContactNumber;
    private Boolean enabled = true;
    private LocalDateTime lastModifiedDate;
    private String currentPackshedName;
    /**
     * Keyed by grader number; a null set through the setter is replaced by an empty map on the
     * next getGraderChecksums call.
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();
    /**
     * Only recomputed inside getMissingGraderInformation(PackingShed), so it holds whatever the
     * last walk produced.
     */
    private Integer missingGraders;
    /**
     * The Lombok getter returns the list built by the last shed walk; the chained setter returns
     * this.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<StaffMissingGraderDetails> missingGraderInformation = new ArrayList<>();

    public Integer getStaffId() {
        return staffId;
    }

    public PackingStaff setStaffId(Integer staffId) {
        this.staffId = staffId;
        return this;
    }

    /**
     * Whenever rfid is set, the stored tag is overwritten from it, so a value from setRfTagString
     * only survives while rfid is null; for example 255 gives "FF", and a negative id gives its
     * 32-bit two's-complement hex, so -1 gives "FFFFFFFF".
     */
    public String getRfTagString() {
        if (rfid != null) {
            rfTagString = Integer.toHexString(rfid)
                                 .toUpperCase();
        }
        return rfTagString;
    }

    public PackingStaff setRfTagString(String rfTagString) {
        this.rfTagString = rfTagString;
        return this;
    }

    /**
     * Keeps the last six characters of the tag, so rfid 0x12ABCDEF gives "12ABCDEF" and then
     * "ABCDEF"; a tag shorter than six, such as "FF", or a null tag, which String.valueOf turns
     * into "null", returns "000000".
     */
    public String getRFIDHex() {
        StringBuilder sb = new StringBuilder();
        char[] ch = String.valueOf(getRfTagString())
                          .toCharArray();
        if (ch.length >= 6) {
            for (int i = ch.length - 6; i < ch.length; i++) {
                sb.append(ch[i]);
            }
            String result = sb.toString();
            return result.toUpperCase();
        }
        return "000000";
    }

    @JsonProperty(value = "fullName")
    public String getFullName() {
        // With title null, lastName "X", firstName "Y" and staffId 7, the leading space is trimmed
        // to give "X, Y (7)"; a null staffId prints as "(null)".
        return (Strings.nullToEmpty(title) + " " + Strings.nullToEmpty(getLastName()) + ", " + Strings.nullToEmpty(getFirstName()))
                .trim() + " (" + getStaffId() + ")";
    }

    @JsonProperty(value = "shortName")
    public String getShortName() {
        // When both names are empty the result is ",", because only surrounding spaces are
        // trimmed.
        return (Strings.nullToEmpty(getLastName()) + ", " + Strings.nullToEmpty(getFirstName())).trim();
    }

    /**
     * Resolves the party service from the Guice context and looks the party up by this object's
     * UUID inside the caller's session; the returned Uni does no work until it is subscribed.
     */
    public Uni<IInvolvedParty<?, ?>> getDb(Mutiny.Session session) {
        return IGuiceContext.get(IInvolvedPartyService.class)
                            .find(session, id);
    }

    public Map<Integer, Integer> getGraderChecksums() {
        if (graderChecksums == null) {
            graderChecksums = new HashMap<>();
        }
        return graderChecksums;
    }

    public PackingStaff setGraderChecksums(Map<Integer, Integer> graderChecksums) {
        this.graderChecksums = graderChecksums;
        return this;
    }

    /**
     * A second call for the same grader number replaces the earlier checksum.
     */
    public PackingStaff addGraderChecksum(Integer grader, Integer checksum) {
        getGraderChecksums().put(grader, checksum);
        return this;
    }

    /**
     * Present only when the stored value equals 100; any other value, such as 99, counts the same
     * as a missing entry.
     */
    public boolean hasChecksum(Integer grader) {
        if (!getGraderChecksums().containsKey(grader)) {
            return false;
        }
        return getGraderChecksums().get(grader)
                                   .equals(100);
    }

    /**
     * The detail list is replaced at the start of every call, so results from an earlier shed
     * never carry over.
     */
    public Set<Grader> getMissingGraderInformation(PackingShed<?> packingShed) {
        Set<Grader> missing = new LinkedHashSet<>();
        missingGraderInformation = new ArrayList<>();
        // With no shed or no tag there is nothing to check, so the count is reset to 0 and an
        // empty set is returned.
        if (packingShed == null || Strings.isNullOrEmpty(getRfTagString())) {
            missingGraders = 0;
            return missing;
        }
        for (Grader grader : packingShed.getAllGraders()) {
            // A null or zero rfid skips every grader, leaving an empty result and a count of 0
            // even when a tag string was set by hand.
            if (grader.isEnabled() && rfid != null && rfid != 0) {
                if (!hasChecksum(grader.getGraderNumber())) {
                    missing.add(grader);
                    StaffMissingGraderDetails d = new StaffMissingGraderDetails();
                    d.setStationNumber(grader.getStationNumber());
                    d.setGraderId(grader.getId());
                    d.setGraderNumber(grader.getGraderNumber());
                    missingGraderInformation.add(d);
                }
            }
        }
        // The details are ordered by station number, while the returned set keeps the order in
        // which the shed supplied the graders.
        missingGraderInformation.sort(Comparator.comparingInt(StaffMissingGraderDetails::getStationNumber));
        missingGraders = missingGraderInformation.size();
        return missing;
    }

    @Override
    public int compareTo(PackingStaff o) {
        // The comparison is plain string order on the full name, and because the name ends with
        // "(staffId)", identical names still differ; "(10)" sorts before "(9)".
        return getFullName().compareTo(o.getFullName());
    }

    @Override
    public String toString() {
        // For example "7 - X, Y (7)".
        return getStaffId() + " - " + getFullName();
    }

    @Override
    public UUID getId() {
        return id;
    }

    public PackingStaff setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public PackingStaff setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getUserName() {
        if (userName == null) {
            userName = Strings.nullToEmpty(firstName)
                              .replace(' ', '.') + Strings.nullToEmpty(lastName)
                                                          .replace(' ', '.') + "@packhouse.example";
        }
        return userName;
    }

    public PackingStaff setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Also sets gender, which overwrites any earlier setGender call: "Mr" gives Male, "Mrs" or
     * "Miss" gives Female, and any other title gives Not Specified, with case-sensitive matching;
     * a null title leaves gender untouched.
     */
    public PackingStaff setTitle(String title) {
        this.title = title;
        if (title != null) {
            switch (title) {
                case "Mr" -> {
                    setGender("Male");
                }
                case "Mrs", "Miss" -> {
                    setGender("Female");
                }
                default -> {
                    setGender("Not Specified");
                }
            }
        }
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public PackingStaff setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getGender() {
        return gender;
    }

    public PackingStaff setGender(String gender) {
        this.gender = gender;
        return this;
    }

    public Integer getRfid() {
        return rfid;
    }

    public PackingStaff setRfid(Integer rfid) {
        this.rfid = rfid;
        return this;
    }

    public Integer getStartingStationNumber() {
        return startingStationNumber;
    }

    public PackingStaff setStartingStationNumber(Integer startingStationNumber) {
        this.startingStationNumber = startingStationNumber;
        return this;
    }

    public Integer getCurrentStationNumber() {
        return currentStationNumber;
    }

    public PackingStaff setCurrentStationNumber(Integer currentStationNumber) {
        this.currentStationNumber = currentStationNumber;
        return this;
    }

    public Integer getPreviousStationNumber() {
        return previousStationNumber;
    }

    public PackingStaff setPreviousStationNumber(Integer previousStationNumber) {
        this.previousStationNumber = previousStationNumber;
        return this;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public PackingStaff setIdNumber(String idNumber) {
        this.idNumber = idNumber;
        return this;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public PackingStaff setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
        return this;
    }

    public String getEmergencyContactNumber() {
        return emergencyContactNumber;
    }

    public PackingStaff setEmergencyContactNumber(String emergencyContactNumber) {
        this.emergencyContactNumber = emergencyContactNumber;
        return this;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public PackingStaff setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public LocalDateTime getLastModifiedDate() {
        return lastModifiedDate;
    }

    public PackingStaff setLastModifiedDate(LocalDateTime lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
        return this;
    }

    public String getCurrentPackshedName() {
        return currentPackshedName;
    }

    public PackingStaff setCurrentPackshedName(String currentPackshedName) {
        this.currentPackshedName = currentPackshedName;
        return this;
    }

    public Integer getMissingGraders() {
        return missingGraders;
    }

    public PackingStaff setMissingGraders(Integer missingGraders) {
        this.missingGraders = missingGraders;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Exact class comparison means a subclass instance is never equal to a PackingStaff.
        if (o == null || getClass() != o.getClass())
            return false;
        PackingStaff that = (PackingStaff) o;
        // Equality rests only on staffId, so two instances that both have a null staffId compare
        // equal; hashCode below uses the same field to stay consistent with this.
        return Objects.equals(staffId, that.staffId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(staffId);
    }
}
