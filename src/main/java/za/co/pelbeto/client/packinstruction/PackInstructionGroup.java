/*
 * Groups up to five pack instructions in fixed slots, stored as a serialized array of instruction
 * ids alongside a parallel array of resolved objects that Jackson skips. Slots are resolved either
 * by setInstruction or by the getInstructionN(Farm) lookups, which fetch by stored id and cache
 * the result. The resolved objects feed the display name, a checksum made by summing file numbers,
 * and the disabled check. Per-grader checksums recorded in a map are compared with the current
 * checksum to list enabled graders whose record is missing or stale. Identity, equality and
 * ordering all rest on id.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serial;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.packshed.PackingShed;

/**
 * A group of up to five pack instructions.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class PackInstructionGroup extends FarmClient<PackInstructionGroup> implements Comparable<PackInstructionGroup> {
    @Serial
    private static final long serialVersionUID = 1L;


    private UUID id;
    /**
     * Slot i holds the resolved object for instructionIds[i]; empty slots are null. Not
     * serialized, so after deserialization every slot is null until resolved again.
     */
    @JsonIgnore
    private PackInstruction[] instructions = new PackInstruction[]{
            null,
            null,
            null,
            null,
            null
    };

    /**
     * Written even when all entries are null, overriding the class-level NON_EMPTY, so slot
     * positions survive a JSON round trip.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private UUID[] instructionIds = new UUID[]{
            null,
            null,
            null,
            null,
            null
    };


    private UUID defaultBlockId;

    /**
     * Grader number to the checksum recorded for that grader; hasChecksum compares entries against
     * getChecksum().
     */
    private Map<Integer, Integer> graderChecksums = new HashMap<>();


    public UUID getId() {
        return id;
    }

    public PackInstructionGroup setId(UUID id) {
        this.id = id;
        return this;
    }

    public UUID getDefaultBlockId() {
        return defaultBlockId;
    }

    public PackInstructionGroup setDefaultBlockId(UUID defaultBlockId) {
        this.defaultBlockId = defaultBlockId;
        return this;
    }

    /**
     * Valid slots are 0 to 4; any other index returns null instead of throwing. Reads only the
     * cache and never looks anything up.
     */
    public PackInstruction getInstruction(int id) {
        if (id < 0 || id >= 5)
            return null;
        return instructions[id];
    }

    public UUID getInstructionId(int id) {
        if (id < 0 || id >= 5)
            return null;
        return instructionIds[id];
    }

    /**
     * Out-of-range positions are silently ignored. The instruction must be non-null because its id
     * is read first; the id and object slots are always updated together.
     */
    public PackInstructionGroup setInstruction(int position, PackInstruction instruction) {
        if (position < 0 || position >= 5) {
            return this;
        }
        instructionIds[position] = instruction.getId();
        instructions[position] = instruction;
        return this;
    }

    /**
     * The numbered accessors map 1-based names to 0-based slots, so getInstruction1 reads slot 0.
     */
    public PackInstruction getInstruction1() {
        return getInstruction(0);
    }

    public PackInstruction getInstruction2() {
        return getInstruction(1);
    }

    public PackInstruction getInstruction3() {
        return getInstruction(2);
    }

    public PackInstruction getInstruction4() {
        return getInstruction(3);
    }

    public PackInstruction getInstruction5() {
        return getInstruction(4);
    }

    /**
     * An empty id returns null and leaves the cache untouched. Otherwise the farm lookup runs, and
     * whatever it returns overwrites cached slot 0.
     */
    public PackInstruction getInstruction1(Farm<?> farm) {
        if (instructionIds[0] == null)
            return null;
        var pi = farm.getPackInstruction(instructionIds[0]);
        instructions[0] = pi;
        return pi;
    }

    public PackInstruction getInstruction2(Farm<?> farm) {
        if (instructionIds[1] == null)
            return null;
        var pi = farm.getPackInstruction(instructionIds[1]);
        instructions[1] = pi;
        return pi;
    }

    public PackInstruction getInstruction3(Farm<?> farm) {
        if (instructionIds[2] == null)
            return null;
        var pi = farm.getPackInstruction(instructionIds[2]);
        instructions[2] = pi;
        return pi;
    }

    public PackInstruction getInstruction4(Farm<?> farm) {
        if (instructionIds[3] == null)
            return null;
        var pi = farm.getPackInstruction(instructionIds[3]);
        instructions[3] = pi;
        return pi;
    }

    public PackInstruction getInstruction5(Farm<?> farm) {
        if (instructionIds[4] == null)
            return null;
        var pi = farm.getPackInstruction(instructionIds[4]);
        instructions[4] = pi;
        return pi;
    }

    /**
     * A null argument is ignored, so these setters cannot clear a slot.
     */
    public PackInstructionGroup setInstruction1(PackInstruction pi) {
        if (pi != null)
            setInstruction(0, pi);
        return this;
    }

    public PackInstructionGroup setInstruction2(PackInstruction pi) {
        if (pi != null)
            setInstruction(1, pi);
        return this;
    }

    public PackInstructionGroup setInstruction3(PackInstruction pi) {
        if (pi != null)
            setInstruction(2, pi);
        return this;
    }

    public PackInstructionGroup setInstruction4(PackInstruction pi) {
        if (pi != null)
            setInstruction(3, pi);
        return this;
    }

    public PackInstructionGroup setInstruction5(PackInstruction pi) {
        if (pi != null)
            setInstruction(4, pi);
        return this;
    }

    /**
     * A null id becomes -1, which getInstruction rejects, so the result is null.
     */
    public PackInstruction getPackInstruction(Integer id) {
        return getInstruction(id == null ? -1 : id);
    }

    /**
     * Keeps slot order and skips empty slots, so the list holds 0 to 5 entries and no longer shows
     * which slot each came from.
     */
    public List<PackInstruction> getMappedInstructions() {
        List<PackInstruction> out = new ArrayList<>(5);
        for (PackInstruction pi : instructions) {
            if(pi != null)
                out.add(pi);
        }
        return out;
    }

    @JsonProperty
    public String getDetailName() {
        StringBuilder sb = new StringBuilder();
        boolean found = false;
        for (PackInstruction pi : instructions) {
            if (pi != null && pi.getId() != null) {
                sb.append(pi.getName()).append(" / ");
                found = true;
            } else
                sb.append(" / ");
        }

        // Returns null when no slot holds an instruction with an id, so toString can return null
        // too.
        if (!found)
            return null;
        if (sb.indexOf("/") > 0)
            sb = sb.deleteCharAt(sb.lastIndexOf("/"));
        return sb.toString().trim();
    }

    /**
     * Recreates the map if a null one was set, so callers below never see null.
     */
    public Map<Integer, Integer> getGraderChecksums() {
        if (graderChecksums == null)
            graderChecksums = new HashMap<>();
        return graderChecksums;
    }

    public PackInstructionGroup setGraderChecksums(Map<Integer, Integer> graderChecksums) {
        this.graderChecksums = graderChecksums;
        return this;
    }

    public PackInstructionGroup addGraderChecksum(Integer graderNumber, Integer hashcode) {
        getGraderChecksums().put(graderNumber, hashcode);
        return this;
    }

    /**
     * True only when a value was recorded for this grader and it equals the current checksum. For
     * example, file numbers 3 and 7 give 10, which matches a recorded 10; if 7 changes to 8 the
     * sum is 11 and this returns false.
     */
    public boolean hasChecksum(Integer graderNumber) {
        if (!getGraderChecksums().containsKey(graderNumber))
            return false;
        return Objects.equals(getGraderChecksums().get(graderNumber), getChecksum());
    }

    /**
     * Always returns true.
     */
    public boolean clearChecksums() {
        getGraderChecksums().clear();
        return true;
    }

    /**
     * Sums file numbers of resolved slots only, counting a null file number as 0. Unresolved slots
     * add nothing, so the result depends on which slots have been resolved.
     */
    public Integer getChecksum() {
        int value = 0;
        for (PackInstruction packInstruction : getMappedInstructions()) {
            value += Objects.requireNonNullElse(packInstruction.getFileNumber(), 0);
        }
        return value;
    }

    /**
     * Checks only resolved slots.
     */
    public boolean hasDisabledPackInstructions() {
        for (PackInstruction packInstruction : getMappedInstructions()) {
            if (packInstruction.isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null shed gives an empty set. The linked set keeps the shed's grader order, and disabled
     * graders are never reported.
     */
    public Set<Grader> getMissingGraderDetails(PackingShed<?> packingShed) {
        Set<Grader> missingGraders = new LinkedHashSet<>();
        if (packingShed == null) {
            return missingGraders;
        }
        for (Grader allGrader : packingShed.getAllGraders()) {
            if (allGrader.isEnabled() && !hasChecksum(allGrader.getGraderNumber()))
                missingGraders.add(allGrader);
        }
        return missingGraders;
    }

    @Override
    public int compareTo(PackInstructionGroup o) {
        // A null other, or this group having no id, sorts this group first; a group without an id
        // compares lower even against another without one.
        if (o == null)
            return -1;
        if (id == null)
            return -1;
        if (o.id == null)
            return 1;
        return id.compareTo(o.id);
    }

    @Override
    public String toString() {
        return getDetailName();
    }

    /**
     * Equality and hash use id alone, so two groups with null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PackInstructionGroup)) return false;
        PackInstructionGroup that = (PackInstructionGroup) o;
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    /**
     * Returns the live array, so writing to it changes this group's slots directly.
     */
    public UUID[] getInstructionIds() {
        return instructionIds;
    }

    /**
     * Replaces the ids but leaves the cached objects untouched, so the cache can disagree with the
     * new ids until slots are resolved again.
     */
    public PackInstructionGroup setInstructionIds(UUID[] instructionIds) {
        this.instructionIds = instructionIds;
        return this;
    }

}
