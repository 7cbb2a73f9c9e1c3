/*
 * Abstract base for packing totals that accumulates a unit count and weighed kg and keeps a
 * per-hour breakdown in a TreeMap keyed by each measurement's created date truncated to the hour.
 * Each hourly entry is a new instance of the same concrete class, seeded with this object's pack
 * instruction settings and bonus structure. setPackInstruction and setBonusStructure should
 * therefore be called before measurements are added. Bonus figures are derived on read:
 * getEkwCount and getEkwWeighed feed getBonusEkw, which getBonusCents turns into cents.
 */
package za.co.pelbeto.client.session.totals;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.TreeMap;

import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

public abstract class Totals<J extends Totals<J>> implements Serializable
{
	private static final long serialVersionUID = 1L;

	public Totals()
	{
		//For the serialization path
	}

	/**
	 * Resets the counts, the first-transaction time and the hourly breakdown;
	 * timeOfLastWeighedTransaction, the pack instruction settings and the bonus structure are left
	 * as they are.
	 */
	public void clear()
	{
		unitCount = 0;
		unitWeighedKg = 0;
		timeOfFirstWeighedTransaction = null;
		perHourTotals.clear();
	}

	/**
	 * First and last transaction times use the wall clock at the call, while the hourly bucket
	 * comes from the measurement's own created date, so a late measurement still lands in its
	 * original hour.
	 */
	public J addMeasurementUnit(PackingMeasurementUnit measurementUnit)
	{
		unitWeighedKg += measurementUnit.getKgs();
		unitCount += measurementUnit.getCount();
		if (timeOfFirstWeighedTransaction == null)
		{
			timeOfFirstWeighedTransaction = OffsetDateTime.now();
		}
		timeOfLastWeighedTransaction = OffsetDateTime.now();

		//add into hour
		OffsetDateTime timeToHour = getTimeToHour(measurementUnit.getCreatedDate());
		if (getPerHourTotals().get(timeToHour) == null)
		{
			try
			{
				// Reflection needs the concrete class to have an accessible no-argument
				// constructor; any exception is rethrown unchecked.
				J obj = (J) getClass().newInstance();

				obj.setUnitCount(0);
				obj.setUnitWeighedKg(0.0);
				obj.setUnitWeight(unitWeight);
				obj.setBonusStructure(bonusStructure);
				obj.setDifficultyToken(difficultyToken);
				obj.setEkw(ekw);
				obj.setCentsPerStaff(centsPerStaff);
				obj.setUnitsPerBox(unitsPerBox);
				obj.setUnitsPerPallet(unitsPerPallet);
				obj.setPackInstructionFileNumber(packInstructionFileNumber);

				getPerHourTotals().put(timeToHour, obj);
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}

		J perHour = null;

		// Entries deserialized without type information arrive as plain maps
		if (getPerHourTotals().get(timeToHour) instanceof Map)
		{
			Map<?, ?> deser = (Map<?, ?>) getPerHourTotals().get(timeToHour);
			// The map is converted into the concrete class with the object mapper bound in the
			// Guice context.
			perHour = (J) IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).convertValue(deser, getClass());
		}
		else
		{
			perHour = getPerHourTotals().get(timeToHour);
		}

		perHour.setUnitWeighedKg(perHour.getUnitWeighedKg() + measurementUnit.getKgs());
		perHour.setUnitCount(perHour.getUnitCount() + measurementUnit.getCount());
		if (perHour.getTimeOfFirstWeighedTransaction() == null)
		{
			perHour.setTimeOfFirstWeighedTransaction(OffsetDateTime.now());
		}
		perHour.setTimeOfLastWeighedTransaction(OffsetDateTime.now());

		// Writing the entry back replaces a converted map with the typed object, so the conversion
		// happens only once per hour.
		getPerHourTotals().put(timeToHour, perHour);

		return (J) this;
	}

	/**
	 * Keeps the offset: 10:47:12+02:00 becomes 10:00+02:00, so two measurements in the same hour
	 * share a key only when their offsets match.
	 */
	private OffsetDateTime getTimeToHour(OffsetDateTime time)
	{
		return time.truncatedTo(ChronoUnit.HOURS);
	}

	public J setPackInstruction(PackInstruction packInstruction)
	{
		centsPerStaff = packInstruction.getCentsBonusPerStaffMember();
		difficultyToken = packInstruction.getTokenRating();
		packInstructionFileNumber = packInstruction.getFileNumber();
		unitsPerPallet = packInstruction.getUnitsPerPallet();
		unitsPerBox = packInstruction.getUnitsPerBox();
		unitWeight = packInstruction.getUnitWeight();
		return (J) this;
	}

	@JsonProperty
	public double getBonusCents()
	{
		// Pay per instruction unit gives unit count times cents per staff, e.g. 40 units at 2.5
		// give 100. Otherwise bonus EKW is divided by the difficulty token when paying per token,
		// then multiplied by the cents per EKW: 10 EKW, token 2 and 30 cents give 150.
		if (getBonusStructure().isPayPerInstructionUnit())
		{
			return getUnitCount() * getCentsPerStaff();
		}
		double scannedBonusEkw = getBonusEkw();
		if (getBonusStructure().isPayPerToken())
		{
			scannedBonusEkw = scannedBonusEkw / getDifficultyToken();
		}
		return scannedBonusEkw * getBonusStructure().getPayTheStaffMemberCentsPerEKWThereafter();
	}

	@JsonProperty
	public double getBonusEkw()
	{
		// The target is scaled by ekw and compared with getEkwWeighed; only the excess counts,
		// divided back by ekw. Target 100, ekw 4.5 and 540 weighed leave 90 over 450, a bonus of
		// 20; at or below target gives 0.
		double targetKg   = getTarget() * getEkw();
		double difference = getEkwWeighed() - targetKg;
		if (difference <= 0)
		{
			return 0;
		}
		return difference / getEkw();
	}

	@JsonProperty
	public double getTarget()
	{
		double targetEkw = -1;
		// Pay per instruction unit has no target, so 0 is returned; otherwise the bonus
		// structure's units-of-target-reach value is used.
		if (getBonusStructure().isPayPerInstructionUnit())
		{
			targetEkw = 0;
		}
		else
		{
			targetEkw = getBonusStructure().getNumberOfUnitsOfTargetReachEKW();
		}
		return targetEkw;
	}

	private PackingSessionBonusStructureDTO bonusStructure;
	private double                          unitWeight;
	private int                             unitCount;
	private double                          centsPerStaff;
	private double                          difficultyToken;
	private int                             packInstructionFileNumber;
	private double                          staffMultiplier;

	private int unitsPerBox;
	private int unitsPerPallet;

	public int getUnitsPerPallet()
	{
		return unitsPerPallet;
	}

	public J setUnitsPerPallet(int unitsPerPallet)
	{
		this.unitsPerPallet = unitsPerPallet;
		return (J) this;
	}

	private OffsetDateTime timeOfFirstWeighedTransaction;
	private OffsetDateTime timeOfLastWeighedTransaction;

	/**
	 * Defaults to 4.5 and is the divisor in getEkwCount and getBonusEkw; hourly entries copy the
	 * parent's value.
	 */
	private double ekw = 4.5;
	private double unitWeighedKg;
	private double stationTotalUnitWeightKg;
	private double stationUnitWeightKg;

	public J setCentsPerStaff(double centsPerStaff)
	{
		this.centsPerStaff = centsPerStaff;
		return (J) this;
	}

	/**
	 * Creates and stores an empty bonus structure when none is set, so the derived getters can
	 * read its flags without a null check.
	 */
	public PackingSessionBonusStructureDTO getBonusStructure()
	{
		if (bonusStructure == null)
		{
			this.bonusStructure = new PackingSessionBonusStructureDTO();
		}
		return bonusStructure;
	}

	public J setBonusStructure(PackingSessionBonusStructureDTO bonusStructure)
	{
		this.bonusStructure = bonusStructure;
		return (J) this;
	}

	public double getUnitWeight()
	{
		return unitWeight;
	}

	public J setUnitWeight(double unitWeight)
	{
		this.unitWeight = unitWeight;
		return (J) this;
	}

	public int getUnitCount()
	{
		return unitCount;
	}

	public J setUnitCount(int unitCount)
	{
		this.unitCount = unitCount;
		return (J) this;
	}

	public double getCentsPerStaff()
	{
		return centsPerStaff;
	}

	public double getDifficultyToken()
	{
		return difficultyToken;
	}

	public J setDifficultyToken(double difficultyToken)
	{
		this.difficultyToken = difficultyToken;
		return (J) this;
	}

	public int getPackInstructionFileNumber()
	{
		return packInstructionFileNumber;
	}

	public J setPackInstructionFileNumber(int packInstructionFileNumber)
	{
		this.packInstructionFileNumber = packInstructionFileNumber;
		return (J) this;
	}

	public double getEkw()
	{
		return ekw;
	}

	public J setEkw(double ekw)
	{
		this.ekw = ekw;
		return (J) this;
	}

	public double getUnitWeighedKg()
	{
		return unitWeighedKg;
	}

	public J setUnitWeighedKg(double unitWeighedKg)
	{
		this.unitWeighedKg = unitWeighedKg;
		return (J) this;
	}

	public int getUnitsPerBox()
	{
		return unitsPerBox;
	}

	public J setUnitsPerBox(int unitsPerBox)
	{
		this.unitsPerBox = unitsPerBox;
		return (J) this;
	}

	public double getEkwCount()
	{
		// Unit count times unit weight, divided by ekw: 100 units of 0.5 with ekw 4.5 give about
		// 11.11.
		double countOfUnitWeighed = getUnitCount() * getUnitWeight();
		return countOfUnitWeighed / 1.0 / getEkw();
	}

	public double getEkwWeighed()
	{
		// Scales the EKW count by the bonus structure's target-reach factor; getBonusEkw compares
		// this value with the target.
		return getEkwCount() * getBonusStructure().getTargetReachEKW();
	}

	/**
	 * @return The count of any measurement kg units and what the equivalent kg value would be in ekw
	 */
	public double getUnitWeighedKgEkwEquivalent()
	{
		return getEkwWeighed();
	}

	public OffsetDateTime getTimeOfFirstWeighedTransaction()
	{
		return timeOfFirstWeighedTransaction;
	}

	public J setTimeOfFirstWeighedTransaction(OffsetDateTime timeOfFirstWeighedTransaction)
	{
		this.timeOfFirstWeighedTransaction = timeOfFirstWeighedTransaction;
		return (J) this;
	}

	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		return timeOfLastWeighedTransaction;
	}

	public J setTimeOfLastWeighedTransaction(OffsetDateTime timeOfLastWeighedTransaction)
	{
		this.timeOfLastWeighedTransaction = timeOfLastWeighedTransaction;
		return (J) this;
	}

	/**
	 * A TreeMap so hours iterate in chronological order; values may hold maps after
	 * deserialization, which addMeasurementUnit converts.
	 */
	private TreeMap<OffsetDateTime, J> perHourTotals = new TreeMap<>();

	public TreeMap<OffsetDateTime, J> getPerHourTotals()
	{
		return perHourTotals;
	}

	public J setPerHourTotals(TreeMap<OffsetDateTime, J> perHourTotals)
	{
		this.perHourTotals = perHourTotals;
		return (J) this;
	}

	public double getStaffMultiplier()
	{
		// An unset multiplier of 0 reads as 1.0, so zero is never returned.
		if (staffMultiplier == 0)
		{
			return 1.0;
		}
		return staffMultiplier;
	}

	public J setStaffMultiplier(double staffMultiplier)
	{
		this.staffMultiplier = staffMultiplier;
		return (J) this;
	}

	/**
	 * Adds only the count and kg of the other totals; its hourly entries, times and settings are
	 * not merged.
	 */
	public J merge(J totals)
	{
		this.unitCount += totals.getUnitCount();
		this.unitWeighedKg += totals.getUnitWeighedKg();
		return (J) this;
	}

	public double getStationTotalUnitWeightKg()
	{
		return stationTotalUnitWeightKg;
	}

	/**
	 * Unlike the other setters, this and setStationUnitWeightKg return Totals<J> rather than J.
	 */
	public Totals<J> setStationTotalUnitWeightKg(double stationTotalUnitWeightKg)
	{
		this.stationTotalUnitWeightKg = stationTotalUnitWeightKg;
		return this;
	}

	public double getStationUnitWeightKg()
	{
		return stationUnitWeightKg;
	}

	public abstract PackingMeasurementUnit toMeasurementUnit();

	public Totals<J> setStationUnitWeightKg(double stationUnitWeightKg)
	{
		this.stationUnitWeightKg = stationUnitWeightKg;
		return this;
	}

	// Rethrows any throwable unchecked
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to the type parameter is erased, so a checked exception leaves without being
		// declared; the RuntimeException return type lets a catch block end with throw rethrow(t).
		throw (T) thrown;
	}
}
