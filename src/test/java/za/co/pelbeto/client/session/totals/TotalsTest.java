/*
 * Checks how scale, barcode and waste totals add up measurement units, split them into hours, turn
 * them into EKW and bonus cents, and how a timesheet, a station and a session roll those totals
 * up. Every case rests on one instruction and a bonus structure built fresh per call, with each
 * unit's kg set to its count times 4.5 so that one weighed unit is one EKW. The last test checks
 * the mapping of a timesheet's first weighed and scanned times into ResultsDTO.
 */
package za.co.pelbeto.client.session.totals;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.staff.server.TypeMappings;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;
import za.co.pelbeto.web.dto.session.ResultsDTO;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the measurement totals and the bonus rest on: an instruction of 4.5 kg units, 10 to a box, 100 to a pallet, 5 cents a unit;
 * a target of 10 EKW of 4.5 kg, 50 cents for every EKW past it
 */
class TotalsTest
{
	/**
	 * Static and shared by every test; no test sets anything on it after this.
	 */
	private static final PackInstruction INSTRUCTION = new PackInstruction().setId(UUID.randomUUID())
	                                                                        .setFileNumber(1)
	                                                                        .setUnitWeight(4.5)
	                                                                        .setUnitsPerBox(10)
	                                                                        .setUnitsPerPallet(100)
	                                                                        .setCentsBonusPerStaffMember(5);

	/**
	 * A new object on each call, so a test that turns on pay per unit or per token changes only
	 * its own copy.
	 */
	private static PackingSessionBonusStructureDTO structure()
	{
		PackingSessionBonusStructureDTO structure = new PackingSessionBonusStructureDTO();
		structure.setTargetReachEKW(4.5);
		structure.setNumberOfUnitsOfTargetReachEKW(10);
		structure.setPayTheStaffMemberCentsPerEKWThereafter(50);
		return structure;
	}

	private static PackingMeasurementUnit unit(String createdDate, int count)
	{
		return new PackingMeasurementUnit().setCreatedDate(OffsetDateTime.parse(createdDate))
		                                   .setCount(count)
		                                   .setKgs(count * 4.5);
	}

	/**
	 * One unit of the given count at 09:10; the counts used, 8 and 12, fall below and past the
	 * target of 10.
	 */
	private static ScaleTotalsType scale(int count)
	{
		return new ScaleTotalsType().setPackInstruction(INSTRUCTION)
		                            .setBonusStructure(structure())
		                            .addMeasurementUnit(unit("2027-01-08T09:10:00Z", count));
	}

	@Test
	void unitsAreAddedUpAndIntoTheHourTheyWereMeasured()
	{
		// Units of 5 and 3 fall in the 09:00 hour and 2 in the 10:00 hour: 10 units, and 10 × 4.5
		// = 45 kg.
		ScaleTotalsType totals = new ScaleTotalsType().setPackInstruction(INSTRUCTION)
		                                              .setBonusStructure(structure())
		                                              .addMeasurementUnit(unit("2027-01-08T09:10:00Z", 5))
		                                              .addMeasurementUnit(unit("2027-01-08T09:50:00Z", 3))
		                                              .addMeasurementUnit(unit("2027-01-08T10:05:00Z", 2));
		assertEquals(10, totals.getUnitCount());
		assertEquals(45.0, totals.getUnitWeighedKg(), 1e-9);
		// Hour keys are the measured times cut down to the hour, in ascending order.
		assertEquals(List.of(OffsetDateTime.parse("2027-01-08T09:00:00Z"), OffsetDateTime.parse("2027-01-08T10:00:00Z")),
		             new ArrayList<>(totals.getPerHourTotals().keySet()));
		ScaleTotalsType nine = totals.getPerHourTotals().firstEntry().getValue();
		assertEquals(8, nine.getUnitCount());
		assertEquals(8.0, nine.getWeighedEkwCount(), 1e-9, "the hour carries the instruction's unit weight");
		// The hour's totals share the parent's bonus structure object, not a copy of it.
		assertSame(totals.getBonusStructure(), nine.getBonusStructure());

		// No instruction and a kg of 10 set by hand, so 45 + 10 = 55 shows merge adds the other's
		// weighed kg.
		ScaleTotalsType other = new ScaleTotalsType().addMeasurementUnit(unit("2027-01-08T11:00:00Z", 2).setKgs(10));
		assertEquals(55.0, totals.merge(other).getUnitWeighedKg(), 1e-9, "the other's weighed kg, not its EKW equivalent");
	}

	@Test
	void bonusIsPaidForEveryEkwPastTheTarget()
	{
		// 8 units × 4.5 kg / 4.5 kg = 8 EKW, under the target of 10, so no bonus EKW and no cents.
		ScaleTotalsType below = scale(8);
		assertEquals(8.0, below.getWeighedEkwCount(), 1e-9, "units x 4.5 kg / 4.5 kg");
		assertEquals(0.0, below.getBonusEkw());
		assertEquals(0.0, below.getBonusCents());
		assertEquals(0.0, below.getScaleBonusEKW(null));

		ScaleTotalsType past = scale(12);
		// 12 EKW − 10 = 2 bonus EKW, at 50 cents each = 100 cents.
		assertEquals(2.0, past.getBonusEkw(), 1e-9);
		assertEquals(100.0, past.getWeighedBonusCents(), 1e-9);
		assertEquals(2.0, past.getScaleBonusEKW(null), 1e-9);
		// Boxes and pallets come from units: 12 / 10 = 1.2 and 12 / 100 = 0.12.
		assertEquals(1.2, past.getWeighedBoxes(), 1e-9);
		assertEquals(0.12, past.getWeighedPallets(), 1e-9);

		// The barcode side runs the same 12 units through its scanned counts and gives the same 2
		// EKW and 100 cents.
		BarcodeTotalsType scanned = new BarcodeTotalsType().setPackInstruction(INSTRUCTION)
		                                                   .setBonusStructure(structure())
		                                                   .addMeasurementUnit(unit("2027-01-08T09:10:00Z", 12));
		assertEquals(12.0, scanned.getScannedEkwCount(), 1e-9);
		assertEquals(100.0, scanned.getScannedBonusCents(), 1e-9);
		assertEquals(2.0, scanned.getBarcodeBonusEKW(), 1e-9);
	}

	@Test
	void bonusPerInstructionUnitOrPerToken()
	{
		ScaleTotalsType perUnit = scale(8);
		perUnit.getBonusStructure().setPayPerInstructionUnit(true);
		// Paying per instruction unit drops the target to 0 and pays 8 units × 5 cents = 40.
		assertEquals(0.0, perUnit.getTarget());
		assertEquals(40.0, perUnit.getBonusCents(), 1e-9, "8 units at the instruction's 5 cents, no target");

		ScaleTotalsType perToken = scale(12).setDifficultyToken(2);
		perToken.getBonusStructure().setPayPerToken(true);
		// (12 − 10) / 2 = 1 EKW per token, × 50 cents = 50.
		assertEquals(50.0, perToken.getBonusCents(), 1e-9, "2 EKW past the target over a token of 2, at 50 cents");
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	void deductTakesTheUnitFromItsOwnHourAndRecalculatesTheTokenBonus()
	{
		// No unit weight here; the token rating of 2 and the 5 cents are what the recalculated
		// bonus uses.
		PackInstruction tokens = new PackInstruction().setId(UUID.randomUUID()).setFileNumber(2).setUnitsPerBox(10).setUnitsPerPallet(100)
		                                              .setTokenRating(2).setCentsBonusPerStaffMember(5);
		PackingSession<?> session = new PackingSession<>().setBonusStructure(structure());
		session.getBonusStructure().setPayPerInstructionUnit(true);
		session.getBonusStructure().setPayPerToken(true);
		OffsetDateTime nine = OffsetDateTime.parse("2027-01-08T09:00:00Z");
		OffsetDateTime ten = OffsetDateTime.parse("2027-01-08T10:00:00Z");
		// 30 units and 3 boxes on each side, 12 weighed EKW and no scanned EKW.
		TotalsCalculator totals = (TotalsCalculator) new TotalsCalculator().setWeighedUnits(30).setWeighedBoxes(3).setWeighedEkwCount(12)
		                                                                   .setScannedUnits(30).setScannedBoxes(3);
		totals.getPerHourTotals().put(nine, new TotalsCalculator().setWeighedBoxes(2).setScannedBoxes(2));
		// Boxes are split 2 and 1 across the hours so a deduction can be seen landing in one hour
		// only.
		totals.getPerHourTotals().put(ten, new TotalsCalculator().setWeighedBoxes(1).setScannedBoxes(1));

		// A raw Farm, as the suppressed warnings allow; deduct finds the instruction through it by
		// the units' file number 2.
		Farm farm = new Farm().addPackInstructionKeepDelete(tokens);
		// A weighed unit of 5 at 10:10: 5 / 10 = 0.5 box off the total (3 → 2.5) and off the 10:00
		// hour (1 → 0.5).
		totals.deduct(unit("2027-01-08T10:10:00Z", 5).setPackInstructionFileNumber(2), farm, session);
		// setBarcode(true) sends the same deduction to the scanned side instead.
		totals.deduct(unit("2027-01-08T10:20:00Z", 5).setPackInstructionFileNumber(2).setBarcode(true), farm, session);
		assertEquals(2.5, totals.getWeighedBoxes(), 1e-9, "5 units of 10 to a box");
		assertEquals(2.5, totals.getScannedBoxes(), 1e-9);
		assertEquals(0.5, ((TotalsCalculator) totals.getPerHourTotals().get(ten)).getWeighedBoxes(), 1e-9);
		assertEquals(0.5, ((TotalsCalculator) totals.getPerHourTotals().get(ten)).getScannedBoxes(), 1e-9);
		assertEquals(2.0, ((TotalsCalculator) totals.getPerHourTotals().get(nine)).getWeighedBoxes(), 1e-9, "another hour keeps its units");
		// From the 12 weighed EKW set earlier, with both flags on: 12 / 2 × 5 = 30 cents.
		assertEquals(30.0, totals.getWeighedBonusCents(), 1e-9, "12 EKW held over a token of 2, at the instruction's 5 cents");
		assertEquals(0.0, totals.getScannedBonusCents(), "no scanned EKW earns nothing");
	}

	@Test
	void wasteTargetGrowsWithTheStaffMultiplier()
	{
		WasteTotalsType waste = new WasteTotalsType().setBonusStructure(structure());
		// The waste target is the structure's 10 units times the staff multiplier: 10 × 3 = 30.
		assertEquals(10.0, waste.getTarget());
		assertEquals(30.0, waste.setStaffMultiplier(3).getTarget());
	}

	@Test
	void timesheetStationAndSessionRollUpTheirResults()
	{
		PackingMeasurementUnit scaleUnit = unit("2027-01-08T09:10:00Z", 12);
		PackingMeasurementUnit wasteUnit = new PackingMeasurementUnit().setCreatedDate(OffsetDateTime.parse("2027-01-08T09:20:00Z"))
		                                                               .setCount(1)
		                                                               .setKgs(6)
		                                                               .setWaste(true);

		PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
		timesheet.getScaleResult(INSTRUCTION).setBonusStructure(structure()).addMeasurementUnit(scaleUnit);
		timesheet.getWasteResult().addMeasurementUnit(wasteUnit);
		// Scale kg 12 × 4.5 = 54 plus waste 6 gives 60, and 6 / 60 = 10%.
		assertEquals(10.0, timesheet.getScaleWastePercentage(), 1e-9, "6 kg of 60");
		assertEquals(100.0, timesheet.getWeighedBonusCents(), 1e-9);
		// Nothing else sets it here, so adding the unit set the time of the last weighed
		// transaction.
		assertNotNull(timesheet.getTimeOfLastWeighedTransaction());

		PackingSession<?> session = new PackingSession<>().setBonusStructure(structure());
		Station<?> station = new Station<>();
		// No structure is set on the station's scale result, yet its bonus EKW comes out at 2, so
		// it takes the target from the session passed in.
		station.getScaleResult(session, INSTRUCTION).addMeasurementUnit(scaleUnit);
		station.getWasteResult().setBonusStructure(structure()).addMeasurementUnit(wasteUnit);
		assertEquals(10.0, station.getScaleWastePercentage(), 1e-9);
		assertEquals(2.0, station.getWeighedBonusEkw(), 1e-9, "12 EKW at the station against its target of 10");
		// Target kg = 10 units × 4.5 kg = 45.
		assertEquals(45.0, station.getTargetKg(), 1e-9);

		// The session's own results get the same two units and roll up to the same figures.
		session.getScaleResult(INSTRUCTION).addMeasurementUnit(scaleUnit);
		session.getWasteResult().addMeasurementUnit(wasteUnit);
		assertEquals(10.0, session.getScaleWastePercentage(), 1e-9);
		assertEquals(12, session.getScaleTotalCount());
		assertEquals(100.0, session.getWeighedBonusCents(), 1e-9);
	}

	@Test
	void measurementUnitIsEmptyWithoutWeightOrCountAndOrdersByStationThenTime()
	{
		// Count alone or kg alone still leaves a unit empty; it needs both.
		assertTrue(new PackingMeasurementUnit().setCount(3).isEmpty());
		assertTrue(new PackingMeasurementUnit().setKgs(3).isEmpty());
		assertFalse(unit("2027-01-08T09:10:00Z", 1).isEmpty());

		PackingMeasurementUnit late = unit("2027-01-08T10:00:00Z", 1).setStationNumber(1);
		PackingMeasurementUnit early = unit("2027-01-08T09:00:00Z", 1).setStationNumber(1);
		PackingMeasurementUnit first = unit("2027-01-08T11:00:00Z", 1).setStationNumber(0);
		List<PackingMeasurementUnit> units = new ArrayList<>(List.of(late, early, first));
		// Station 0 sorts first although its time is the latest; within station 1 the earlier time
		// comes first.
		units.sort(null);
		assertEquals(List.of(first.getCreatedDate(), early.getCreatedDate(), late.getCreatedDate()),
		             units.stream().map(PackingMeasurementUnit::getCreatedDate).toList());
	}

	@Test
	void resultsCarryTheFirstWeighedAndScannedTimes()
	{
		OffsetDateTime first = OffsetDateTime.parse("2027-01-08T09:10:00Z");
		PackingStaffTimesheet timesheet = new PackingStaffTimesheet();
		// Each result's first and last times are set directly, with no units added.
		timesheet.getScaleResult(INSTRUCTION).setTimeOfFirstWeighedTransaction(first).setTimeOfLastWeighedTransaction(first.plusHours(2));
		timesheet.getBarcodeResult(INSTRUCTION).setTimeOfFirstWeighedTransaction(first.plusMinutes(5)).setTimeOfLastWeighedTransaction(first.plusHours(3));
		ResultsDTO results = TypeMappings.INSTANCE.toResultsDTO(timesheet);
		assertEquals(TypeMappings.INSTANCE.convertToLocalDateTime(first), results.getTimeOfFirstWeighedTransaction());
		// The first scanned time comes from the barcode result's first weighed time, converted the
		// same way.
		assertEquals(TypeMappings.INSTANCE.convertToLocalDateTime(first.plusMinutes(5)), results.getTimeOfFirstScannedTransaction());
	}
}
