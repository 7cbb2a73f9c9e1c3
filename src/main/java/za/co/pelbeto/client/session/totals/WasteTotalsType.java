package za.co.pelbeto.client.session.totals;

import java.io.Serializable;
import java.util.UUID;

import za.co.pelbeto.client.PackingMeasurementUnit;

/**
 * Waste figures are read from the unit totals in Totals under waste names.
 */
public class WasteTotalsType
		extends Totals<WasteTotalsType>
		implements Serializable
{

	private static final long serialVersionUID = 1L;

	/**
	 * A count of the units
	 *
	 * @return
	 */
	public int getTotalWasteCount()
	{
		return getUnitCount();
	}

	/**
	 * @return
	 */
	public double getTotalWasteWeight()
	{
		return getUnitWeighedKg();
	}

	/**
	 * An easy kg measure
	 *
	 * @return
	 */
	public double getWasteEkwCount()
	{
		return getEkwCount();
	}

	/**
	 * Gets the ekw carry forward (actual count modifiers)
	 *
	 * @return
	 */
	protected double getWasteEkwEquivalent()
	{
		return getUnitWeighedKgEkwEquivalent();
	}

	/**
	 * Gets the waste measurement units
	 */
	@Override
	public PackingMeasurementUnit toMeasurementUnit()
	{
		// No created date or staff count is set, only id, weight, count and the waste flag.
		PackingMeasurementUnit measurementUnit = new PackingMeasurementUnit();
		measurementUnit.setId(UUID.randomUUID());
		measurementUnit.setKgs(getUnitWeighedKg());
		measurementUnit.setCount(getUnitCount());
		measurementUnit.setWaste(true);
		return measurementUnit;
	}

	/**
	 * Gets the current target
	 *
	 * @return
	 */
	@Override
	public double getTarget()
	{
		double target = super.getTarget();
		// The base target is scaled by the staff multiplier. For example, a base of 100 with a
		// multiplier of 3 gives 300.
		target *= getStaffMultiplier();
		return target;
	}

}
