/*
 * Accumulates one staff member's packing totals from single measurements, split into a weighed
 * (scale) side and a scanned (barcode) side. Each process method looks up the pack instruction on
 * the farm by the measurement's file number. It adds to the running totals on this object and
 * makes the same additions to the per-hour entry for timeToHour, so the hourly entries sum to the
 * running totals. The update methods recompute bonus EKW and cents from the cumulative totals.
 * configureStationTarget sets the target from the bonus structure flags and the station's
 * timesheet staff count.
 */
package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class StaffResults extends StationResults<StaffResults>
{
	public StaffResults()
	{
		//For the Serialization Path
	}

	/**
	 * Identify the staff member these results belong to; the setters return this so they can be
	 * chained.
	 */
	private Integer staffNumber;
	private String  staffLastName;
	private String  staffFirstName;

	@Override
	protected void processScaleMeasurement(PackingMeasurementUnit pmu, OffsetDateTime timeToHour, PackingSessionBonusStructureDTO bonusStructure, PackingSession<?> packingSession, Farm<?> farm, int staffCount)
	{
		PackInstruction packInstruction                = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
		// The per-hour entry for timeToHour must already exist, because its fields are written
		// directly below; a missing entry ends in a NullPointerException.
		StaffResults    currentHourEntryStationResults = getPerHourTotals().get(timeToHour);

		totalWeighedCount += pmu.getCount();
		totalWeighedWeight += pmu.getKgs();

		// Converts this measurement's count into an EKW count from the pack instruction's unit
		// weight; the same value feeds both the running and the hourly totals.
		double calculatedTotalCountEKW = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());

		weighedBonusEkw += pmu.getBonusEkw();
		weighedBonusCents += pmu.getBonusCents();
		weighedEkwCount += calculatedTotalCountEKW;
		// The equivalent is recomputed from the cumulative EKW count rather than incremented, so
		// it always matches the running total.
		weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, weighedEkwCount);

		weighedUnits += pmu.getCount();
		// Dividing by 1.0 forces floating-point division so part boxes and pallets are kept: a
		// count of 30 at 12 units per box adds 2.5 boxes.
		weighedBoxes += pmu.getCount() / 1.0 / packInstruction.getUnitsPerBox();
		weighedPallets += pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet();

		int lockouts = 0;
		if (pmu.getLockouts() > 0)
		{
			int previousLockoutValue = getLocks();
			lockouts = pmu.getLockouts() - previousLockoutValue;
		}
		// locks is overwritten with the measurement's lockout value, not summed, so it holds the
		// latest value reported.
		this.locks = pmu.getLockouts();

		// The hourly entry gets exactly the same increments as the running totals above; change
		// both together or the hourly breakdown stops adding up.
		currentHourEntryStationResults.totalWeighedCount += pmu.getCount();
		currentHourEntryStationResults.totalWeighedWeight += pmu.getKgs();

		currentHourEntryStationResults.weighedBonusEkw += pmu.getBonusEkw();
		currentHourEntryStationResults.weighedBonusCents += pmu.getBonusCents();
		currentHourEntryStationResults.weighedEkwCount += calculatedTotalCountEKW;
		currentHourEntryStationResults.weighedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, currentHourEntryStationResults.weighedEkwCount);

		currentHourEntryStationResults.weighedUnits += pmu.getCount();
		currentHourEntryStationResults.weighedBoxes += pmu.getCount() / 1.0 / packInstruction.getUnitsPerBox();
		currentHourEntryStationResults.weighedPallets += pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet();
	}

	@Override
	protected void processBarcodeMeasurement(PackingMeasurementUnit pmu, OffsetDateTime timeToHour, PackingSessionBonusStructureDTO bonusStructure, PackingSession<?> packingSession, Farm<?> farm, int staffCount)
	{
		PackInstruction packInstruction                = farm.getPackInstruction(pmu.getPackInstructionFileNumber());
		StaffResults    currentHourEntryStationResults = getPerHourTotals().get(timeToHour);
		// Integer division keeps only full boxes: a scan of 30 units at 12 per box adds 2 boxes,
		// where the weighed path adds 2.5. A units-per-box of zero throws ArithmeticException
		// here.
		int             totalUnitsPerScan              = pmu.getCount() / packInstruction.getUnitsPerBox();
		totalScannedCount += pmu.getCount();
		totalScannedWeight += pmu.getKgs();

		scannedUnits += pmu.getCount();
		scannedBoxes += totalUnitsPerScan;
		scannedPallets += pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet();

		double calculateTotalCountEkw = calculateTotalCountEkw(bonusStructure, pmu.getCount(), packInstruction.getUnitWeight());

		scannedEkwCount += calculateTotalCountEkw;
		scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, scannedEkwCount);
		scannedBonusEkw += pmu.getBonusEkw();
		scannedBonusCents += pmu.getBonusCents();

		currentHourEntryStationResults.totalScannedCount += pmu.getCount();
		currentHourEntryStationResults.totalScannedWeight += pmu.getKgs();

		currentHourEntryStationResults.scannedBonusEkw += pmu.getBonusEkw();
		currentHourEntryStationResults.scannedBonusCents += pmu.getBonusCents();
		currentHourEntryStationResults.scannedEkwCount += calculateTotalCountEkw;
		currentHourEntryStationResults.scannedEkwEquivalent = calculateTotalEquivalentEkw(bonusStructure, currentHourEntryStationResults.scannedEkwCount);

		currentHourEntryStationResults.scannedUnits += pmu.getCount();
		currentHourEntryStationResults.scannedBoxes += totalUnitsPerScan;
		currentHourEntryStationResults.scannedPallets += pmu.getCount() / 1.0 / packInstruction.getUnitsPerPallet();
	}


	public Integer getStaffNumber()
	{
		return staffNumber;
	}

	public StaffResults setStaffNumber(Integer staffNumber)
	{
		this.staffNumber = staffNumber;
		return this;
	}

	public String getStaffLastName()
	{
		return staffLastName;
	}

	public StaffResults setStaffLastName(String staffLastName)
	{
		this.staffLastName = staffLastName;
		return this;
	}

	public String getStaffFirstName()
	{
		return staffFirstName;
	}

	public StaffResults setStaffFirstName(String staffFirstName)
	{
		this.staffFirstName = staffFirstName;
		return this;
	}

	@Override
	protected boolean updateBonusEkwAndCentsScale(PackingSessionBonusStructureDTO bonusStructure, PackInstruction packInstruction)
	{
		// Builds a synthetic measurement from the cumulative weighed count, kg and weighed-side
		// staff, with a fresh random id and the current time, so the bonus helpers run over the
		// whole weighed total as one measurement.
		PackingMeasurementUnit measurement = new PackingMeasurementUnit();
		measurement.setId(UUID.randomUUID());
		measurement.setGeneratedByString("Session Target Update Recalculation");
		measurement.setCreatedDate(OffsetDateTime.now());
		measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(false)));
		measurement.setStaffCountAtStation(getStaffCount(false));
		measurement.setBarcode(false);
		measurement.setCount(getTotalWeighedCount());
		measurement.setKgs(getTotalWeighedWeight());

		double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0.0);
		measurement.setBonusEkw(newBonusEkw);
		measurement.setBonusCents(getBonusCents(bonusStructure, measurement, packInstruction));
		// The results replace, rather than add to, the weighed bonus fields, so repeating the
		// recalculation does not double count; the method always returns true.
		setWeighedBonusCents(measurement.getBonusCents());
		setWeighedBonusEkw(measurement.getBonusEkw());
		return true;
	}

	@Override
	protected boolean updateBonusEkwAndCentsBarcode(PackingSessionBonusStructureDTO bonusStructure, PackInstruction packInstruction)
	{
		// Mirrors the scale recalculation for the barcode side, using the scanned count, kg and
		// staff and replacing the scanned bonus fields.
		PackingMeasurementUnit measurement = new PackingMeasurementUnit();
		measurement.setId(UUID.randomUUID());
		measurement.setGeneratedByString("Session Target Update Recalculation");
		measurement.setCreatedDate(OffsetDateTime.now());
		measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(true)));
		measurement.setStaffCountAtStation(getStaffCount(true));
		measurement.setBarcode(true);
		measurement.setCount(getTotalScannedCount());
		measurement.setKgs(getTotalScannedWeight());

		double newBonusEkw = calculateBonusEKW(bonusStructure, measurement, 0.0);
		measurement.setBonusEkw(newBonusEkw);
		measurement.setBonusCents(getBonusCents(bonusStructure, measurement, packInstruction));
		setScannedBonusCents(measurement.getBonusCents());
		setScannedBonusEkw(measurement.getBonusEkw());
		return true;
	}

	@Override
	public void configureStationTarget(PackingSessionBonusStructureDTO bonusStructure, Station<?> station)
	{
		// The target uses the station's timesheet staff count, not the staffCount passed to the
		// process methods.
		int staffCountAtStationByTimesheets = station.getStaffCountAtStation();
		// Not pay-per-unit and accumulating per staff gives a per-staff kg target scaled by that
		// count; not pay-per-unit and not accumulating gives one station kg target; pay-per-unit
		// sets the target to zero.
		if (!bonusStructure.isPayPerInstructionUnit() && !bonusStructure.isTargetDoesNotAccumulatePerStaff())
		{
			target = calculateStationTargetPerStaffKg(bonusStructure, staffCountAtStationByTimesheets);
		}
		else if (!bonusStructure.isPayPerInstructionUnit() && bonusStructure.isTargetDoesNotAccumulatePerStaff())
		{
			target = calculateStationTargetKg(bonusStructure);
		}
		else if (bonusStructure.isPayPerInstructionUnit())
		{
			target = 0;
		}
		else
		{
			target = calculateStationTargetKg(bonusStructure);
		}
	}
}
