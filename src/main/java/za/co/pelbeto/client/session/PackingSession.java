/*
 * Models a packing session: its grading lines with their stations, and per-pack-instruction totals
 * for scale weighing, barcode scanning and waste, which many getters roll up into session-wide
 * figures. Lines live in lineMap, and stationsToLineMap is a station-number index over them that
 * addLine and removeLine keep in step; getStation goes through that index while getLine(int) scans
 * every line. The totals maps are created lazily, getBarcodeResult and getScaleResult add entries
 * on demand, and setBonusStructure pushes one bonus structure into every totals object at session,
 * line and station level. Status and dates drive the active, new and started checks, the generated
 * report name and the sort order, and toJson serialises the fields directly.
 */
package za.co.pelbeto.client.session;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.log4j.Log4j2;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.GraderStatus;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

/**
 * Jackson reads and writes the fields directly and ignores getters and setters, so the lazy
 * defaults in the getters below do not run during serialisation. Null or empty values are left
 * out, unknown properties and "inspection" are ignored on input, and repeated references to the
 * same session are written by their "id".
 */
@Log4j2
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility =
        JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(value = "inspection", ignoreUnknown = true)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "id")
public class PackingSession<J extends PackingSession<J>> extends FarmClient<J>
        implements Comparable<J>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Lines keyed by their own id, the primary store that getStations, getStationsEnabled and the
	 * roll-ups walk.
	 */
	private Map<UUID, SessionLine> lineMap = new HashMap<>();
	/**
	 * Index from station number to the id of the line holding that station, kept sorted by station
	 * number; it is only as current as the addLine and removeLine calls that fill it.
	 */
	private TreeMap<Integer, UUID> stationsToLineMap = new TreeMap<>();

	private UUID id;
	@NotNull
	private String name;
	@NotNull
	private String reportName;
	@NotNull
	private OffsetDateTime startDate;
	private OffsetDateTime planningDate;
	private OffsetDateTime endDate;

	private PackingSessionStatus status = PackingSessionStatus.PackingSessionPlanned;
	private UUID packshedId;
	private UUID farmId;
	private UUID stateId;
	private PackingSessionBonusStructureDTO bonusStructure;
	/**
	 * Keyed by pack instruction id, as getBarcodeResult stores them; the scale map below uses the
	 * same key.
	 */
	private Map<UUID, BarcodeTotalsType> barcodeResults;
	private Map<UUID, ScaleTotalsType> scaleResults;
	/**
	 * Holds a single entry under a fixed key once getWasteResults has seeded it, and the waste
	 * getters read only that entry.
	 */
	private Map<UUID, WasteTotalsType> wasteResults;
	private boolean sessionMigrated;
	private boolean compressed;
	/**
	 * Chained Lombok accessors, so setSystem returns this session.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	private boolean system;
	/**
	 * Only a chained setter is generated; isSessionStarted reads the status instead of this field.
	 */
	@Setter
	@Accessors(chain = true)
	private boolean sessionStarted;
	private UUID timeSheetsResourceId;

	@Deprecated
	private Map<Integer, UUID> staffSessionsToStateMap;
	private boolean nameIsSet;

	/**
	 * Waste as a share of scale plus waste, in percent; for example 90 kg weighed and 10 kg waste
	 * gives 10 / 100 * 100 = 10. Returns 0 whenever the scale total is 0, even if waste was
	 * recorded.
	 */
	public double getScaleWastePercentage()
	{
		double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
		double totalKg = getScaleTotalKg();
		if (totalKg == 0)
		{
			return 0.0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100;
	}

	/**
	 * Same calculation as the scale version but against the barcode total; with no scanned
	 * kilograms it returns 0 regardless of waste.
	 */
	public double getBarcodeWastePercentage()
	{
		double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
		double totalKg = getBarcodeTotalKg();
		if (totalKg == 0)
		{
			return 0.0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100;
	}

	/**
	 * Complement of the waste percentages: 90 kg weighed and 10 kg waste gives 90 / 100 * 100 =
	 * 90. The flag picks barcode totals when true and scale totals otherwise, and a zero total
	 * returns 0.
	 */
	private double getWeightPercentage(boolean barcode)
	{
		if (!barcode)
		{
			double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
			double totalKg = getScaleTotalKg();
			if (totalKg == 0)
			{
				return 0.0;
			}
			return (getScaleTotalKg() / totalWeighedWeight) * 100;
		} else
		{
			double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
			double totalKg = getBarcodeTotalKg();
			if (totalKg == 0)
			{
				return 0.0;
			}
			return (getBarcodeTotalKg() / totalWeighedWeight) * 100;
		}
	}


	/**
	 * Get-or-create the barcode totals for a pack instruction, keyed by its id. A new entry takes
	 * the bonusStructure field as it stands (which may still be null, because the lazy getter is
	 * bypassed). An entry whose pack instruction file number is still 0 is re-bound to the
	 * instruction passed in.
	 */
	public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction)
	{
		var key = packInstruction.getId();
		BarcodeTotalsType existingSetting = this
				.getBarcodeResults()
				.get(key);
		if (existingSetting == null)
		{
			existingSetting = new BarcodeTotalsType();
			existingSetting.setBonusStructure(bonusStructure);
			existingSetting.setPackInstruction(packInstruction);
			this
					.getBarcodeResults()
					.put(key, existingSetting);
		}
		if (existingSetting.getPackInstructionFileNumber() == 0)
		{
			existingSetting.setPackInstruction(packInstruction);
		}
		return existingSetting;
	}

	/**
	 * Scale counterpart of getBarcodeResult: it creates the entry on first use with the current
	 * bonusStructure field and re-binds the pack instruction while the file number is 0.
	 */
	public ScaleTotalsType getScaleResult(PackInstruction packInstruction)
	{
		var key = packInstruction.getId();
		ScaleTotalsType existingSetting = this
				.getScaleResults()
				.get(key);
		if (existingSetting == null)
		{
			existingSetting = new ScaleTotalsType();
			existingSetting.setBonusStructure(bonusStructure);
			existingSetting.setPackInstruction(packInstruction);
			this
					.getScaleResults()
					.put(key, existingSetting);
		}
		if (existingSetting.getPackInstructionFileNumber() == 0)
		{
			existingSetting.setPackInstruction(packInstruction);
		}
		return existingSetting;
	}

	/**
	 * Sums over every pack instruction's scale totals; the map key is not used in the result.
	 */
	public double getTotalWeighedWeight()
	{

		double output = 0.0;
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
		double output = 0.0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID key = entry.getKey();
			ScaleTotalsType value = entry.getValue();

			output += value.getTotalWeighedCount();
		}
		return output;
	}

	/**
	 * Iterates the waste map through its getter, so calling this on a session with no waste map
	 * seeds the default entry first.
	 */
	public double getTotalWasteWeight()
	{
		double output = 0.0;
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
		double output = 0.0;
		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			UUID key = entry.getKey();
			WasteTotalsType value = entry.getValue();

			output += value.getTotalWasteCount();
		}
		return output;
	}

	public double getTotalScannedWeight()
	{
		double output = 0.0;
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
		double output = 0.0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID key = entry.getKey();
			BarcodeTotalsType value = entry.getValue();

			output += value.getTotalScannedCount();
		}
		return output;
	}

	/**
	 * Adds up the targets of every station on every line, including stations on disabled lines,
	 * unlike isStationsCleared.
	 */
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

	/**
	 * Created empty on first access, so callers can put into the returned map without a null
	 * check.
	 */
	public Map<UUID, BarcodeTotalsType> getBarcodeResults()
	{
		if (barcodeResults == null)
		{
			barcodeResults = new HashMap<>();
		}
		return barcodeResults;
	}

	/**
	 * Replaces the whole map; a null argument is swapped back to an empty map on the next get.
	 */
	public PackingSession<J> setBarcodeResults(Map<UUID, BarcodeTotalsType> barcodeResults)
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

	public PackingSession<J> setScaleResults(Map<UUID, ScaleTotalsType> scaleResults)
	{
		this.scaleResults = scaleResults;
		return this;
	}

	/**
	 * When no map exists yet, one is created and seeded with a WasteTotalsType under the fixed key
	 * that getWasteResult reads back. A map passed to setWasteResults without that key makes
	 * getWasteResult return null, and getWasteTotalKg and getWasteTotalCount then have nothing to
	 * read.
	 */
	public Map<UUID, WasteTotalsType> getWasteResults()
	{
		if (wasteResults == null)
		{
			wasteResults = new HashMap<>();
			wasteResults.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());
		}
		return wasteResults;
	}

	public WasteTotalsType getWasteResult()
	{
		return getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000"));
	}

	public PackingSession<J> setWasteResults(Map<UUID, WasteTotalsType> wasteResults)
	{
		this.wasteResults = wasteResults;
		return this;
	}

	/**
	 * Registers the line and indexes each of its stations by number. A station number already
	 * indexed is pointed at this line, so the most recently added line wins the index. Adding the
	 * same line twice only overwrites the entries.
	 */
	public PackingSession addLine(SessionLine line)
	{
		getLineMap().put(line.getId(), line);
		for (Station<?> station : line.getStations())
		{
			getStationsToLineMap().put(station.getStationNumber(), line.getId());
		}
		return this;
	}

	public SessionLine getLine(UUID uuid)
	{
		return getLineMap().get(uuid);
	}

	/**
	 * Linear scan asking each line for the station; the first match is returned in HashMap
	 * iteration order. It returns null when no line has the station, and it does not consult
	 * stationsToLineMap.
	 */
	public SessionLine getLine(int stationNumber)
	{
		for (SessionLine value : getLineMap().values())
		{
			Station<?> station = value.getStation(stationNumber);
			if (station != null)
			{
				return value;
			}
		}
		return null;
	}

	/**
	 * Unboxes the station number, so a station without a number cannot be looked up here.
	 */
	public SessionLine getLine(Station<?> station)
	{
		return getLine(station.getStationNumber().intValue());
	}

	/**
	 * Drops the line and clears the index entries for its station numbers, even if another line
	 * was added later with a station of the same number.
	 */
	public PackingSession removeLine(SessionLine line)
	{
		getLineMap().remove(line.getId());
		for (Station<?> station : line.getStationsMap().values())
		{
			getStationsToLineMap().remove(station.getStationNumber());
		}
		return this;
	}

	public Map<UUID, SessionLine> getLineMap()
	{
		if (lineMap == null)
		{
			lineMap = new HashMap<>();
		}
		return lineMap;
	}

	public PackingSession<?> setLineMap(Map<UUID, SessionLine> lineMap)
	{
		this.lineMap = lineMap;
		return this;
	}

	public Map<Integer, UUID> getStationsToLineMap()
	{
		if (stationsToLineMap == null)
		{
			stationsToLineMap = new TreeMap<>();
		}
		return stationsToLineMap;
	}

	public PackingSession<?> setStationsToLineMap(TreeMap<Integer, UUID> stationsToLineMap)
	{
		this.stationsToLineMap = stationsToLineMap;
		return this;
	}

	/**
	 * Created on first access and named after the session's current name; later renames do not
	 * update it.
	 */
	public PackingSessionBonusStructureDTO getBonusStructure()
	{
		if (bonusStructure == null)
		{
			bonusStructure = new PackingSessionBonusStructureDTO();
			bonusStructure.setSessionName(getName());
		}
		return bonusStructure;
	}

	/**
	 * Sets the structure and pushes it into every existing totals object: session scale, barcode
	 * and waste, the same three maps on each line, and each station's maps. Totals created later
	 * pick it up through getBarcodeResult or getScaleResult. The waste getter seeds its default
	 * entry here if the map was still null.
	 */
	public PackingSession<?> setBonusStructure(PackingSessionBonusStructureDTO bonusStructure)
	{
		this.bonusStructure = bonusStructure;
		getScaleResults().forEach((key, value) -> value.setBonusStructure(bonusStructure));
		getBarcodeResults().forEach((key, value) -> value.setBonusStructure(bonusStructure));
		getWasteResults().forEach((key, value) -> value.setBonusStructure(bonusStructure));
		getLineMap().forEach((key, value) -> {
			value.getScaleResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
			value.getBarcodeResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
			value.getWasteResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
		});
		for (Station<?> station : getStations())
		{
			station.getScaleResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
			station.getBarcodeResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
			station.getWasteResults().forEach((key2, value2) -> value2.setBonusStructure(bonusStructure));
		}
		return this;
	}

	/**
	 * True only if every station on an enabled, non-disabled line reports cleared; it is also true
	 * when no such stations exist. It keeps looping after the first uncleared station, but the
	 * result is the same.
	 */
	public boolean isStationsCleared()
	{
		boolean allStationsCleared = true;
		for (Station<?> station : getStationsEnabled())
		{
			if (!station.isCleared())
			{
				allStationsCleared = false;
			}
		}
		return allStationsCleared;
	}

	/**
	 * A null shed leaves the current packshedId unchanged; only the shed's id is kept.
	 */
	public PackingSession<?> setPackshed(PackingShed<?> packingShed)
	{
		if (packingShed != null)
		{
			packshedId = packingShed.getId();
		}
		return this;
	}

	/**
	 * Lower bound for a waste chart axis, starting at -10. Each station's positive waste is
	 * divided by the target reach EKW if waste is counted as EKW, floored and negated. Any value
	 * at or below the running bound sets it to 110% of that value, and the bound is never allowed
	 * above -10. Example: stations with 25.7 kg and 5 kg waste give -25, so the bound becomes
	 * -27.5; then -5 is not below it, so the method returns -27.5.
	 */
	public double getMinWasteKg()
	{
		double minWaste = -10;
		double waste;
		for (Station<?> station : getStations())
		{
			waste = station.getWasteTotalKg();
			if (waste > 0)
			{
				if (getBonusStructure().isWasteAsEKW())
					waste /= getBonusStructure().getTargetReachEKW();
				waste = Math.floor(waste);
				waste = waste * -1;
			}
			if (waste <= minWaste)
				minWaste = waste * 1.10;

			if (minWaste > -10)
				minWaste = -10;
		}
		return minWaste;
	}

	/**
	 * Upper bound for a chart axis, taken from each station's EKW count (barcode or scale, chosen
	 * by the flag) and its target as computed against the given session. Each new maximum is
	 * padded by 10%, the target is floored at 20, and an EKW above the target raises it to EKW +
	 * 20. Example: EKW 50 and target 10 give maxEkw 55 and maxTarget 11, then 20, then 75. With no
	 * stations the loop never runs and 0 is returned.
	 */
	public double getMaxEKWOrTarget(boolean barcode, PackingSession packingSession)
	{
		double maxTarget = 0;
		double maxEkw = 0;
		for (Station<?> station : getStations())
		{
			double ekw = barcode ? station.getBarcodeTotalEkwCount() :
					station.getScaleTotalEkwCount();
			double target = station.getStationTargetKg(packingSession);
			if (ekw >= maxEkw)
				maxEkw = ekw * 1.10;
			if (target > maxTarget)
				maxTarget = target * 1.10;
			if (maxTarget < 20)
			{
				maxTarget = 20;
			}
			if (maxEkw > maxTarget)
			{
				maxTarget = maxEkw + 20;
			}
		}

		// Rounds to two decimals by scaling by 100, rounding and scaling back.
		maxTarget = Math.round(maxTarget * 100);
		maxTarget = maxTarget / 100;
		return maxTarget;

	}

	/**
	 * Indexed lookup through stationsToLineMap; null when the number was never indexed. The
	 * station is then fetched from the line that the index points to.
	 */
	public Station<?> getStation(int stationNumber)
	{
		UUID lineId = getStationsToLineMap().get(stationNumber);
		if (lineId == null)
		{
			return null;
		}
		return getLine(lineId)
				.getStation(stationNumber);
	}

	/**
	 * Fresh list of all stations on all lines, whatever the line's status or enabled flag; order
	 * follows HashMap iteration.
	 */
	public List<Station<?>> getStations()
	{
		List<Station<?>> out = new ArrayList<>();
		for (SessionLine line : getLineMap().values())
		{
			out.addAll(line.getStationsMap().values());
		}
		return out;
	}

	/**
	 * Keeps only the stations of lines that are enabled and whose status is not Disabled.
	 */
	public List<Station> getStationsEnabled()
	{
		List<Station> out = new ArrayList<>();
		for (SessionLine line : getLineMap().values())
		{
			if (line
					.getStatus() != GraderStatus.Disabled &&
					line.isEnabled())
			{
				for (Station<?> station : line.getStationsMap().values())
				{
					out.add(station);
				}
			}
		}
		return out;
	}

	/**
	 * Records only the farm's id and returns this session through an unchecked cast to the self
	 * type.
	 */
	public J setFarm(Farm<?> farm)
	{
		farmId = farm.getId();
		return (J) this;
	}

	public double getScaleTotalKg()
	{
		double unitWeight = 0.0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	/**
	 * Returns 0 when no scale totals exist for the pack instruction, without creating an entry.
	 */
	public double getScaleTotalKg(UUID packInstructionId)
	{
		if (getScaleResults().containsKey(packInstructionId))
		{
			ScaleTotalsType value = getScaleResults().get(packInstructionId);
			return value.getUnitWeighedKg();
		} else
		{
			return 0;
		}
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
			ScaleTotalsType value = getScaleResults().get(packInstructionId);
			return value.getUnitCount();
		} else
		{
			return 0;
		}
	}

	/**
	 * Reads the single seeded waste entry, not a sum over the waste map, so extra waste entries
	 * are not counted here.
	 */
	public double getWasteTotalKg()
	{
		return getWasteResult().getUnitWeighedKg();
	}

	public double getWasteTotalCount()
	{
		return getWasteResult()
				.getUnitCount();
	}

	public double getBarcodeTotalKg()
	{
		double unitWeight = 0.0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	/**
	 * Returns 0 when no barcode totals exist for the given pack instruction id; nothing is
	 * created.
	 */
	public double getBarcodeTotalKg(Farm<?> farm, UUID packInstructionId)
	{
		if (getBarcodeResults().containsKey(packInstructionId))
		{
			BarcodeTotalsType value = getBarcodeResults().get(packInstructionId);
			return value.getUnitWeighedKg();
		} else
		{
			return 0;
		}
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

	public double getBarcodeTotalBoxes()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBoxes();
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

	public double getWeighedEkwCount()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwCount();
		}
		return output;
	}

	public double getWeighedEkwEquivalent()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwEquivalent();
		}
		return output;
	}

	public double getScannedEkwEquivalent()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwEquivalent();
		}
		return output;
	}

	public double getWeighedBonusCents()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedBonusCents();
		}
		return output;
	}

	public double getWeighedBonusEkw()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedBonusEkw();
		}
		return output;
	}

	public double getScannedBonusEkw()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedBonusEkw();
		}
		return output;
	}

	public double getScannedBonusCents()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedBonusCents();
		}
		return output;
	}

	public double getScannedEkwCount()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwCount();
		}
		return output;
	}

	/**
	 * Earliest first-weighed time across the scale totals, or null if none has one. Values are
	 * converted to LocalDateTime, so they are compared by their local wall-clock fields and not as
	 * instants.
	 */
	public LocalDateTime getTimeOfFirstWeighedTransaction()
	{
		return getScaleResults().values()
		                        .stream()
		                        .filter(totals -> totals.getTimeOfFirstWeighedTransaction() != null)
		                        .map(totals -> totals
				                        .getTimeOfFirstWeighedTransaction()
				                        .toLocalDateTime())
		                        .min(LocalDateTime::compareTo)
		                        .orElse(null);
	}

	/**
	 * Same earliest-time search over the barcode totals, using their first-weighed timestamp.
	 */
	public LocalDateTime getTimeOfFirstScannedTransaction()
	{
		return getBarcodeResults().values()
		                          .stream()
		                          .filter(totals -> totals.getTimeOfFirstWeighedTransaction() != null)
		                          .map(totals -> totals
				                          .getTimeOfFirstWeighedTransaction()
				                          .toLocalDateTime())
		                          .min(LocalDateTime::compareTo)
		                          .orElse(null);
	}

	/**
	 * Any status other than finalized counts as active; a null status is inactive.
	 */
	public boolean isSessionActive()
	{
		if (status == null)
		{
			return false;
		}
		return getStatus() != PackingSessionStatus.PackingSessionFinalized;
	}

	/**
	 * Planned sessions only; the active check first rules out a null status.
	 */
	public boolean isSessionNew()
	{
		if (isSessionActive())
		{
			return getStatus() == PackingSessionStatus.PackingSessionPlanned;
		}
		return false;
	}

	/**
	 * Status-based check, independent of the sessionStarted field and of the dates used by
	 * isStarted.
	 */
	public boolean isSessionStarted()
	{
		return getStatus() == PackingSessionStatus.PackingSessionStarted;
	}

	/**
	 * Date-based check: the session has a start in the past and no end date, regardless of status.
	 */
	public boolean isStarted()
	{
		return endDate == null && startDate != null && startDate.isBefore(OffsetDateTime.now());
	}

	@Override
	public String toString()
	{
		// May return null when no name has been set.
		return name;
	}

	/**
	 * Returns the stored report name unless it is empty or regeneration is asked for. Otherwise it
	 * builds "yyyy/MM/dd HH:mm (Week n) " with a trailing space, from the planning date for
	 * planned sessions and the start date otherwise (falling back to now). The week number follows
	 * the default locale's week rules. The result overwrites both reportName and name.
	 */
	public String getReportName(boolean generate)
	{
		if (!generate && !Strings.isNullOrEmpty(reportName))
			return reportName;
		String title = "";
		boolean finalized = getStatus() == PackingSessionStatus.PackingSessionFinalized;
		OffsetDateTime sDate = null;
		if (!finalized)
		{
			if (getStatus() == PackingSessionStatus.PackingSessionPlanned)
			{
				sDate = getPlanningDate();
			} else
			{
				sDate = getStartDate();
			}
		} else
		{
			sDate = getStartDate();
		}
		if (sDate == null)
		{
			sDate = OffsetDateTime.now();
		}
		WeekFields wfields = WeekFields.of(Locale.getDefault());
		title += DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
		                          .format(sDate) +
		         " (Week " + sDate.get(wfields.weekOfWeekBasedYear()) + ") ";

		reportName = title;
		name = title;
		return title;
	}

	public String getReportName()
	{
		return getReportName(false);
	}

	public PackingSession<?> setReportName(String reportName)
	{
		this.reportName = reportName;
		return this;
	}

	/**
	 * Orders by planning date with the latest first, since the other session's date is compared
	 * with this one's. A session without a planning date sorts before one that has a date, and
	 * equal dates fall back to name order. A null argument returns -1.
	 */
	@Override
	public int compareTo(PackingSession o)
	{
		if (o == null)
		{
			return -1;
		}
		if (getPlanningDate() == null || o.getPlanningDate() == null)
		{
			return getPlanningDate() != null ? 1 : o.getPlanningDate() != null ? -1 : 0;
		}
		int comp = o
				.getPlanningDate()
				.compareTo(
						this
								.getPlanningDate());
		if (comp == 0)
		{
			return getName().compareTo(o.getName());
		} else
		{
			return comp;
		}
	}

	/**
	 * Serialises with the default object mapper bound in the Guice context and retries once on any
	 * failure. If the retry also fails, it logs and throws a RuntimeException wrapping the second
	 * error.
	 */
	public String toJson()
	{
		String rendered = null;
		try
		{
			rendered = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
			                        .writeValueAsString(this);
			return rendered;
		} catch (Throwable e)
		{
			log.error("Cannot render json, trying once more", e);
			try
			{
				rendered = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
				                        .writeValueAsString(this);
			} catch (Throwable ex)
			{
				log.fatal("Cannot render json", ex);
				System.out.println(rendered);
				throw new RuntimeException("Cannot render json", ex);
			}
			return rendered;
		}
	}

	/**
	 * Assigns a random id on first call and keeps it, so repeated calls agree; the field itself
	 * stays null until this runs.
	 */
	@Override
	public UUID getId()
	{
		if (id == null)
		{
			id = UUID.randomUUID();
		}
		return id;
	}

	public PackingSession<?> setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public String getName()
	{
		return name;
	}

	public PackingSession<?> setName(String name)
	{
		this.name = name;
		return this;
	}

	public OffsetDateTime getStartDate()
	{
		return startDate;
	}

	public PackingSession<?> setStartDate(OffsetDateTime startDate)
	{
		this.startDate = startDate;
		return this;
	}

	public OffsetDateTime getPlanningDate()
	{
		return planningDate;
	}

	public PackingSession<?> setPlanningDate(OffsetDateTime planningDate)
	{
		this.planningDate = planningDate;
		return this;
	}

	public OffsetDateTime getEndDate()
	{
		return endDate;
	}

	public PackingSession<?> setEndDate(OffsetDateTime endDate)
	{
		this.endDate = endDate;
		return this;
	}

	public PackingSessionStatus getStatus()
	{
		return status;
	}

	public PackingSession<?> setStatus(PackingSessionStatus status)
	{
		this.status = status;
		return this;
	}

	public UUID getPackshedId()
	{
		return packshedId;
	}

	public PackingSession<?> setPackshedId(UUID packshedId)
	{
		this.packshedId = packshedId;
		return this;
	}

	public UUID getFarmId()
	{
		return farmId;
	}

	public PackingSession<?> setFarmId(UUID farmId)
	{
		this.farmId = farmId;
		return this;
	}

	public UUID getStateId()
	{
		return stateId;
	}

	public PackingSession<?> setStateId(UUID stateId)
	{
		this.stateId = stateId;
		return this;
	}

	public boolean isNameIsSet()
	{
		return nameIsSet;
	}

	public PackingSession<J> setNameIsSet(boolean nameIsSet)
	{
		this.nameIsSet = nameIsSet;
		return this;
	}

	public boolean isSessionMigrated()
	{
		return sessionMigrated;
	}

	public PackingSession<J> setSessionMigrated(boolean sessionMigrated)
	{
		this.sessionMigrated = sessionMigrated;
		return this;
	}

	/**
	 * Latest last-weighed time across the scale totals, or null if none is set; it compares
	 * OffsetDateTime instants via isBefore.
	 */
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{

		OffsetDateTime time = null;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID key = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() != null)
			{
				if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
					time = value.getTimeOfLastWeighedTransaction();
			}
		}
		return time;
	}

	/**
	 * Latest last-weighed timestamp across the barcode totals, or null when none exists.
	 */
	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID key = entry.getKey();
			BarcodeTotalsType value = entry.getValue();

			if (value.getTimeOfLastWeighedTransaction() != null)
			{
				if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
					time = value.getTimeOfLastWeighedTransaction();
			}

		}
		return time;
	}

	public boolean isCompressed()
	{
		return compressed;
	}

	public PackingSession<J> setCompressed(boolean compressed)
	{
		this.compressed = compressed;
		return this;
	}

	public UUID getTimeSheetsResourceId()
	{
		return timeSheetsResourceId;
	}

	public PackingSession<J> setTimeSheetsResourceId(UUID timeSheetsResourceId)
	{
		this.timeSheetsResourceId = timeSheetsResourceId;
		return this;
	}

	/**
	 * Only formats the current local time; it does not assign the result to this session.
	 */
	public String generateSessionName()
	{
		return DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")
		                        .format(LocalDateTime.now());
	}

	/**
	 * Copy of the line values, so adding to or removing from the list does not change lineMap.
	 */
	public List<SessionLine> getLines()
	{
		return new ArrayList<>(getLineMap().values());
	}
}
