/*
 * Represents one line of a packing session: it holds the stations assigned to the line, the pack
 * instruction group the line runs, and the per-instruction scale, barcode and waste totals
 * recorded for it. Stations are kept in two maps that must stay in step, one from station number
 * to station and one from station UUID to station number; addStation and removeStation update both
 * and also the session's station-to-line map. The upload checks filter stations by their grader
 * and compare the line's pack instruction group against each grader's checksums. The totals
 * methods sum the values in the results maps, which getBarcodeResult and getScaleResult fill
 * lazily, keyed by pack instruction id.
 */
package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.guicedinjection.representations.ICopyable;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.Serial;
import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Grader;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(value = {"inspection"}, ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "id")
@Accessors(chain = true)
public class SessionLine implements Serializable, Comparable<SessionLine>, ICopyable<SessionLine>, IJsonRepresentation<SessionLine>
{
    @Serial
    private static final long serialVersionUID = 1L;

    // Keyed by station number. Being a TreeMap, it yields stations in ascending station number, so
    // getStations, the upload lists and the inference in getPackInstructionGroup all visit
    // stations in that order.
    private TreeMap<Integer, Station<?>> stationsMap = new TreeMap<>();
    // Reverse index from station UUID to station number. It is only correct while every write goes
    // through addStation and removeStation, which change both maps together.
    private Map<UUID, Integer> stationsMapId = new HashMap<>();

    // Filled lazily by getId with a random UUID. The same field is the Jackson object identity.
    private UUID id;
    private String name;
    private GraderStatus status;
    // Lombok generates only the chained setter here: the class already declares
    // getPackInstructionGroup, and Lombok does not generate a getter that would clash with an
    // existing method.
    @Getter
    @Setter
    private PackInstructionGroup packInstructionGroup;
    // Keyed by pack instruction id, as getBarcodeResult shows; scaleResults below uses the same
    // keys.
    private Map<UUID, BarcodeTotalsType> barcodeResults;
    private Map<UUID, ScaleTotalsType> scaleResults;
    // Uses a single fixed UUID key, set up in getWasteResults, rather than one key per pack
    // instruction.
    private Map<UUID, WasteTotalsType> wasteResults;

    // Filled by getStationsRequireInstructionSetUpload and added to on every call; nothing in this
    // class removes entries.
    @Getter
    @Setter
    private Set<Grader> missingGradersDetails = new LinkedHashSet<>();

    // A station whose number is already present replaces the previous station in stationsMap. The
    // session's map is then pointed at this line, which lets the session find a station's line by
    // station number.
    public SessionLine addStation(Station<?> station, PackingSession<?> ps)
    {
        getStationsMap().put(station.getStationNumber(), station);
        getStationsMapId().put(station.getId(), station.getStationNumber());
        // getId() creates the line id first if it is missing, so the session never records a null
        // line id.
        ps.getStationsToLineMap().put(station.getStationNumber(), getId());
        return this;
    }

    public boolean isEnabled()
    {
        return getAssignedPackInstructionGroup() != null;
    }

    // Looks up in two steps, UUID to station number and then number to station. Returns null when
    // the UUID was never added.
    public Station getStation(UUID id)
    {
        Integer index = getStationsMapId().get(id);
        if (index != null)
        {
            return getStationsMap().get(index);
        }
        return null;
    }

    // Takes the station number, not a UUID, and returns null when no station has that number.
    public Station getStation(int id)
    {
        return getStationsMap().get(id);
    }

    // Removes by the given station's number and UUID. The session mapping for that number is
    // dropped whichever line it pointed to.
    public SessionLine removeStation(Station<?> station, PackingSession<?> ps)
    {
        getStationsMap().remove(station.getStationNumber());
        getStationsMapId().remove(station.getId());
        ps.getStationsToLineMap().remove(station.getStationNumber());
        return this;
    }

    // Replaces a null field with an empty TreeMap, which can happen after setStationsMap(null), so
    // callers never need a null check.
    public Map<Integer, Station<?>> getStationsMap()
    {
        if (stationsMap == null)
        {
            stationsMap = new TreeMap<>();
        }
        return stationsMap;
    }

    public SessionLine setStationsMap(TreeMap<Integer, Station<?>> stationsMap)
    {
        this.stationsMap = stationsMap;
        return this;
    }

    public Map<UUID, Integer> getStationsMapId()
    {
        if (stationsMapId == null)
        {
            stationsMapId = new HashMap<>();
        }
        return stationsMapId;
    }

    public SessionLine setStationsMapId(Map<UUID, Integer> stationsMapId)
    {
        this.stationsMapId = stationsMapId;
        return this;
    }

    // Asks every instruction in the assigned group for the graders it lacks in this shed and
    // resolves each grader number through packingShed.getGrader. Each grader found goes into the
    // returned set and into missingGradersDetails. Insertion order follows instruction order, and
    // duplicates collapse according to the Set's equality.
    public Set<Grader> getStationsRequireInstructionSetUpload(Farm<?> farm, PackingShed<?> packingShed)
    {
        Set<Grader> out = new LinkedHashSet<>();
        int requireUpdate = 0;
        PackInstructionGroup packInstructionGroup = getAssignedPackInstructionGroup();
        if (packInstructionGroup != null)
        {
            for (PackInstruction packInstruction : packInstructionGroup.getMappedInstructions())
            {
                packInstruction
                  .getMissingGraderInformation(packingShed)
                  .forEach(e ->
                    {
                        out.add(packingShed.getGrader(e.getGraderNumber()));
                        this.missingGradersDetails.add(packingShed.getGrader(e.getGraderNumber()));
                    });
            }
        }

        return out;
    }

    // Sums getMissingGraders over the given staff. For example, three staff missing 0, 2 and 1
    // graders give 3. An empty set gives 0.
    public int getStationsRequireStaffUpload(Set<PackingStaff> staff)
    {
        int requireUpdate = 0;
        for (PackingStaff pi : staff)
        {
            requireUpdate = requireUpdate + pi.getMissingGraders();
        }
        return requireUpdate;
    }

    // Builds an ordered map from each instruction in the group to the stations that still need it.
    // Every instruction gets an entry even when its list is empty, and stations within a list are
    // in ascending station number.
    public Map<PackInstruction, List<Station>> getStationsRequireInstructionSetUploadList(PackingSession<?> ps, Farm<?> farm, PackingShed<?> packingShed)
    {
        Map<PackInstruction, List<Station>> instructions = new LinkedHashMap<>();
        PackInstructionGroup packInstructionGroup = getAssignedPackInstructionGroup();
        if (packInstructionGroup != null)
        {
            for (PackInstruction pi : packInstructionGroup.getMappedInstructions())
            {
                instructions.put(pi, new ArrayList<>());
                for (Station<?> station : this.getStationsMap().values())
                {
                    Grader grader = station.getGrader(packingShed);
                    // A station is considered only when its grader exists, is enabled and has a
                    // number above 1 other than 255. For example, graders 1 and 255 are always
                    // skipped, while an enabled grader 3 passes on to the checksum test.
                    if (grader == null || !(grader.isEnabled() && (grader.getGraderNumber() > 1) && (grader.getGraderNumber() != 255)))
                    {
                        continue;
                    }
                    // The checksum is looked up by the station's grader number. A missing checksum
                    // means the instruction has not reached that grader yet.
                    if (!pi.hasChecksum(station.getGraderNumber()))
                    {
                        instructions.get(pi).add(station);
                    }
                }
            }
        }
        return instructions;
    }


    // Counts the stations that pass the same grader filter and report that they require the
    // assigned group. For example, two of five stations reporting true gives 2.
    public int getStationsRequireSetScreenUpload(PackingSession<?> ps, PackingShed<?> packingShed)
    {
        int requireUpdate = 0;
        PackInstructionGroup packInstructionGroup = getAssignedPackInstructionGroup();
        if (packInstructionGroup != null)
        {
            for (Station<?> station : this.getStationsMap().values())
            {
                Grader grader = station.getGrader(packingShed);
                if (grader != null && grader.isEnabled() && (grader.getGraderNumber() > 1) && (grader.getGraderNumber() != 255) &&
                  station.requiresPackInstructionGroup(packInstructionGroup))
                {
                    requireUpdate = requireUpdate + 1;
                }
            }
            return requireUpdate;
        }
        return -1;
    }

    // Returns the stored group and, unlike getPackInstructionGroup, never infers one from the
    // stations. When the field is null it stores a new empty group, so later calls return that
    // same instance.
    public PackInstructionGroup getAssignedPackInstructionGroup()
    {
        if (packInstructionGroup == null)
        {
            packInstructionGroup = new PackInstructionGroup();
        }
        return packInstructionGroup;
    }

    // Returns a single-entry map from the assigned group to the eligible stations whose grader
    // lacks the group's checksum. The list stays empty when every grader already has it.
    public Map<PackInstructionGroup, List<Station>> getStationsRequireScreenUpload(PackingSession<?> ps, PackingShed<?> packingShed)
    {
        Map<PackInstructionGroup, List<Station>> instructions = new LinkedHashMap<>();
        PackInstructionGroup packInstructionGroup = getAssignedPackInstructionGroup();
        if (packInstructionGroup != null)
        {
            instructions.put(packInstructionGroup, new ArrayList<>());
            for (Station<?> station : this.getStationsMap().values())
            {
                Grader grader = station.getGrader(packingShed);
                if (grader != null && grader.isEnabled() && (grader.getGraderNumber() > 1) && (grader.getGraderNumber() != 255))
                {
                    boolean hasCheckSum = packInstructionGroup.hasChecksum(grader.getGraderNumber());
                    if (!hasCheckSum)
                    {
                        instructions.get(packInstructionGroup).add(station);
                    }
                }
            }
        }
        return instructions;
    }

    /**
     * Returns this line's pack instruction group, falling back to the first station group that has instructions
     */
    public PackInstructionGroup getPackInstructionGroup()
    {
        // Inference is needed when no group is set, or when the set group has no instruction in
        // slots 0 to 4.
        boolean needsInference = (packInstructionGroup == null);
        if (!needsInference)
        {
            // If a pack instruction group exists but contains no actual instruction items, try to infer
            boolean anyInstruction = false;
            // Only slots 0 to 4 are examined. A group whose instructions all sit in other slots
            // counts as empty here.
            for (int i = 0; i < 5; i++)
            {
                if (packInstructionGroup.getInstruction(i) != null)
                {
                    anyInstruction = true;
                    break;
                }
            }
            needsInference = !anyInstruction;
        }

        // Stations are scanned in ascending station number, and the first station group with an
        // instruction in slots 0 to 4 is adopted as this line's own field, so the inference sticks
        // for later calls and for serialization. For example, if the line's group is empty,
        // station 1 has no group and station 2's group has an instruction in slot 3, then station
        // 2's group instance becomes the line's group.
        if (needsInference)
        {
            // Try to find an instruction group with at least one assigned pack instruction from any station
            for (Station<?> st : this.getStationsMap().values())
            {
                PackInstructionGroup stGroup = st.getPackInstructionGroup();
                if (stGroup != null)
                {
                    boolean stHasInstruction = false;
                    for (int i = 0; i < 5; i++)
                    {
                        if (stGroup.getInstruction(i) != null)
                        {
                            stHasInstruction = true;
                            break;
                        }
                    }
                    if (stHasInstruction)
                    {
                        packInstructionGroup = stGroup;
                        break;
                    }
                }
            }
        }

        // Reached when the field was null and no station offered a group. Storing the new empty
        // group means later calls return it rather than null.
        if (packInstructionGroup == null)
        {
            packInstructionGroup = new PackInstructionGroup();
        }

        return packInstructionGroup;
    }

    // Uses the assigned group, so an inferred station group is only named here if
    // getPackInstructionGroup has already stored it.
    public String getPackInstructionGroupName()
    {
        PackInstructionGroup ss = getAssignedPackInstructionGroup();
        if (ss == null)
        {
            return null;
        }
        return ss.getDetailName();
    }

    // Orders lines by name, so both lines need a non-null name: String.compareTo throws
    // NullPointerException on a null argument or receiver.
    @Override
    public int compareTo(SessionLine o)
    {
        return getName()
          .compareTo(o.getName());
    }

    // The first call fixes a random id, and every later call returns that same value.
    public UUID getId()
    {
        if (id == null)
        {
            id = UUID.randomUUID();
        }
        return id;
    }

    public SessionLine setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public SessionLine setName(String name)
    {
        this.name = name;
        return this;
    }

    public GraderStatus getStatus()
    {
        return status;
    }

    public SessionLine setStatus(GraderStatus status)
    {
        this.status = status;
        return this;
    }

    // Returns a new list in ascending station number. Changing the list does not change the line.
    public List<Station<?>> getStations()
    {
        return new ArrayList<>(stationsMap.values());
    }

    // Gives waste as a share of scale plus waste weight. For example, 90 kg weighed and 10 kg
    // waste gives 10 / 100 * 100 = 10. It returns 0 whenever the scale total is 0, even if waste
    // exists.
    public double getScaleWastePercentage()
    {
        double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
        double totalKg = getScaleTotalKg();
        if (totalKg == 0)
        {
            return 0;
        }
        return getWasteTotalKg()/ totalWeighedWeight *100;
    }

    // Same formula as the scale version, but with barcode-scanned kilograms as the base: 40 kg
    // scanned and 10 kg waste gives 20. It returns 0 when nothing has been scanned.
    public double getBarcodeWastePercentage()
    {
        double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
        double totalKg = getBarcodeTotalKg();
        if (totalKg == 0)
        {
            return 0;
        }
        return getWasteTotalKg()/ totalWeighedWeight *100;
    }

    public Map<UUID, BarcodeTotalsType> getBarcodeResults()
    {
        if (barcodeResults == null)
        {
            barcodeResults = new HashMap<>();
        }
        return barcodeResults;
    }

    public SessionLine setBarcodeResults(Map<UUID, BarcodeTotalsType> barcodeResults)
    {
        this.barcodeResults = barcodeResults;
        return this;
    }

    public Map<UUID, ScaleTotalsType> getScaleResults()
    {
        if (scaleResults == null)
        {
            scaleResults = new HashMap<>();
        }
        return scaleResults;
    }

    public SessionLine setScaleResults(Map<UUID, ScaleTotalsType> scaleResults)
    {
        this.scaleResults = scaleResults;
        return this;
    }

    // A new map is seeded with one empty WasteTotalsType under the fixed key that getWasteResult
    // reads. A map passed to setWasteResults needs that key too, otherwise getWasteResult returns
    // null and the waste totals throw.
    public Map<UUID, WasteTotalsType> getWasteResults()
    {
        if (wasteResults == null)
        {
            wasteResults = new HashMap<>();
            wasteResults.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());
        }
        return wasteResults;
    }

    // Reads only the entry under the fixed key; any other entries in the map are ignored here.
    public WasteTotalsType getWasteResult()
    {
        return getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000"));
    }

    public SessionLine setWasteResults(Map<UUID, WasteTotalsType> wasteResults)
    {
        this.wasteResults = wasteResults;
        return this;
    }

    // Sums the totals of every scale entry, and gives 0 when there are none. The count and barcode
    // versions below follow the same pattern.
    public double getTotalWeighedWeight()
    {
        double output = 0;
        for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
        {
            UUID key = entry.getKey();
            ScaleTotalsType value = entry.getValue();
            output += value.getTotalWeighedWeight();
        }
        return output;
    }

    public double getTotalWeighedCount()
    {
        double output = 0;
        for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
        {
            UUID key = entry.getKey();
            ScaleTotalsType value = entry.getValue();
            output += value.getTotalWeighedCount();
        }
        return output;
    }

    public double getTotalScannedWeight()
    {
        double output = 0;
        for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
        {
            UUID key = entry.getKey();
            BarcodeTotalsType value = entry.getValue();
            output += value.getTotalScannedWeight();
        }
        return output;
    }

    public double getTotalScannedCount()
    {
        double output = 0;
        for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
        {
            UUID key = entry.getKey();
            BarcodeTotalsType value = entry.getValue();
            output += value.getTotalScannedCount();
        }
        return output;
    }

    // Sums every waste entry, whereas getWasteTotalKg reads only the fixed-key entry.
    public double getTotalWasteWeight()
    {
        double output = 0;
        for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
        {
            UUID key = entry.getKey();
            WasteTotalsType value = entry.getValue();
            output += value.getTotalWasteWeight();
        }
        return output;
    }

    public double getTotalWasteCount()
    {
        double output = 0;
        for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
        {
            UUID key = entry.getKey();
            WasteTotalsType value = entry.getValue();
            output += value.getTotalWasteCount();
        }
        return output;
    }

    // Adds up the per-station targets, so a line with no stations has a target of 0.
    public double getTargetKg()
    {
        double output = 0;
        for (Station<?> station : getStations())
        {
            output += station.getTargetKg();
        }
        return output;
    }

    public double getTargetEkw()
    {
        double output = 0;
        for (Station<?> station : getStations())
        {
            output += station.getTargetEkw();
        }
        return output;
    }

    public double getScaleTotalKg()
    {
        double unitWeight = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitWeight += value.getUnitWeighedKg();
        }
        return unitWeight;
    }

    // Looks up a single instruction's scale entry and gives 0 when that instruction has no entry,
    // without creating one.
    public double getScaleTotalKg(UUID packInstructionId)
    {
        if (getScaleResults().containsKey(packInstructionId))
        {
            return getScaleResults().get(packInstructionId)
              .getUnitWeighedKg();
        }
        return 0;
    }

    public int getScaleTotalCount()
    {
        int unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getUnitCount();
        }
        return unitCount;
    }

    public int getScaleTotalCount(UUID packInstructionId)
    {
        if (getScaleResults().containsKey(packInstructionId))
        {
            return getScaleResults().get(packInstructionId)
              .getUnitCount();
        }
        return 0;
    }

    // Any waste entries under other keys do not count toward this total.
    public double getWasteTotalKg()
    {
        return getWasteResult().getUnitWeighedKg();
    }

    public double getWasteTotalCount()
    {
        return getWasteResult().getUnitCount();
    }

    public double getBarcodeTotalKg()
    {
        double unitWeight = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitWeight += value.getUnitWeighedKg();
        }
        return unitWeight;
    }

    // Looks up a single instruction's barcode entry and gives 0 when it is absent; the lookup goes
    // by instruction id alone.
    public double getBarcodeTotalKg(Farm<?> farm, UUID packInstructionId)
    {
        if (getBarcodeResults().containsKey(packInstructionId))
        {
            return getBarcodeResults().get(packInstructionId)
              .getUnitWeighedKg();
        }
        return 0;
    }

    public int getBarcodeTotalCount()
    {
        int unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getUnitCount();
        }
        return unitCount;
    }

    public double getBarcodeTotalBoxes()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getScannedBoxes();
        }
        return unitCount;
    }

    public double getBarcodeTotalPallets()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getScannedPallets();
        }
        return unitCount;
    }

    public double getBarcodeTotalEkwCount()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getScannedEkwCount();
        }
        return unitCount;
    }

    public double getBarcodeTotalEkwEquivalent()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getUnitWeighedKgEkwEquivalent();
        }
        return unitCount;
    }

    public double getBarcodeTotalBonusCents()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getScannedBonusCents();
        }
        return unitCount;
    }

    public double getBarcodeTotalBonusEkw()
    {
        double unitCount = 0;
        for (BarcodeTotalsType value : getBarcodeResults().values())
        {
            unitCount += value.getScannedBonusEkw();
        }
        return unitCount;
    }

    public double getScaleTotalBoxes()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getWeighedBoxes();
        }
        return unitCount;
    }

    public double getScaleTotalPallets()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getWeighedPallets();
        }
        return unitCount;
    }

    public double getScaleTotalEkwCount()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getWeighedEkwCount();
        }
        return unitCount;
    }

    // Sums the unit-weighed-kilogram equivalents. getWeighedEkwEquivalent further down sums a
    // different property of the same entries.
    public double getScaleTotalEkwEquivalent()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getUnitWeighedKgEkwEquivalent();
        }
        return unitCount;
    }

    public double getScaleTotalBonusCents()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getWeighedBonusCents();
        }
        return unitCount;
    }

    public double getScaleTotalBonusEkw()
    {
        double unitCount = 0;
        for (ScaleTotalsType value : getScaleResults().values())
        {
            unitCount += value.getWeighedBonusEkw();
        }
        return unitCount;
    }

    // Gives the same sum as getScaleTotalEkwCount. The weighed and scanned bonus and count methods
    // that follow mirror the corresponding total methods above.
    public double getWeighedEkwCount()
    {
        double output = 0;
        for (ScaleTotalsType value : getScaleResults()
          .values())
        {
            output += value.getWeighedEkwCount();
        }
        return output;
    }

    public double getScannedEkwCount()
    {
        double output = 0;
        for (BarcodeTotalsType value : getBarcodeResults()
          .values())
        {
            output += value.getScannedEkwCount();
        }
        return output;
    }

    public double getWeighedBonusCents()
    {
        double output = 0;
        for (ScaleTotalsType value : getScaleResults()
          .values())
        {
            output += value.getWeighedBonusCents();
        }
        return output;
    }

    public double getScannedBonusCents()
    {
        double output = 0;
        for (BarcodeTotalsType value : getBarcodeResults()
          .values())
        {
            output += value.getScannedBonusCents();
        }
        return output;
    }

    public double getWeighedEkwEquivalent()
    {
        double output = 0;
        for (ScaleTotalsType value : getScaleResults()
          .values())
        {
            output += value.getWeighedEkwEquivalent();
        }
        return output;
    }

    public double getScannedEkwEquivalent()
    {
        double output = 0;
        for (BarcodeTotalsType value : getBarcodeResults()
          .values())
        {
            output += value.getScannedEkwEquivalent();
        }
        return output;
    }

    public double getWeighedBonusEkw()
    {
        double output = 0;
        for (ScaleTotalsType value : getScaleResults()
          .values())
        {
            output += value.getWeighedBonusEkw();
        }
        return output;
    }

    public double getScannedBonusEkw()
    {
        double output = 0;
        for (BarcodeTotalsType value : getBarcodeResults()
          .values())
        {
            output += value.getScannedBonusEkw();
        }
        return output;
    }

    // @JsonProperty makes Jackson write this value despite the getter visibility of NONE. It takes
    // the latest scale time, skipping null entries, and then keeps the waste time if that is
    // later. For example, with scale times 10:00 and 10:05 and a waste time of 10:07, it returns
    // 10:07; with no times at all it returns null.
    @JsonProperty
    public OffsetDateTime getTimeOfLastWeighedTransaction()
    {
        OffsetDateTime time = null;
        for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults()
          .entrySet())
        {
            UUID key = entry.getKey();
            ScaleTotalsType value = entry.getValue();
            if (value.getTimeOfLastWeighedTransaction() == null)
            {
                continue;
            }
            if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
            {
                time = value.getTimeOfLastWeighedTransaction();
            }
        }

        if (time != null)
        {
            if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
            {
                if (getWasteResult().getTimeOfLastWeighedTransaction()
                  .isAfter(time))
                {
                    time = getWasteResult().getTimeOfLastWeighedTransaction();
                }
            }
        }
        else
        {
            if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
            {
                time = getWasteResult().getTimeOfLastWeighedTransaction();
            }
        }

        return time;
    }

    // Returns the latest last-transaction time across the barcode entries, skipping nulls, and
    // null when no entry has a time. Waste times are not considered here.
    public OffsetDateTime getTimeOfLateScannedTransaction()
    {
        OffsetDateTime time = null;
        for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults()
          .entrySet())
        {
            UUID key = entry.getKey();
            BarcodeTotalsType value = entry.getValue();
            if (value.getTimeOfLastWeighedTransaction() == null)
            {
                continue;
            }
            if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
            {
                time = value.getTimeOfLastWeighedTransaction();
            }
        }
        return time;
    }

    // Fetches or creates the entry for the instruction, keyed by its id, so calling it adds the
    // instruction to the totals. An entry whose file number is 0 has the given instruction
    // attached again.
    public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction)
    {
        BarcodeTotalsType barcodeTotalsType = getBarcodeResults().get(packInstruction.getId());
        if (barcodeTotalsType == null)
        {
            barcodeTotalsType = new BarcodeTotalsType();
            barcodeTotalsType.setPackInstruction(packInstruction);
            getBarcodeResults().put(packInstruction.getId(), barcodeTotalsType);
        }
        if (barcodeTotalsType.getPackInstructionFileNumber() == 0)
        {
            barcodeTotalsType.setPackInstruction(packInstruction);
        }

        return barcodeTotalsType;
    }

    // Same fetch-or-create rule for scale totals. An existing entry keeps its counts, and only the
    // instruction is re-attached when its file number is 0.
    public ScaleTotalsType getScaleResult(PackInstruction packInstruction)
    {
        ScaleTotalsType scaleTotalsType = getScaleResults().get(packInstruction.getId());
        if (scaleTotalsType == null)
        {
            scaleTotalsType = new ScaleTotalsType();
            scaleTotalsType.setPackInstruction(packInstruction);
            getScaleResults().put(packInstruction.getId(), scaleTotalsType);
        }
        if (scaleTotalsType.getPackInstructionFileNumber() == 0)
        {
            scaleTotalsType.setPackInstruction(packInstruction);
        }

        return scaleTotalsType;
    }
}
