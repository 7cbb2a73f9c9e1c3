/*
 * Holds the running totals for scale weighings and exposes them under weigh-specific names by
 * delegating to the inherited Totals getters. Boxes and pallets are derived from the unit count.
 * Bonus EKW depends on the inherited bonus structure. This type also keeps a lockout count: clear
 * resets it, and toMeasurementUnit copies it into the scale measurement unit it builds.
 */
package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.session.PackingSession;

public class ScaleTotalsType
        extends Totals<ScaleTotalsType>
        implements Serializable
{

    private static final long serialVersionUID = 1L;



    /**
     * If the bonus is per instruction unit.
     * In this case we return the actual total EKW weighed
     */
    public double getScaleBonusEKW(PackingSession<?> packingSession)
    {
        double output = 0D;
        // Under pay-per-unit, all weighed EKW counts toward the bonus. The packingSession argument
        // is not read by this method.
        if (getBonusStructure().isPayPerInstructionUnit()) {
            return getWeighedEkwCount();
        } else
        {
            double weighedEkwCount = getWeighedEkwCount();
            double targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW();
            // Only the excess over target counts, never below zero: 12 weighed against a target of
            // 10 gives 2. Both per-staff branches below return this value.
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

    public int getTotalWeighedCount() {
        return getUnitCount();
    }

    public double getTotalWeighedWeight()
    {
        return getUnitWeighedKg();
    }

    public double getWeighedEkwCount()
    {
        // Unlike the barcode type, the EKW count comes straight from the inherited getEkwCount()
        // instead of being computed from unit count and weight.
        return getEkwCount();
    }

    public double getWeighedEkwEquivalent()
    {
        return getUnitWeighedKgEkwEquivalent();
    }

    public double getWeighedBonusEkw()
    {
        return getBonusEkw();
    }

    public double getWeighedBonusCents()
    {
        return getBonusCents();
    }

    public int getWeighedUnits()
    {
        return getUnitCount();
    }

    public double getWeighedBoxes()
    {
        // Floating-point division via 1.0, so 7 units at 2 per box gives 3.5. Zero units per box
        // yields Infinity, or NaN when there are no units.
        return getUnitCount() / 1.0 / getUnitsPerBox();
    }

    public double getWeighedPallets()
    {
        return getUnitCount() / 1.0 / getUnitsPerPallet();
    }

    /**
     * locks count
     */
    private int locks = 0;

    @Override
    public void clear() {
        super.clear();
        // The superclass resets its own totals first, and then the lock count is zeroed, so a
        // cleared instance reports no lockouts either.
        locks = 0;
    }

    public int getLocks() {
        return locks;
    }

    public ScaleTotalsType setLocks(int locks) {
        this.locks = locks;
        return this;
    }

    @Override
    public PackingMeasurementUnit toMeasurementUnit()
    {
        PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
        measurementUnit.setId(UUID.randomUUID());
        measurementUnit.setBarcode(false);
        measurementUnit.setCreatedDate(OffsetDateTime.now());
        measurementUnit.setKgs(getUnitWeighedKg());
        measurementUnit.setCount(getUnitCount());
        // Only scale units carry lockouts; the barcode type does not set this field.
        measurementUnit.setLockouts(this.locks);
        return measurementUnit;
    }
}
