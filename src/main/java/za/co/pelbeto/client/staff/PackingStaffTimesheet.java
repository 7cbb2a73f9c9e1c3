/*
 * Holds one packer's shift at a station, with per-pack-instruction scale, barcode and waste
 * totals, and turns them into display text, sums, percentages and a cached arrangement key. Totals
 * entries are created on demand through getScaleResult and getBarcodeResult, keyed by pack
 * instruction id, while waste lives under one fixed key reached through getWasteResult. The map
 * getters rebuild a missing map, so the summing methods always iterate a non-null map.
 * setStaffMultiplier only reaches entries that exist when it is called, so it must run after the
 * entries are created. Rendering depends on the renderValues and renderForBarcode flags.
 */
package za.co.pelbeto.client.staff;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.io.Serial;
import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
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
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.constants.MessageFormats;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(
        ignoreUnknown = true,
        value = {"inspection"}
)
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonIdentityInfo(
        generator = ObjectIdGenerators.PropertyGenerator.class,
        property = "id"
)
public class PackingStaffTimesheet extends FarmClient<PackingStaffTimesheet> implements Comparable<PackingStaffTimesheet>, IJsonRepresentation<PackingStaffTimesheet>, Serializable
{
	@Serial
	private static final long serialVersionUID = 1L;
	// Sole basis of equals and hashCode, and of the Jackson object identity declared on the class.
	private UUID id;

	private String packingStaffName;
	private OffsetDateTime startDateTime;
	private OffsetDateTime endDateTime;
	// Cached key filled on the first call to toArrangementTypeValue and returned unchanged after
	// that.
	private String arrangementTypeValue;
	private Integer staffMemberNumber;
	private Integer stationNumber;
	private UUID packingSessionId;
	// Keyed by pack instruction id, as getBarcodeResult and getScaleResult insert them; the same
	// holds for scaleResults below.
	private Map<UUID, BarcodeTotalsType> barcodeResults = new HashMap<>();
	private Map<UUID, ScaleTotalsType> scaleResults = new HashMap<>();
	// Normally holds a single entry under the fixed key used by getWasteResult.
	private Map<UUID, WasteTotalsType> wasteResults = new HashMap<>();
	// Not written by Jackson, so it is lost on a JSON round trip.
	@JsonIgnore
	private String changeType;
	// With renderForBarcode below, chooses which text getDescription returns.
	private boolean renderValues;
	private boolean renderForBarcode;

	@Getter
	@Setter
	@Accessors(chain = true)
	private String backgroundColor;
	@Getter
	@Setter
	@Accessors(chain = true)
	private String foregroundColor;

	// Insertion-ordered and duplicate-free; read out as a list by getClassName.
	private Set<String> appliedClasses = new LinkedHashSet<>();

	// Pushes the multiplier onto every totals entry present in the three maps at this moment;
	// entries added afterwards keep their own multiplier.
	public PackingStaffTimesheet setStaffMultiplier(int staffMultiplier)
	{
		scaleResults.forEach((key, value) -> value.setStaffMultiplier(staffMultiplier));
		barcodeResults.forEach((key, value) -> value.setStaffMultiplier(staffMultiplier));
		wasteResults.forEach((key, value) -> value.setStaffMultiplier(staffMultiplier));
		return this;
	}

	// Resolves the arrangements service from the Guice context and looks up the arrangement by
	// this timesheet's id inside the given reactive session.
	public Uni<IArrangement<?, ?>> getDb(Mutiny.Session session)
	{
		return IGuiceContext.get(IArrangementsService.class)
		                    .find(session, this.id);
	}

	// Copies only the arrangement's id; the cast needs that id to be a UUID or it throws
	// ClassCastException.
	public PackingStaffTimesheet setDb(IArrangement<?, ?> db)
	{
		this.id = (UUID) db.getId();
		return this;
	}

	// Builds the key once from session id, station, staff number and ISO start with offset, joined
	// by "||", e.g. "S||3||12||<start>"; later calls return the cached value, even if passed a
	// different session.
	public String toArrangementTypeValue(PackingSession session)
	{
		if (arrangementTypeValue == null)
		{
			// A null station or staff number is written as "null", and an unset start formats as
			// OffsetDateTime.MIN.
			arrangementTypeValue = session.getId() + "||" +
			                       getStationNumber() + "||" +
			                       getStaffMemberNumber() + "||" +
			                       getStartDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
		}
		return arrangementTypeValue;
	}

	// Reads the field, not getStartDateTime, so there is no MIN fallback here and a null start
	// throws NullPointerException.
	public OffsetDateTime startTimeAtSecond()
	{
		return startDateTime.truncatedTo(ChronoUnit.SECONDS);
	}

	public OffsetDateTime endTimeAtSecond()
	{
		return endDateTime.truncatedTo(ChronoUnit.SECONDS);
	}

	// Orders by station, then staff number, with nulls first for both, then by start; the start
	// comparison cannot see null because getStartDateTime substitutes MIN. Equality uses only the
	// id, so two timesheets can compare as 0 yet be unequal.
	@Override
	public int compareTo(PackingStaffTimesheet o)
	{
		return Comparator.comparing(PackingStaffTimesheet::getStationNumber, Comparator.nullsFirst(Comparator.<Integer>naturalOrder()))
		                 .thenComparing(PackingStaffTimesheet::getStaffMemberNumber, Comparator.nullsFirst(Comparator.<Integer>naturalOrder()))
		                 .thenComparing(PackingStaffTimesheet::getStartDateTime)
		                 .compare(this, o);
	}

	@Override
	public UUID getId()
	{
		return id;
	}

	public PackingStaffTimesheet setId(UUID id)
	{
		this.id = id;
		return this;
	}

	// Same text as getDescription, so it follows the render flags.
	public String getName()
	{
		return getDescription();
	}

	// Without renderValues this returns "name (start to end)"; otherwise it hands over to the
	// barcode or scale variant.
	public String getDescription()
	{
		String stationStr = "";
		// String.valueOf turns a missing name into the text "null" rather than failing.
		String staffStr = String.valueOf(getPackingStaffName());
		String startStr = MessageFormats.eventTimeDateTimeFormatter.format(getStartDateTime());

		OffsetDateTime endDateTime = getEndDateTime();
		// Stays "open" only when both start and end are unset, because otherwise getEndDateTime
		// falls back to start plus one day.
		String endStr = "open";
		if (endDateTime != null)
		{
			endStr = MessageFormats.eventTimeDateTimeFormatter.format(endDateTime);
		}

		String description = staffStr + " (" + startStr + " to " + endStr + ")";

		if (!renderValues)
			return description;

		if (renderForBarcode)
		{
			return getDescriptionBarcode();
		}

		return getDescriptionScale();
	}


	// Scale text with the weighed EKW sum in brackets; the end always comes from getEndDateTime,
	// so an unset end shows as start plus one day rather than "open".
	@JsonProperty
	public String getDescriptionScale()
	{
		String stationStr = getStationNumber() == null ? "?" :
				MessageFormats.stationNumberFormat.format(getStationNumber());

		return getPackingStaffName() + " " +
		       "(" +
		       MessageFormats.eventTimeDateTimeFormatter.format(getStartDateTime()) +
		       " to " +
		       MessageFormats.eventTimeDateTimeFormatter.format(getEndDateTime()) +
		       ") [" +
		       MessageFormats.numbersDecimalsFormat.format(getWeighedEkwCount()) + "] EKW";
	}
	// Barcode text with a station prefix ("?" when the station is unset) and the scanned EKW sum.
	@JsonProperty
	public String getDescriptionBarcode()
	{
		String stationStr = getStationNumber() == null ? "?" :
				MessageFormats.stationNumberFormat.format(getStationNumber());
		OffsetDateTime endDateTime = getEndDateTime();
		String endStr = "open";
		// An end that is unset or still in the future is shown as "open", e.g. a defaulted end of
		// start plus one day reads "open" until that time passes.
		if (endDateTime != null && !endDateTime.isAfter(OffsetDateTime.now()))
		{
			endStr = MessageFormats.eventTimeDateTimeFormatter.format(endDateTime);
		}

		return "Station " + stationStr + " - " + getPackingStaffName() + " " +
		       "(" +
		       MessageFormats.eventTimeDateTimeFormatter.format(getStartDateTime()) +
		       " to " +
		       endStr +
		       ") [" +
		       MessageFormats.numbersDecimalsFormat.format(getScannedEkwCount()) + "] EKW";
	}


	// Substitutes OffsetDateTime.MIN for a missing start so that comparisons and formatting always
	// get a value.
	public OffsetDateTime getStartDateTime()
	{
		if (startDateTime == null)
			return OffsetDateTime.MIN;

		return startDateTime;
	}

	public PackingStaffTimesheet setStartDateTime(OffsetDateTime startDateTime)
	{
		this.startDateTime = startDateTime;
		return this;
	}

	// A missing end defaults to one day after the start, e.g. a 07:00 start gives 07:00 the next
	// day; null comes back only when the start is also unset.
	public OffsetDateTime getEndDateTime()
	{
		if (endDateTime == null)
		{
			if (startDateTime == null)
				return null;
			else
				return getStartDateTime().plusDays(1);
		}
		return endDateTime;
	}

	// A null argument is ignored apart from a console message, so once an end is set it cannot be
	// cleared through this setter.
	public PackingStaffTimesheet setEndDateTime(OffsetDateTime endDateTime)
	{
		if (endDateTime == null)
		{
			System.out.println("Invalid set to end date time");
			return this;
		}
		this.endDateTime = endDateTime;
		return this;
	}

	public String getArrangementTypeValue()
	{
		return arrangementTypeValue;
	}

	public PackingStaffTimesheet setArrangementTypeValue(String arrangementTypeValue)
	{
		this.arrangementTypeValue = arrangementTypeValue;
		return this;
	}

	public Integer getStaffMemberNumber()
	{
		return staffMemberNumber;
	}

	public PackingStaffTimesheet setStaffMemberNumber(Integer staffMemberNumber)
	{
		this.staffMemberNumber = staffMemberNumber;
		return this;
	}

	public Integer getStationNumber()
	{
		return stationNumber;
	}

	public PackingStaffTimesheet setStationNumber(Integer stationNumber)
	{
		this.stationNumber = stationNumber;
		return this;
	}

	public String getChangeType()
	{
		return changeType;
	}

	public PackingStaffTimesheet setChangeType(String changeType)
	{
		this.changeType = changeType;
		return this;
	}

	public UUID getPackingSessionId()
	{
		return packingSessionId;
	}

	public PackingStaffTimesheet setPackingSessionId(UUID packingSessionId)
	{
		this.packingSessionId = packingSessionId;
		return this;
	}

	// Returns a new list copy in insertion order, so changes to it do not reach appliedClasses.
	public List<String> getClassName()
	{
		return new ArrayList<>(appliedClasses);
	}

	public PackingStaffTimesheet addAppliedClassName(String className)
	{
		this.appliedClasses.add(className);
		return this;
	}

	public PackingStaffTimesheet clearAppliedClasses()
	{
		this.appliedClasses.clear();
		return this;
	}

	// Compares only ids, so two timesheets that both have a null id are equal.
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof PackingStaffTimesheet))
		{
			return false;
		}

		PackingStaffTimesheet timesheet = (PackingStaffTimesheet) o;

		return Objects.equals(getId(), timesheet.getId());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getId());
	}

	public String getPackingStaffName()
	{
		return packingStaffName;
	}

	public PackingStaffTimesheet setPackingStaffName(String packingStaffName)
	{
		this.packingStaffName = packingStaffName;
		return this;
	}

	// Waste as a share of scale plus waste kg, e.g. 90 kg weighed and 10 kg waste gives 10 / 100 *
	// 100 = 10%; zero scale kg returns 0 even when waste exists.
	public double getScaleWastePercentage()
	{
		double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
		double totalKg = getScaleTotalKg();
		if (totalKg == 0)
			return 0;
		return getWasteTotalKg() / totalWeighedWeight * 100;
	}

	// Same formula with barcode kg in place of scale kg, and the same 0 result when barcode kg is
	// zero.
	public double getBarcodeWastePercentage()
	{
		double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
		double totalKg = getBarcodeTotalKg();
		if (totalKg == 0)
			return 0;
		return getWasteTotalKg() / totalWeighedWeight * 100;
	}


	// Sums unit weighed kg over every barcode entry; an empty map gives 0.0.
	public double getBarcodeTotalKg()
	{
		double unitWeight = 0.0;
		for (var value : getBarcodeResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	// Reads only the entry for the given pack instruction id and returns 0 when there is none; the
	// farm argument takes no part in the result.
	public double getBarcodeTotalKg(Farm<?> farm, UUID packInstructionId)
	{
		if (getBarcodeResults().containsKey(packInstructionId))
		{
			return getBarcodeResults().get(packInstructionId)
			                          .getUnitWeighedKg();
		}
		return 0;
	}

	// Replaces a null map, which the setter allows, with an empty one, so callers never see null;
	// the scale getter below does the same.
	public Map<UUID, BarcodeTotalsType> getBarcodeResults()
	{
		if (barcodeResults == null)
		{
			barcodeResults = new HashMap<>();
		}
		return barcodeResults;
	}

	public PackingStaffTimesheet setBarcodeResults(Map<UUID, BarcodeTotalsType> barcodeResults)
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

	public PackingStaffTimesheet setScaleResults(Map<UUID, ScaleTotalsType> scaleResults)
	{
		this.scaleResults = scaleResults;
		return this;
	}


	public PackingStaffTimesheet setWasteResults(Map<UUID, WasteTotalsType> wasteResults)
	{
		this.wasteResults = wasteResults;
		return this;
	}

	// When the map is null it is rebuilt with one fresh waste entry under the fixed key, not left
	// empty.
	public Map<UUID, WasteTotalsType> getWasteResults()
	{
		if (wasteResults == null)
		{
			wasteResults = new HashMap<>();
			wasteResults.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());
		}
		return wasteResults;
	}

	// Seeds the fixed-key entry only when the map is empty; a map holding other keys but not that
	// one makes this return null.
	public WasteTotalsType getWasteResult()
	{
		if (getWasteResults().isEmpty())
			getWasteResults().put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());
		return getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000"));
	}

	public double getTotalWeighedWeight()
	{
		double output = 0.0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalWeighedWeight();
		}
		return output;
	}

	public double getTotalWeighedCount()
	{
		double output = 0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalWeighedCount();
		}
		return output;
	}

	public double getTotalScannedWeight()
	{
		double output = 0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalScannedWeight();
		}
		return output;
	}

	// Accumulates in a double and truncates to int at the end, so fractional counts are cut off,
	// e.g. 2.5 + 1.2 gives 3.
	public int getTotalScannedCount()
	{
		double output = 0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalScannedCount();
		}
		return (int) output;
	}


	// Unlike getWasteTotalKg, this sums every entry in the waste map rather than reading only the
	// fixed-key entry.
	public double getTotalWasteWeight()
	{
		double output = 0;

		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalWasteWeight();
		}
		return output;
	}

	public double getTotalWasteCount()
	{
		double output = 0;

		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			output += value.getTotalWasteCount();
		}
		return output;
	}

	// Target EKW multiplied by the bonus structure's target-reach figure, e.g. a target of 5 with
	// a reach of 12 gives 60.
	public double getTargetKg()
	{
		double output = 0;
		output += getWasteResult().getTarget() * getWasteResult().getBonusStructure().getTargetReachEKW();
		return output;
	}

	public double getTargetEkw()
	{
		double output = 0;
		output += getWasteResult().getTarget();
		return output;
	}

	// Same sum as getScaleTotalEkwCount; the scale description shows this value.
	public double getWeighedEkwCount()
	{
		double output = 0;
		for (var value : getScaleResults().values())
		{
			output += value.getWeighedEkwCount();
		}
		return output;
	}

	// Same sum as getBarcodeTotalEkwCount; the barcode description shows this value.
	public double getScannedEkwCount()
	{
		double output = 0;
		for (var value : getBarcodeResults().values())
		{
			output += value.getScannedEkwCount();
		}
		return output;
	}

	public double getWeighedBonusCents()
	{
		double output = 0;
		for (var value : getScaleResults().values())
		{
			output += value.getWeighedBonusCents();
		}
		return output;
	}

	public double getScannedBonusCents()
	{
		double output = 0;
		for (var value : getBarcodeResults().values())
		{
			output += value.getScannedBonusCents();
		}
		return output;
	}

	public double getWeighedEkwEquivalent()
	{
		double output = 0;
		for (var value : getScaleResults().values())
		{
			output += value.getWeighedEkwEquivalent();
		}
		return output;
	}

	public double getScannedEkwEquivalent()
	{
		double output = 0;
		for (var value : getBarcodeResults().values())
		{
			output += value.getScannedEkwEquivalent();
		}
		return output;
	}

	public double getWeighedBonusEkw()
	{
		double output = 0;
		for (var value : getScaleResults().values())
		{
			output += value.getWeighedBonusEkw();
		}
		return output;
	}

	public double getScannedBonusEkw()
	{
		double output = 0;
		for (var value : getBarcodeResults().values())
		{
			output += value.getScannedBonusEkw();
		}
		return output;
	}

	public int getBarcodeTotalCount()
	{
		int unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getUnitCount();
		}
		return unitCount;
	}

	public double getBarcodeTotalBoxes()
	{
		double unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBoxes();
		}
		return unitCount;
	}

	public double getBarcodeTotalPallets()
	{
		double unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getScannedPallets();
		}
		return unitCount;
	}

	public double getBarcodeTotalEkwCount()
	{
		double unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getScannedEkwCount();
		}
		return unitCount;
	}

	// Sums the kg-based EKW equivalent of each barcode entry, which can differ from
	// getScannedEkwEquivalent because it reads a different per-entry value.
	public double getBarcodeTotalEkwEquivalent()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults()
				.values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}

	public double getBarcodeTotalBonusCents()
	{
		double unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusCents();
		}
		return unitCount;
	}

	public double getBarcodeTotalBonusEkw()
	{
		double unitCount = 0;
		for (var value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusEkw();
		}
		return unitCount;
	}

	public double getScaleTotalBoxes()
	{
		double unitCount = 0.0;
		for (ScaleTotalsType value : getScaleResults()
				.values())
		{
			unitCount += value.getWeighedBoxes();
		}
		return unitCount;
	}

	public double getScaleTotalPallets()
	{
		double unitCount = 0.0;
		for (ScaleTotalsType value : getScaleResults()
				.values())
		{
			unitCount += value.getWeighedPallets();
		}
		return unitCount;
	}

	public double getScaleTotalEkwCount()
	{
		double unitCount = 0.0;
		for (ScaleTotalsType value : getScaleResults()
				.values())
		{
			unitCount += value.getWeighedEkwCount();
		}
		return unitCount;
	}

	public double getScaleTotalEkwEquivalent()
	{
		double unitCount = 0.0;
		for (ScaleTotalsType value : getScaleResults()
				.values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}

	public double getScaleTotalKg()
	{
		double unitWeight = 0.0;
		for (var value : getScaleResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}

	// Returns 0 when no scale entry exists for that pack instruction id; getScaleTotalCount(UUID)
	// below follows the same rule.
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
		for (var value : getScaleResults().values())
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

	public double getScaleTotalBonusCents()
	{
		double unitCount = 0;
		for (var value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusCents();
		}
		return unitCount;
	}

	public double getScaleTotalBonusEkw()
	{
		double unitCount = 0;
		for (var value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusEkw();
		}
		return unitCount;
	}


	// Reads only the fixed-key waste entry through getWasteResult, so any other entries in the
	// waste map are not counted here.
	public double getWasteTotalKg()
	{
		return getWasteResult().getUnitWeighedKg();
	}

	public double getWasteTotalCount()
	{
		return getWasteResult().getUnitCount();
	}

	// Latest weighed time across all scale entries, skipping entries with no time, then compared
	// with the waste entry's time; e.g. scale times 09:00 and 10:30 with waste at 11:00 give
	// 11:00, and null comes back only when none of them has a time.
	@JsonProperty
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			var key = entry.getKey();
			var total = entry.getValue();
			if (total.getTimeOfLastWeighedTransaction() == null)
				continue;
			if (time == null || time.isBefore(total.getTimeOfLastWeighedTransaction()))
				time = total.getTimeOfLastWeighedTransaction();
		}
		// Waste time counts only when it is later than the scale maximum, or when no scale entry
		// had a time.
		if (time != null)
		{
			if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
			{
				if (getWasteResult().getTimeOfLastWeighedTransaction().isAfter(time))
				{
					time = getWasteResult().getTimeOfLastWeighedTransaction();
				}
			}
		}
		else if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
		{
			time = getWasteResult().getTimeOfLastWeighedTransaction();
		}

		return time;

	}

	// Latest time across barcode entries only, read through each entry's
	// getTimeOfLastWeighedTransaction; waste times are not considered, and null comes back when no
	// entry has a time.
	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			var key = entry.getKey();
			var value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() == null)
				continue;
			if (time == null || time.isBefore(value.getTimeOfLastWeighedTransaction()))
				time = value.getTimeOfLastWeighedTransaction();
		}
		return time;

	}

	// Get-or-create: a missing entry is built for the pack instruction and stored under its id, so
	// calling this changes barcodeResults.
	public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction)
	{
		BarcodeTotalsType barcodeTotalsType = getBarcodeResults().get(packInstruction.getId());
		if (barcodeTotalsType == null)
		{
			barcodeTotalsType = new BarcodeTotalsType();
			barcodeTotalsType.setPackInstruction(packInstruction);
			getBarcodeResults()
					.put(packInstruction.getId(), barcodeTotalsType);
		}
		// An existing entry whose file number reads 0 gets the pack instruction attached again, so
		// later reads of that entry see the current instruction's data.
		if (barcodeTotalsType.getPackInstructionFileNumber() == 0)
		{
			barcodeTotalsType.setPackInstruction(packInstruction);
		}
		return barcodeTotalsType;
	}

	// Scale counterpart of getBarcodeResult, with the same create-and-store behaviour and the same
	// re-attach when the file number reads 0.
	public ScaleTotalsType getScaleResult(PackInstruction packInstruction)
	{
		ScaleTotalsType scaleTotalsType = getScaleResults().get(packInstruction.getId());
		if (scaleTotalsType == null)
		{
			scaleTotalsType = new ScaleTotalsType();
			scaleTotalsType.setPackInstruction(packInstruction);
			getScaleResults()
					.put(packInstruction.getId(), scaleTotalsType);
		}
		if (scaleTotalsType.getPackInstructionFileNumber() == 0)
		{
			scaleTotalsType.setPackInstruction(packInstruction);
		}
		return scaleTotalsType;
	}

	public boolean isRenderValues()
	{
		return renderValues;
	}

	public PackingStaffTimesheet setRenderValues(boolean renderValues)
	{
		this.renderValues = renderValues;
		return this;
	}

	public boolean isRenderForBarcode()
	{
		return renderForBarcode;
	}

	public PackingStaffTimesheet setRenderForBarcode(boolean renderForBarcode)
	{
		this.renderForBarcode = renderForBarcode;
		return this;
	}
}
