/*
 * Accumulates a packing session's totals from individual measurement units, both across the whole
 * session and in per-hour buckets. updateTotals is the entry point. It finds or creates the bucket
 * for the measurement's hour, stamps the first and last transaction times, and then routes the
 * measurement to the waste, barcode or scale processor. Each processor updates the session-wide
 * fields and the same fields on that hour's bucket. The barcode and scale paths need the farm to
 * resolve the measurement's pack instruction for unit weight, box and pallet sizes.
 * configureStationTarget sets target separately from the bonus structure and the station's staff
 * count.
 */
package za.co.pelbeto.client.session.totals;

import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.representations.ICopyable;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class SessionTotals<J extends SessionTotals<J>>
		extends TotalsCalculator<J>
		implements IJsonRepresentation<J>, Serializable, ICopyable<J>
{

	/**
	 * The serial id
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Returns the absolute time to the last hour (for hour by hour piping and
	 * processing)
	 * 
	 * @param time
	 * @return
	 */
	private OffsetDateTime getTimeToHour(OffsetDateTime time) {
		// Drops minutes, seconds and nanos but keeps the offset, so 10:47:12+02:00 becomes
		// 10:00+02:00. Every measurement within the same hour therefore shares one per-hour key.
		return time.truncatedTo(ChronoUnit.HOURS);
	}

	/**
	 * Updates the session total based on the measurement in question. The totals
	 * per hour are updated as well.
	 * 
	 * @param pmu
	 *            The measurement unit to add
	 * @param packingSession
	 *            The packing session (required for bonus calculations)
	 * @param farm
	 *            The farm (required for farm instruction retrieval)
	 * @param staffCount
	 *            The total staff count in operation for this session
	 */
	public void updateTotals(
			PackingMeasurementUnit pmu,
			PackingSession<?> packingSession,
			Farm<?> farm,
			int staffCount)
	{
		// The hour bucket comes from the measurement's own created date, while the transaction
		// timestamps below use the current time.
		OffsetDateTime timeToHour = getTimeToHour(pmu.getCreatedDate());

		PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
		J perHour;
		// A new instance of the runtime class is fetched on every call. It is used only when this
		// hour has no bucket yet.
		SessionTotals<J> obj = (SessionTotals<J>) IGuiceContext.get(this.getClass());
		if (LinkedHashMap.class.isAssignableFrom(this.getClass()))
		{

		}
		try
		{
			// a per hour map that is not a TreeMap falls back to the new instance
			perHour = (J) ((TreeMap) getPerHourTotals()).getOrDefault(timeToHour, obj);
		} catch (Throwable T)
		{
			perHour = (J) obj;
		}

		// Putting the bucket back ensures a newly created one is stored before the processors look
		// it up by the same key. Those processors read it from the map, not from perHour.
		getPerHourTotals().put(timeToHour, perHour);

		// Waste is checked first, so a measurement flagged as both waste and barcode is counted
		// only as waste. Waste also moves the weighed-transaction timestamps.
		if (pmu.isWaste())
		{
			// The first-time fields are set only once, session-wide and per hour, while the
			// last-time fields move on every measurement.
			if (timeOfFirstWeighedTransaction == null)
			{
				timeOfFirstWeighedTransaction = OffsetDateTime.now();
			}
			timeOfLastWeighedTransaction = OffsetDateTime.now();
			if (perHour.timeOfFirstWeighedTransaction == null)
			{
				perHour.timeOfFirstWeighedTransaction = OffsetDateTime.now();
			}
			perHour.timeOfLastWeighedTransaction = OffsetDateTime.now();
			processWasteMeasurement(pmu, timeToHour);

		} else if (pmu.isBarcode())
		{
			if (timeOfFirstScannedTransaction == null)
			{
				timeOfFirstScannedTransaction = OffsetDateTime.now();
			}
			timeOfLateScannedTransaction = OffsetDateTime.now();
			if (perHour.timeOfFirstScannedTransaction == null)
			{
				perHour.timeOfFirstScannedTransaction = OffsetDateTime.now();
			}
			perHour.timeOfLateScannedTransaction = OffsetDateTime.now();
			processBarcodeMeasurement(pmu, timeToHour, bonusStructure, packingSession, farm, staffCount);

		} else
		{
			if (timeOfFirstWeighedTransaction == null)
			{
				timeOfFirstWeighedTransaction = OffsetDateTime.now();
			}
			timeOfLastWeighedTransaction = OffsetDateTime.now();
			if (perHour.timeOfFirstWeighedTransaction == null)
			{
				perHour.timeOfFirstWeighedTransaction = OffsetDateTime.now();
			}
			perHour.timeOfLastWeighedTransaction = OffsetDateTime.now();
			processScaleMeasurement(pmu, timeToHour, bonusStructure, packingSession, farm, staffCount);
		}
	}

	/**
	 * Processing waste transactions
	 * 
	 * @param pmu
	 * @param timeToHour
	 */
	protected void processWasteMeasurement(PackingMeasurementUnit pmu, OffsetDateTime timeToHour)
	{
		// Waste adds only to count and weight, both session-wide and in this hour's bucket. No
		// pack instruction or bonus data is involved.
		totalWasteCount += pmu.getCount();
		totalWasteWeight += pmu.getKgs();
		SessionTotals<J> st = getPerHourTotals().get(timeToHour);
		st.totalWasteCount += pmu.getCount();
		st.totalWasteWeight += pmu.getKgs();
	}

	/**
	 * Processes scale based measurements
	 */
	protected void processScaleMeasurement(
			PackingMeasurementUnit pmu,
			OffsetDateTime timeToHour,
			PackingSessionBonusStructureDTO bonusStructure,
			PackingSession<?> packingSession,
			Farm<?> farm,
			int staffCount)
	{
		// The pack instruction supplies unit weight, units per box and units per pallet. If the
		// farm has none for this file number, the dereferences below will fail.
		PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
		J currentHourEntrySessionResults = getPerHourTotals().get(timeToHour);
		totalWeighedCount += pmu.getCount();
		totalWeighedWeight += pmu.getKgs();
		double calculatedTotalCountEKW = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());
		weighedBonusEkw += pmu.getBonusEkw();
		weighedBonusCents += pmu.getBonusCents();
		weighedEkwCount += calculatedTotalCountEKW;
		// Assigned rather than added because it is recomputed from the running EKW total, so it
		// always reflects the whole session.
		weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, weighedEkwCount);
		weighedUnits += (pmu.getCount());
		weighedBoxes += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerBox());
		weighedPallets += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet());
		int lockouts = 0;
		if (pmu.getLockouts() > 0)
		{
			// The previous lock value has to be read before locks is overwritten below.
			int previousLockoutValue = getLocks();

			lockouts = (pmu.getLockouts() - previousLockoutValue);
		}
		// locks takes the measurement's reported value instead of a sum, so it holds the latest
		// lockout reading.
		locks = pmu.getLockouts();

		currentHourEntrySessionResults.totalWeighedCount += pmu.getCount();
		currentHourEntrySessionResults.totalWeighedWeight += pmu.getKgs();
		currentHourEntrySessionResults.weighedBonusEkw += pmu.getBonusEkw();
		currentHourEntrySessionResults.weighedBonusCents += pmu.getBonusCents();
		currentHourEntrySessionResults.weighedEkwCount += calculatedTotalCountEKW;
		// The hour bucket's equivalent is recomputed from its own running EKW count, not from the
		// session total.
		currentHourEntrySessionResults.weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure,
				currentHourEntrySessionResults.weighedEkwCount);
		currentHourEntrySessionResults.weighedUnits += (pmu.getCount());
		currentHourEntrySessionResults.weighedBoxes += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerBox());
		currentHourEntrySessionResults.weighedPallets += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet());

	}

	/**
	 * Processes barcode based measurements
	 * 
	 * @param pmu
	 * @param timeToHour
	 * @param bonusStructure
	 * @param packingSession
	 * @param farm
	 */
	protected void processBarcodeMeasurement(
			PackingMeasurementUnit pmu,
			OffsetDateTime timeToHour,
			PackingSessionBonusStructureDTO bonusStructure,
			PackingSession<?> packingSession,
			Farm<?> farm,
			int staffCount)
	{
		PackInstruction packInstruction = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
		J currentHourEntrySessionResults = getPerHourTotals().get(timeToHour);

		// This is integer division, so the remainder is dropped: 10 units at 4 per box counts 2
		// boxes. Pallets below use floating-point division instead. A units-per-box of zero throws
		// ArithmeticException here.
		int totalUnitsPerScan = pmu.getCount() / packInstruction.getUnitsPerBox();

		totalScannedCount += (pmu.getCount());
		totalScannedWeight += (pmu.getKgs());
		scannedUnits += (pmu.getCount());
		scannedBoxes += (totalUnitsPerScan);
		scannedPallets += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet());
		double calculateTotalCountEkw = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());
		scannedEkwCount += (calculateTotalCountEkw);
		// Recomputed from the running scanned EKW count on each call, in the same way as the scale
		// path.
		scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, scannedEkwCount);
		scannedBonusEkw += pmu.getBonusEkw();
		scannedBonusCents += pmu.getBonusCents();

		currentHourEntrySessionResults.totalScannedCount += (pmu.getCount());
		currentHourEntrySessionResults.totalScannedWeight += (pmu.getKgs());
		currentHourEntrySessionResults.scannedBonusEkw += pmu.getBonusEkw();
		currentHourEntrySessionResults.scannedBonusCents += pmu.getBonusCents();
		currentHourEntrySessionResults.scannedEkwCount += (calculateTotalCountEkw);
		currentHourEntrySessionResults.scannedEkwEquivalent = (calculateTotalEquivalentEkw(bonusStructure,
				currentHourEntrySessionResults.scannedEkwCount));
		currentHourEntrySessionResults.scannedUnits += (pmu.getCount());
		currentHourEntrySessionResults.scannedBoxes += (totalUnitsPerScan);
		currentHourEntrySessionResults.scannedPallets += (pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet());

	}

	public void configureStationTarget(PackingSessionBonusStructureDTO bonusStructure, Station<?> station)
	{
		int staffCountAtStationByTimesheets = station.getStaffCountAtStation();
		// Weight-based pay with a target that accumulates per staff scales the target by the staff
		// count from the station's timesheets.
		if (!bonusStructure.isPayPerInstructionUnit() && (!bonusStructure.isTargetDoesNotAccumulatePerStaff()))
		{
			target = (calculateStationTargetPerStaffKg(
					bonusStructure, staffCountAtStationByTimesheets));

		} else if (!bonusStructure.isPayPerInstructionUnit() && (bonusStructure.isTargetDoesNotAccumulatePerStaff()))
		{
			// Weight-based pay with a non-accumulating target uses one station target regardless
			// of staff.
			target = calculateStationTargetKg(bonusStructure);

		} else if (bonusStructure.isPayPerInstructionUnit())
		{
			// Pay-per-unit has no target, since every unit earns the bonus.
			target = 0d;
		} else
		{
			target = calculateStationTargetKg(bonusStructure);
		}

	}

}
