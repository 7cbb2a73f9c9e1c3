/*
 * Computes packing bonus figures from the running totals kept by the superclass: bonus EKW above
 * the session target, cents earned from that bonus, and station kilogram targets.
 * calculateBonusEKW subtracts the target from the station's EKW-equivalent kilograms plus the
 * unit's own, then divides by the kilograms per EKW. getBonusCents reads the bonus EKW already
 * stored on the unit, so it must run after that value is set. updateBonusEkwAndCents builds one
 * synthetic measurement from the weighed totals and one from the scanned totals, writes both
 * results back, and deduct reruns it after each removal.
 */
package za.co.pelbeto.client.session.totals;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@Deprecated
public class TotalsCalculator<J extends TotalsCalculator<J>> extends TotalsType<J> {

	/**
	 * Offset from the first weighed transaction to the first scanned one; zero when either time is
	 * unknown, and negative when scanning came first.
	 */
	public Duration getWeighedToScanOffset() {			
		if (timeOfFirstWeighedTransaction == null
				|| timeOfFirstScannedTransaction == null)
			return Duration.of(0, ChronoUnit.SECONDS);

		return Duration.between(timeOfFirstWeighedTransaction, timeOfFirstScannedTransaction);
	}
	
	/**
	 * Calculates the bonus EKW from the weighed or scanned EKW equivalent
	 * and sets it on the measurement unit
	 */
	public double getBonusEKW(
			boolean barcode, PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, PackInstruction packInstruction,
			int staffCount) {

		double calculatedBonusEKW = 0;
		double targetCalculated = bonusStructure.isStaffEarnIndividually() ? target * staffCount
				: target;
		// Weighed units are measured against the weighed EKW-equivalent station total, barcode
		// units against the scanned one.
		if (!barcode)
			calculatedBonusEKW = calculateBonusEKW(
					bonusStructure,
					measurementUnit,
					weighedEkwEquivalent);
		else
			calculatedBonusEKW = calculateBonusEKW(
					bonusStructure,
					measurementUnit,
					scannedEkwEquivalent);
		// calculateBonusEKW only stores a positive result, so this second set is what writes a
		// zero back onto the unit when the target is not yet reached.
		measurementUnit
				.setBonusEkw(calculatedBonusEKW);
		return calculatedBonusEKW;
	}

	/**
	 * Calculates the current cents earned based on the bonus structure's payment type
	 */
	public double getBonusCents(PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, 
			PackInstruction packInstruction) {
		double cents = 0d;

		// Three payment modes: per token of the instruction, per EKW at the instruction's rate, or
		// per EKW at the structure's flat rate.
		if (bonusStructure.isPayPerInstructionUnit()) {
			if (bonusStructure.isPayPerToken()) {
				// Pays per token earned, scaled by the instruction's token rating
				double tokensEarned = measurementUnit.getBonusEkw() / packInstruction.getTokenRating();
				cents = tokensEarned * packInstruction.getCentsBonusPerStaffMember();
				double packingDifficulty = 1d / packInstruction.getTokenRating(); 
				measurementUnit.setCentsPerEkw(packingDifficulty * packInstruction.getCentsBonusPerStaffMember());
			} else {
				// Pays the instruction(per unit) cents per ekw packed
				cents = (measurementUnit.getBonusEkw() * packInstruction
						.getCentsBonusPerStaffMember());
				measurementUnit.setCentsPerEkw(packInstruction.getCentsBonusPerStaffMember());
			}
		} else {
			// The flat-rate path never reads packInstruction, so it is the only path that accepts
			// a null instruction.
			cents = measurementUnit.getBonusEkw()
					* bonusStructure
							.getPayTheStaffMemberCentsPerEKWThereafter();
			measurementUnit
					.setCentsPerEkw(
									bonusStructure
									.getPayTheStaffMemberCentsPerEKWThereafter());
		}
		measurementUnit.setBonusCents(cents);
		return cents;
	}
	
	/**
	 * Converts a count of units into EKW; for example, 100 units of 5 kg at 10 kg per EKW gives 50
	 * EKW, and calculateTotalEquivalentEkw turns that back into 500 kg.
	 */
	public double calculateTotalCountEkw(PackingSessionBonusStructureDTO bonusStructure, 
			int totalCount, double piWeight) {
		return (totalCount
				* (piWeight / 1d))
				/ (bonusStructure.getTargetReachEKW());
	}

	public double calculateTotalEquivalentEkw(PackingSessionBonusStructureDTO bonusStructure, double totalCountEkw) {
		return (totalCountEkw) * (bonusStructure.getTargetReachEKW());
	}
	
	public double calculateStationTargetKg(PackingSessionBonusStructureDTO bonusStructure){
		// Per-instruction-unit structures get a zero station target; otherwise it is units × kg
		// per EKW, for example 40 × 10 = 400 kg.
		double targetKg = -1d;
		if (bonusStructure.isPayPerInstructionUnit())
				targetKg = 0;
			else
				targetKg = (bonusStructure
						.getNumberOfUnitsOfTargetReachEKW() * bonusStructure
						.getTargetReachEKW());
		return targetKg;
	}
	
	public double calculateStationTargetPerStaffKg(PackingSessionBonusStructureDTO bonusStructure, int totalStaffAtStation){
		double targetKg = calculateStationTargetKg(bonusStructure);
		// A zero staff count is treated as one so a station-wide target cannot collapse to zero
		// kilograms.
		if(totalStaffAtStation == 0)
			totalStaffAtStation = 1;
		// Example: a 400 kg target with 3 staff becomes 1200 kg.
		if(bonusStructure.isStationTotalTargetMustBeReached())
			targetKg *= totalStaffAtStation;
		return targetKg;
	}
	
	/**
	 * Recalculates the BonusEKW for the given measurementUnit
	 */
	public double calculateBonusEKW(
			PackingSessionBonusStructureDTO bonusStructure, PackingMeasurementUnit measurementUnit, 
			double stationTotalKgEkwEquivalent) {
		
		// Both branches below take getTarget(), so the target stays zero only for
		// per-instruction-unit structures.
		double targetKg = 0d;
		// The session target only applies when not paying per instruction unit
		if(
			(
					(!bonusStructure.isPayPerInstructionUnit() && !bonusStructure.isStaffEarnIndividually())
			) 
				) {
			targetKg = getTarget();
		} else if ((!bonusStructure.isPayPerInstructionUnit() && bonusStructure.isStaffEarnIndividually())) {
			targetKg = getTarget();
		}

		
		// Example: station 300 kg plus 20 EKW × 10 kg = 200 kg, minus a 400 kg target, leaves 100
		// kg, which is 10 bonus EKW.
		double stationAfterPackingEarnedKg = 
			(stationTotalKgEkwEquivalent + (measurementUnit.getEkwCount()*(bonusStructure.getTargetReachEKW())) - targetKg);
		// If we haven't reached our goal return 0
		if(stationAfterPackingEarnedKg <= 0)
			return 0;
		
		// Reached only when above target; the early return leaves the unit's stored bonus EKW
		// untouched.
		double stationEkwEarned = (stationAfterPackingEarnedKg / 1)
				/ (bonusStructure.getTargetReachEKW());
		
		measurementUnit.setBonusEkw(
				stationEkwEarned);
		return stationEkwEarned;
	}
	
	/**
	 * Scale and barcode totals are recalculated independently; each writes only its own bonus
	 * fields.
	 */
	public void updateBonusEkwAndCents(PackingSessionBonusStructureDTO bonusStructure, PackInstruction packInstruction){
		updateBonusEkwAndCentsScale(bonusStructure, packInstruction);
		updateBonusEkwAndCentsBarcode(bonusStructure, packInstruction);
	}
	
	@SuppressWarnings("deprecation")
	protected boolean updateBonusEkwAndCentsScale(PackingSessionBonusStructureDTO bonusStructure, PackInstruction packInstruction){
		// Synthetic measurement built from the weighed totals and never stored; it exists only to
		// carry values through the bonus methods.
		PackingMeasurementUnit measurement = new PackingMeasurementUnit();
		measurement.setId(UUID.randomUUID());
		measurement.setGeneratedByString("Session Target Update Recalculation");
		measurement.setCreatedDate(OffsetDateTime.now());
		measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(false)));
		measurement.setStaffCountAtStation(getStaffCount(false));
		measurement.setBarcode(false);
		measurement.setCount(getTotalWeighedCount());
		measurement.setKgs(getTotalWeighedWeight());
		measurement.setEkwCount(getWeighedEkwCount());
		
		// A zero station total means the bonus comes from this measurement's EKW count alone.
		double newBonusEkw = calculateBonusEKW(
				bonusStructure,
				measurement,
				0d);
		// Needed so a zero result overwrites the new unit's bonus EKW before getBonusCents reads
		// it.
		measurement.setBonusEkw(newBonusEkw);
		measurement.setBonusCents(getBonusCents(bonusStructure, measurement, packInstruction));
		setWeighedBonusCents(measurement.getBonusCents());
		setWeighedBonusEkw(measurement.getBonusEkw());
		return true;
	}
	
	protected boolean updateBonusEkwAndCentsBarcode(PackingSessionBonusStructureDTO bonusStructure, PackInstruction packInstruction){
		// Same recalculation as the scale path, fed by the scanned totals and storing the scanned
		// bonus fields.
		PackingMeasurementUnit measurement = new PackingMeasurementUnit();
		measurement.setId(UUID.randomUUID());
		measurement.setGeneratedByString("Session Target Update Recalculation");
		measurement.setCreatedDate(OffsetDateTime.now());
		measurement.setStaffAtStation(new ArrayList<>(getStaffInvolved(true)));
		measurement.setStaffCountAtStation(getStaffCount(true));
		measurement.setBarcode(true);
		measurement.setCount(getTotalScannedCount());
		measurement.setKgs(getTotalScannedWeight());
		measurement.setEkwCount(getScannedEkwCount());
		
		double newBonusEkw = calculateBonusEKW(
				bonusStructure,
				measurement,
				0d);
		measurement.setBonusEkw(newBonusEkw);
		measurement.setBonusCents(getBonusCents(bonusStructure, measurement, packInstruction));
		setScannedBonusCents(measurement.getBonusCents());
		setScannedBonusEkw(measurement.getBonusEkw());
		return true;
	}
	
	@Override
	public void deduct(
			PackingMeasurementUnit measurementUnit, Farm<?> farm, PackingSession<?> packingSession) {
		// The superclass deduction runs first so the bonus recalculation sees the reduced totals.
		super.deduct(measurementUnit, farm, packingSession);
		// The pack instruction is looked up only when the unit has a file number; otherwise null
		// is passed.
		updateBonusEkwAndCents(packingSession.getBonusStructure(), measurementUnit.getPackInstructionFileNumber() == null ? null
				: farm.getPackInstruction(measurementUnit.getPackInstructionFileNumber().intValue()));
	}
}
