/*
 * Holds the running totals for barcode scans and exposes them under scan-specific names, mostly by
 * delegating to the inherited Totals getters. Boxes, pallets and EKW count are derived from the
 * unit count and the inherited unit settings. The bonus EKW depends on the inherited bonus
 * structure: either the whole scanned EKW, or only the part above the target. toMeasurementUnit
 * turns the current totals into a new barcode-flagged PackingMeasurementUnit.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;

public class BarcodeTotalsType
        extends Totals<BarcodeTotalsType>
        implements Serializable
{
    private static final long serialVersionUID = 1L;



    /**
     * If the bonus is per instruction unit.
     * In this case we return the actual total EKW scanned
     */
    public double getBarcodeBonusEKW()
    {
        double output = 0D;
        // Under pay-per-unit every scanned EKW counts toward the bonus, so the target is not
        // subtracted.
        if (getBonusStructure().isPayPerInstructionUnit()) {
            return getScannedEkwCount();
        } else
        {
            double weighedEkwCount = getScannedEkwCount();
            double targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW();
            // Only the EKW above the target counts, clamped at zero: 12 scanned against a target
            // of 10 gives 2, and 8 against 10 gives 0. Both per-staff settings below return this
            // same value.
            double bonusEkw = Math.max(0, weighedEkwCount - targetEkw);
            if (getBonusStructure().isTargetDoesNotAccumulatePerStaff()) {
                return bonusEkw;
            }
            else
            {
                return bonusEkw;
            }
        }
    }
    
    public int getTotalScannedCount() {
        return getUnitCount();
    }

    public double getTotalScannedWeight()
    {
        return getUnitWeighedKg();
    }

    public int getScannedUnits()
    {
        return getUnitCount();
    }

    public double getScannedBoxes()
    {
        // Dividing by 1.0 forces floating-point division, so 10 units at 4 per box gives 2.5
        // rather than 2. A units-per-box of zero yields Infinity, or NaN when the count is also
        // zero.
        return getUnitCount() / 1.0 / getUnitsPerBox();
    }

    public double getScannedPallets()
    {
        return getUnitCount() / 1.0 / getUnitsPerPallet();
    }

    public double getScannedEkwCount()
    {
        // Total scanned weight (count times unit weight) divided by getEkw(): for example, 20
        // units of 0.5 kg with getEkw() at 2.5 gives 4.0.
        return getUnitCount() * getUnitWeight() / 1.0
                / getEkw();
    }

    public double getScannedEkwEquivalent()
    {
        return getUnitWeighedKgEkwEquivalent();
    }

    public double getStationTarget()
    {
        return getTarget();
    }

    public double getScannedBonusCents()
    {
        return getBonusCents();
    }

    public double getScannedBonusEkw()
    {
        return getBonusEkw();
    }


    @Override
    public PackingMeasurementUnit toMeasurementUnit()
    {
        PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
        // Each call creates a fresh random id and the current time, so repeated calls give
        // distinct units with the same kgs and count.
        measurementUnit.setId(UUID.randomUUID());
        measurementUnit.setBarcode(true);
        measurementUnit.setCreatedDate(OffsetDateTime.now());
        measurementUnit.setKgs(getUnitWeighedKg());
        measurementUnit.setCount(getUnitCount());
        return measurementUnit;
    }
}
