/*
 * Keeps running packing totals for three streams: barcode scans, scale weighings and waste. For
 * each stream it holds counts, kilograms, units, boxes, pallets and bonus figures, plus a TreeMap
 * of hourly totals whose values are the same self-typed subclass. The percentage getters work out
 * shares of weight from these fields. deduct removes one measurement unit from both the running
 * totals and the matching hour, using the farm's pack instruction to turn units into boxes and
 * pallets. zeroScale and zeroBarcode each reset one side, and the toMeasurementUnit methods
 * package the current totals as a new PackingMeasurementUnit. Setters return this cast to t so
 * calls can be chained on the subclass.
 */
package za.co.pelbeto.client.session.totals;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;

/**
 * A generic packing total type for barcode and scales counts across the operation
 *
 * @param <t>    An empty inherited totals type based on the extended class (for reverse generics going into the map)
 */
@Deprecated
public class TotalsType<t extends TotalsType<t>>
		implements Serializable
{

	private static final long serialVersionUID = 1L;


	/**
	 * The scanned fields belong to the barcode side and the weighed fields to the scales side.
	 * Waste weight is added to the denominator of both sides' percentages.
	 */
	protected int totalScannedCount;
	protected int totalWeighedCount;
	protected int totalWasteCount;
	protected double totalScannedWeight;
	protected double totalWeighedWeight;
	protected double totalWasteWeight;

	protected double scannedEkwCount;
	protected double weighedEkwCount;
	protected double scannedEkwEquivalent;
	protected double weighedEkwEquivalent;

	/**
	 * Only clear resets locks and target; zeroScale and zeroBarcode leave both unchanged.
	 */
	protected int locks;
	protected double target;

	protected double scannedBonusEkw;
	protected double scannedBonusCents;
	protected double weighedBonusEkw;
	protected double weighedBonusCents;

	protected int weighedUnits;
	protected double weighedBoxes;
	protected double weighedPallets;

	protected int scannedUnits;
	protected double scannedBoxes;
	protected double scannedPallets;

	/**
	 * No reset method touches these four timestamps. Only their setters change them.
	 */
	protected OffsetDateTime timeOfFirstWeighedTransaction;
	protected OffsetDateTime timeOfFirstScannedTransaction;
	protected OffsetDateTime timeOfLastWeighedTransaction;
	protected OffsetDateTime timeOfLateScannedTransaction;
	/**
	 * deduct finds entries by a unit's created date truncated to the hour, so keys are expected to
	 * be hour-truncated. Each value holds the same fields as this object, limited to that hour.
	 */
	protected TreeMap<OffsetDateTime, t> perHourTotals = new TreeMap<>();

	/**
	 * Staff numbers involved, keyed by barcode (true) or scales (false)
	 */
	private Map<Boolean, Set<Integer>> staffInvolved;


	/**
	 * Get's the waste percentage of the scales for the day calculated
	 *
	 * @return
	 */
	public double getWastePercentageScale()
	{
		// Passing false selects the scales side, which uses totalWeighedWeight.
		return getWastePercentage(false);
	}

	/**
	 * get's the waste percentage of the barcode for the day calculated
	 *
	 * @return
	 */
	public double getWastePercentageBarcode()
	{
		return getWastePercentage(true);
	}

	/**
	 * get's the weight percentage of the packing scales for the day calculated
	 *
	 * @return
	 */
	public double getWeightPercentageScale()
	{
		return getWeightPercentage(false);
	}

	/**
	 * get's the weight percentage of the packing barcode for the day calculated
	 *
	 * @return
	 */
	public double getWeightPercentageBarcode()
	{
		return getWeightPercentage(true);
	}


	/**
	 * Get's the calculated waste
	 *
	 * @param barcode
	 * @return
	 */
	public double getWastePercentage(boolean barcode)
	{
		// For example, weighed 90 kg and waste 10 kg give totalKg 100, so the result is 10.0. The
		// zero check returns 0.0 instead of NaN when nothing has been recorded.
		double totalKg = (barcode ? totalScannedWeight : totalWeighedWeight) + totalWasteWeight;
		if (totalKg == 0)
		{
			return 0.0;
		}
		else
		{
			return (totalWasteWeight / totalKg) * 100;
		}
	}


	/**
	 * Gets a calculated weight percentage
	 *
	 * @param barcode
	 * @return
	 */
	private double getWeightPercentage(boolean barcode)
	{
		// The denominator is the same as in getWastePercentage, so for one side the two results
		// add up to 100 whenever totalKg is not zero. The earlier example gives 90.0 here.
		double totalKg = (barcode ? totalScannedWeight : totalWeighedWeight) + totalWasteWeight;
		if (totalKg == 0)
		{
			return 0.0;
		}
		else
		{
			return ((barcode ? totalScannedWeight : totalWeighedWeight) / totalKg) * 100;
		}
	}


	/**
	 * Empties perHourTotals and resets every accumulator, but keeps the timestamps and
	 * staffInvolved. zeroOut differs: it keeps the hourly entries and zeroes their fields.
	 */
	public void clear()
	{
		totalWeighedWeight = 0;
		totalScannedWeight = 0;
		totalWeighedCount = 0;
		totalScannedCount = 0;

		totalWasteWeight = 0.0;
		totalWasteCount = 0;

		scannedEkwCount = 0.0;
		weighedEkwCount = 0.0;
		scannedEkwEquivalent = 0;
		weighedEkwEquivalent = 0;
		target = 0.0;

		locks = 0;

		scannedBonusEkw = 0.0;
		scannedBonusCents = 0.0;
		weighedBonusEkw = 0.0;
		weighedBonusCents = 0.0;

		weighedUnits = 0;
		weighedBoxes = 0.0;
		weighedPallets = 0.0;

		scannedUnits = 0;
		scannedBoxes = 0.0;
		scannedPallets = 0.0;

		perHourTotals.clear();
	}

	public int getTotalScannedCount()
	{
		return totalScannedCount;
	}

	public t setTotalScannedCount(int totalScannedCount)
	{
		this.totalScannedCount = totalScannedCount;
		// This unchecked cast is valid only when the subclass names itself as t, as in class X
		// extends TotalsType<X>. The same holds for every setter.
		return (t) this;
	}

	public int getTotalWeighedCount()
	{
		return totalWeighedCount;
	}

	public t setTotalWeighedCount(int totalWeighedCount)
	{
		this.totalWeighedCount = totalWeighedCount;
		return (t) this;
	}

	public int getTotalWasteCount()
	{
		return totalWasteCount;
	}

	public t setTotalWasteCount(int totalWasteCount)
	{
		this.totalWasteCount = totalWasteCount;
		return (t) this;
	}

	public double getTotalScannedWeight()
	{
		return totalScannedWeight;
	}

	public t setTotalScannedWeight(double totalScannedWeight)
	{
		this.totalScannedWeight = totalScannedWeight;
		return (t) this;
	}

	public double getTotalWeighedWeight()
	{
		return totalWeighedWeight;
	}

	public t setTotalWeighedWeight(double totalWeighedWeight)
	{
		this.totalWeighedWeight = totalWeighedWeight;
		return (t) this;
	}

	public double getTotalWasteWeight()
	{
		return totalWasteWeight;
	}

	public t setTotalWasteWeight(double totalWasteWeight)
	{
		this.totalWasteWeight = totalWasteWeight;
		return (t) this;
	}

	public double getScannedEkwCount()
	{
		return scannedEkwCount;
	}

	public t setScannedEkwCount(double scannedEkwCount)
	{
		this.scannedEkwCount = scannedEkwCount;
		return (t) this;
	}

	public double getWeighedEkwCount()
	{
		return weighedEkwCount;
	}

	public t setWeighedEkwCount(double weighedEkwCount)
	{
		this.weighedEkwCount = weighedEkwCount;
		return (t) this;
	}

	/**
	 * The primitive field is autoboxed, so the Double returned is never null.
	 */
	public Double getScannedEkwEquivalent()
	{
		return scannedEkwEquivalent;
	}

	public t setScannedEkwEquivalent(double scannedEkwEquivalent)
	{
		this.scannedEkwEquivalent = scannedEkwEquivalent;
		return (t) this;
	}

	public double getWeighedEkwEquivalent()
	{
		return weighedEkwEquivalent;
	}

	public t setWeighedEkwEquivalent(double weighedEkwEquivalent)
	{
		this.weighedEkwEquivalent = weighedEkwEquivalent;
		return (t) this;
	}


	public int getLocks()
	{
		return locks;
	}

	public t setLocks(int locks)
	{
		this.locks = locks;
		return (t) this;
	}

	public double getTarget()
	{
		return target;
	}

	public t setTarget(double target)
	{
		this.target = target;
		return (t) this;
	}


	public double getScannedBonusEkw()
	{
		return scannedBonusEkw;
	}

	public t setScannedBonusEkw(double scannedBonusEkw)
	{
		this.scannedBonusEkw = scannedBonusEkw;
		return (t) this;
	}

	public double getScannedBonusCents()
	{
		return scannedBonusCents;
	}

	public t setScannedBonusCents(double scannedBonusCents)
	{
		this.scannedBonusCents = scannedBonusCents;
		return (t) this;
	}

	public double getWeighedBonusEkw()
	{
		return weighedBonusEkw;
	}

	public t setWeighedBonusEkw(double weighedBonusEkw)
	{
		this.weighedBonusEkw = weighedBonusEkw;
		return (t) this;
	}

	public double getWeighedBonusCents()
	{
		return weighedBonusCents;
	}

	public t setWeighedBonusCents(double weighedBonusCents)
	{
		this.weighedBonusCents = weighedBonusCents;
		return (t) this;
	}

	public int getWeighedUnits()
	{
		return weighedUnits;
	}

	public t setWeighedUnits(int weighedUnits)
	{
		this.weighedUnits = weighedUnits;
		return (t) this;
	}

	public double getWeighedBoxes()
	{
		return weighedBoxes;
	}

	public t setWeighedBoxes(double weighedBoxes)
	{
		this.weighedBoxes = weighedBoxes;
		return (t) this;
	}

	public double getWeighedPallets()
	{
		return weighedPallets;
	}

	public t setWeighedPallets(double weighedPallets)
	{
		this.weighedPallets = weighedPallets;
		return (t) this;
	}

	public int getScannedUnits()
	{
		return scannedUnits;
	}

	public t setScannedUnits(int scannedUnits)
	{
		this.scannedUnits = scannedUnits;
		return (t) this;
	}

	public double getScannedBoxes()
	{
		return scannedBoxes;
	}

	public t setScannedBoxes(double scannedBoxes)
	{
		this.scannedBoxes = scannedBoxes;
		return (t) this;
	}

	public double getScannedPallets()
	{
		return scannedPallets;
	}

	public t setScannedPallets(double scannedPallets)
	{
		this.scannedPallets = scannedPallets;
		return (t) this;
	}

	public OffsetDateTime getTimeOfFirstWeighedTransaction()
	{
		return timeOfFirstWeighedTransaction;
	}

	public t setTimeOfFirstWeighedTransaction(OffsetDateTime timeOfFirstWeighedTransaction)
	{
		this.timeOfFirstWeighedTransaction = timeOfFirstWeighedTransaction;
		return (t) this;
	}

	public OffsetDateTime getTimeOfFirstScannedTransaction()
	{
		return timeOfFirstScannedTransaction;
	}

	public t setTimeOfFirstScannedTransaction(OffsetDateTime timeOfFirstScannedTransaction)
	{
		this.timeOfFirstScannedTransaction = timeOfFirstScannedTransaction;
		return (t) this;
	}

	/**
	 * This returns the live map, so changes made by the caller change this object's hourly totals.
	 */
	public TreeMap<OffsetDateTime, t> getPerHourTotals()
	{
		return perHourTotals;
	}

	public t setPerHourTotals(TreeMap<OffsetDateTime, t> perHourTotals)
	{
		this.perHourTotals = perHourTotals;
		return (t) this;
	}

	public Set<Integer> getStaffInvolvedAll()
	{
		Set<Integer> output = new HashSet<>();
		// The result always includes -10111 alongside both sides' staff numbers, so it is never
		// empty and its size counts that entry.
		output.add(-10111);
		output.addAll(getStaffInvolved(true));
		output.addAll(getStaffInvolved(false));
		return output;
	}

	public Set<Integer> getStaffInvolved(boolean barcode)
	{
		// The map and each side's set are created on first use, so this never returns null. The
		// returned set is live: adding to it changes this object.
		if (staffInvolved == null)
		{
			staffInvolved = new HashMap<>();
		}
		if (!staffInvolved.containsKey(barcode))
		{
			staffInvolved.put(barcode, new HashSet<>());
		}
		return staffInvolved.get(barcode);
	}

	/**
	 * Each id goes through the single-id overload, and duplicates merge because the store is a
	 * Set. The return type is the raw TotalsType, not t.
	 */
	public TotalsType addStaffInvolved(boolean barcode, List<Integer> packingStaffId)
	{
		for (Integer staffNumber : packingStaffId)
		{
			addStaffInvolved(barcode, staffNumber);
		}
		return this;
	}

	public TotalsType addStaffInvolved(boolean barcode, Integer packingStaffId)
	{
		getStaffInvolved(barcode)
				.add(packingStaffId);
		return this;
	}

	/**
	 * Counts distinct staff numbers for one side; it returns 0 for a side that has none yet.
	 */
	public int getStaffCount(boolean barcode)
	{
		return getStaffInvolved(barcode).size();
	}

	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		return timeOfLastWeighedTransaction;
	}

	public t setTimeOfLastWeighedTransaction(OffsetDateTime timeOfLastWeighedTransaction)
	{
		this.timeOfLastWeighedTransaction = timeOfLastWeighedTransaction;
		return (t) this;
	}

	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		return timeOfLateScannedTransaction;
	}

	public t setTimeOfLateScannedTransaction(OffsetDateTime timeOfLateScannedTransaction)
	{
		this.timeOfLateScannedTransaction = timeOfLateScannedTransaction;
		return (t) this;
	}

	public Map<Boolean, Set<Integer>> getStaffInvolved()
	{
		if (staffInvolved == null)
		{
			staffInvolved = new HashMap<>();
		}
		return staffInvolved;
	}

	public t setStaffInvolved(Map<Boolean, Set<Integer>> staffInvolved)
	{
		this.staffInvolved = staffInvolved;
		return (t) this;
	}

	/**
	 * Does the same as addStaffInvolved(barcode, staffNumber) but returns t, so chaining keeps the
	 * subclass type.
	 */
	public t addStaffInvolvedToSession(boolean barcode, Integer staffNumber)
	{
		if (!getStaffInvolved().containsKey(barcode))
		{
			getStaffInvolved().put(barcode, new HashSet<>());
		}
		getStaffInvolved().get(barcode)
				.add(staffNumber);
		return (t) this;
	}

	/**
	 * Waste fields are cleared by zeroScale. Hourly entries are kept, with both sides zeroed
	 * inside each.
	 */
	public void zeroOut()
	{
		zeroScale();
		zeroBarcode();
	}

	/**
	 * The checks run in order: waste first, then barcode, and any other unit counts as scales.
	 * Only the barcode and scales branches call farm and intValue() on the pack instruction file
	 * number, so for those units that number must not be null.
	 */
	public void deduct(PackingMeasurementUnit measurementUnit, Farm<?> farm, PackingSession<?> packingSession)
	{
		if (measurementUnit.isWaste())
		{
			this.totalWasteCount -= measurementUnit.getCount();
			this.totalWasteWeight -= measurementUnit.getKgs();

			// The lookup uses TreeMap.get, which matches keys through OffsetDateTime.compareTo, so
			// the offset must match as well as the instant. A missing hour is skipped, while the
			// running totals are still reduced.
			t j = getPerHourTotals().get(measurementUnit.getCreatedDate().truncatedTo(ChronoUnit.HOURS));
			if (j != null)
			{
				j.totalWasteCount -= measurementUnit.getCount();
				j.totalWasteWeight -= measurementUnit.getKgs();
			}
		}
		else if (measurementUnit.isBarcode())
		{
			PackInstruction packInstruction = farm.getPackInstruction(measurementUnit.getPackInstructionFileNumber().intValue());

			this.totalScannedCount -= measurementUnit.getCount();
			this.totalScannedWeight -= measurementUnit.getKgs();

			this.scannedUnits -= measurementUnit.getCount();
			// Example: a count of 24 with 12 units per box removes 2.0 boxes, and with 480 units
			// per pallet removes 0.05 pallets. Dividing by 1.0 leaves the value unchanged. Because
			// the division is in double, a zero divisor gives Infinity instead of throwing.
			this.scannedBoxes -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerBox();
			this.scannedPallets -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerPallet();

			// Unlike the waste branch, this walks every hour entry and matches with isEqual, which
			// compares instants only. Each matching entry is changed.
			for (Map.Entry<OffsetDateTime, t> entry : getPerHourTotals().entrySet())
			{
				OffsetDateTime key = entry.getKey();
				if (!key.isEqual(measurementUnit.getCreatedDate().truncatedTo(ChronoUnit.HOURS)))
				{
					continue;
				}
				// The hourly value is converted by the injected object mapper to this object's
				// runtime class, then decremented and stored with entry.setValue. TreeMap entries
				// allow setValue while the map is being iterated.
				t j = (t) IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(entry.getValue(), this.getClass());
				j.totalScannedCount -= measurementUnit.getCount();
				j.totalScannedWeight -= measurementUnit.getKgs();

				j.scannedUnits -= measurementUnit.getCount();
				j.scannedBoxes -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerBox();
				j.scannedPallets -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerPallet();
				entry.setValue(j);
			}
		}
		else
		{
			// Every unit that is neither waste nor barcode ends up here, with the same box and
			// pallet arithmetic as the barcode branch.
			PackInstruction packInstruction = farm.getPackInstruction(measurementUnit.getPackInstructionFileNumber().intValue());

			this.totalWeighedCount -= measurementUnit.getCount();
			this.totalWeighedWeight -= measurementUnit.getKgs();

			this.weighedUnits -= measurementUnit.getCount();
			this.weighedBoxes -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerBox();
			this.weighedPallets -= ((double)measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerPallet();

			for (Map.Entry<OffsetDateTime, t> entry : getPerHourTotals().entrySet())
			{
				OffsetDateTime key = entry.getKey();
				if (!key.isEqual(measurementUnit.getCreatedDate().truncatedTo(ChronoUnit.HOURS)))
				{
					continue;
				}
				t j = (t) IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(entry.getValue(), this.getClass());
				j.totalWeighedCount -= measurementUnit.getCount();
				j.totalWeighedWeight -= measurementUnit.getKgs();

				j.weighedUnits -= measurementUnit.getCount();

				j.weighedBoxes -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerBox();
				j.weighedPallets -= ((double) measurementUnit.getCount() / 1.0) / (double) packInstruction.getUnitsPerPallet();
				entry.setValue(j);
			}
		}
	}

	/**
	 * Clears waste together with the scales side, and changes hourly entries in place. It leaves
	 * barcode fields, target, locks, timestamps and staff untouched.
	 */
	public void zeroScale()
	{
		totalWasteWeight = 0;
		totalWeighedWeight = 0;
		totalWasteCount = 0;
		totalWeighedCount = 0;
		weighedEkwCount = 0;
		weighedEkwEquivalent = 0;
		weighedBonusCents = 0;
		weighedBonusEkw = 0;
		weighedUnits = 0;
		weighedBoxes = 0;
		weighedPallets = 0;
		for (Map.Entry<OffsetDateTime, t> entry : perHourTotals.entrySet())
		{
			OffsetDateTime key = entry.getKey();
			t value = entry.getValue();

			value.totalWasteWeight = 0;
			value.totalWeighedWeight = 0;
			value.totalWasteCount = 0;
			value.totalWeighedCount = 0;
			value.weighedEkwCount = 0;
			value.weighedEkwEquivalent = 0;
			value.weighedBonusCents = 0;
			value.weighedBonusEkw = 0;
			value.weighedUnits = 0;
			value.weighedBoxes = 0;
			value.weighedPallets = 0;
		}
	}

	/**
	 * Resets only the barcode side. Waste stays as it is, so calling zeroScale too, as zeroOut
	 * does, is needed to clear everything.
	 */
	public void zeroBarcode()
	{
		totalScannedCount = 0;
		totalScannedWeight = 0;
		scannedEkwCount = 0;
		scannedEkwEquivalent = 0;
		scannedBonusCents = 0;
		scannedBonusEkw = 0;
		scannedPallets = 0;
		scannedBoxes = 0;
		scannedUnits = 0;
		for (Map.Entry<OffsetDateTime, t> entry : perHourTotals.entrySet())
		{
			OffsetDateTime key = entry.getKey();
			t value = entry.getValue();

			value.totalScannedCount = 0;
			value.totalScannedWeight = 0;
			value.scannedEkwCount = 0;
			value.scannedEkwEquivalent = 0;
			value.scannedBonusCents = 0;
			value.scannedBonusEkw = 0;
			value.scannedBoxes = 0;
			value.scannedPallets = 0;
			value.scannedUnits = 0;
		}
	}

	/**
	 * Creates a measurement unit with barcode or scales total
	 *
	 * @param barcode
	 * @return
	 */
	public PackingMeasurementUnit toMeasurementUnit(boolean barcode)
	{
		// Takes a snapshot of the running totals for one side, not of any hour. Each call gets a
		// new random id and the current time. The staff count comes from the same side's staff
		// set.
		PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
		measurementUnit.setId(UUID.randomUUID());
		measurementUnit.setStaffCountAtStation(getStaffCount(barcode));
		measurementUnit.setBarcode(barcode);
		measurementUnit.setCreatedDate(OffsetDateTime.now());
		if (barcode)
		{
			measurementUnit.setKgs(totalScannedWeight);
			measurementUnit.setCount(totalScannedCount);
		}
		else
		{
			measurementUnit.setKgs(totalWeighedWeight);
			measurementUnit.setCount(totalWeighedCount);
		}
		return measurementUnit;
	}


	/**
	 * Get the measurement of waste
	 *
	 * @return
	 */
	public PackingMeasurementUnit toMeasurementUnitWaste()
	{
		// Sets only the id, weight, count and waste flag. The barcode flag, created date and staff
		// count are not set here.
		PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
		measurementUnit.setId(UUID.randomUUID());
		measurementUnit.setKgs(totalWasteWeight);
		measurementUnit.setCount(totalWasteCount);
		measurementUnit.setWaste(true);
		return measurementUnit;
	}


}
