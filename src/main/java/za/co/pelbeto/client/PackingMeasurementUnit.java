/*
 * Holds one packing measurement taken at a station: weights, item counts, running totals, bonus
 * figures and the staff present. Jackson reads and writes the fields directly, skipping getters
 * and setters, and drops unknown properties and "inspection". Every setter returns this, so calls
 * can be chained. Equality, hashing and ordering each use a different subset of fields. The
 * related event is not stored; it is looked up by id through an IEventService taken from the Guice
 * context.
 */
package za.co.pelbeto.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.fsdm.client.services.IEventService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.events.IEvent;
import com.guicedee.client.IGuiceContext;
import com.guicedee.services.jsonrepresentation.IJsonRepresentation;

import io.smallrye.mutiny.Uni;

import java.io.Serializable;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

/**
 * Getters are not called when serializing, so a null createdDate or a null staffAtStation is
 * omitted rather than filled in by its getter's lazy default.
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = "inspection")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingMeasurementUnit implements Serializable, Comparable<PackingMeasurementUnit>,
		IJsonRepresentation<PackingMeasurementUnit>
{
	private UUID id;
	@JsonIgnore
	private transient IEvent<?, ?> event;
	private OffsetDateTime createdDate;
	/**
	 * QR Code Read
	 */
	private boolean barcode;
	private boolean waste;
	private String generatedByString;
	private Integer stationNumber;
	private Integer packInstructionFileNumber;
	private double kgs;
	private int lockouts;
	private double runningKgs;
	private int count;
	private double ekwCount;
	private int runningCount;
	private double bonusEkw;
	private double bonusCents;
	private double centsPerEkw;

	private boolean targetUpdateMeasurement;

	/**
	 * This count is kept apart from staffAtStation; nothing here keeps it equal to that list's
	 * size.
	 */
	private Integer staffCountAtStation = 0;
	/**
	 * Stays null until getStaffAtStation first creates an empty list.
	 */
	private List<Integer> staffAtStation = null;

	public PackingMeasurementUnit()
	{
		// generatedByString starts as null; equals and hashCode accept null through Objects.equals
		// and Objects.hash.
		this(null);
	}

	public PackingMeasurementUnit(String generatedByString)
	{
		this.generatedByString = generatedByString;
	}

	/**
	 * Loads the event again on each call from the service, using getId() and the caller's session;
	 * the event field set by setEvent plays no part.
	 */
	public Uni<IEvent<?, ?>> getEvent(Mutiny.Session session)
	{
		var eventService = (IEventService<?>) IGuiceContext.get(IEventService.class);
		return eventService
				.find(session, getId());
	}

	public PackingMeasurementUnit setEvent(IEvent<?, ?> event)
	{
		this.event = event;
		return this;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// The pattern match also accepts subclasses and returns false for null.
		if (!(o instanceof PackingMeasurementUnit that))
		{
			return false;
		}
		// Only the waste flag, source string and station number count. Two readings at station 3
		// with 10 kg and 25 kg are therefore equal, and hashCode uses the same three fields to
		// stay consistent.
		return isWaste() == that.isWaste() && Objects.equals(getGeneratedByString(),
				that.getGeneratedByString()) && Objects.equals(getStationNumber(), that.getStationNumber());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(isWaste(), getGeneratedByString(), getStationNumber());
	}

	@Override
	public int compareTo(PackingMeasurementUnit o)
	{
		// Both units need a non-null station number, or the key comparison throws. Dates are read
		// through getCreatedDate, so comparing a unit that has no date stamps it with the current
		// time.
		return Comparator.comparing(PackingMeasurementUnit::getStationNumber)
		                 .thenComparing(PackingMeasurementUnit::getCreatedDate)
		                 .compare(this, o);
	}

	public boolean isEmpty()
	{
		// One zero is enough. For example, kgs 12.5 with count 0 gives true.
		return kgs == 0.0 || count == 0;
	}

	public UUID getId()
	{
		return id;
	}

	public PackingMeasurementUnit setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public OffsetDateTime getCreatedDate()
	{
		// Stamped on first read and fixed from then on, so the value is the time of first access,
		// not of construction.
		if (createdDate == null)
		{
			createdDate = OffsetDateTime.now();
		}
		return createdDate;
	}

	public PackingMeasurementUnit setCreatedDate(OffsetDateTime createdDate)
	{
		this.createdDate = createdDate;
		return this;
	}

	public boolean isBarcode()
	{
		return barcode;
	}

	public PackingMeasurementUnit setBarcode(boolean barcode)
	{
		this.barcode = barcode;
		return this;
	}

	public boolean isWaste()
	{
		return waste;
	}

	public PackingMeasurementUnit setWaste(boolean waste)
	{
		this.waste = waste;
		return this;
	}

	public String getGeneratedByString()
	{
		return generatedByString;
	}

	public PackingMeasurementUnit setGeneratedByString(String generatedByString)
	{
		this.generatedByString = generatedByString;
		return this;
	}

	public Integer getStationNumber()
	{
		return stationNumber;
	}

	public PackingMeasurementUnit setStationNumber(Integer stationNumber)
	{
		this.stationNumber = stationNumber;
		return this;
	}

	public Integer getPackInstructionFileNumber()
	{
		return packInstructionFileNumber;
	}

	public PackingMeasurementUnit setPackInstructionFileNumber(Integer packInstructionFileNumber)
	{
		this.packInstructionFileNumber = packInstructionFileNumber;
		return this;
	}

	public double getKgs()
	{
		return kgs;
	}

	public PackingMeasurementUnit setKgs(double kgs)
	{
		this.kgs = kgs;
		return this;
	}

	public int getLockouts()
	{
		return lockouts;
	}

	public PackingMeasurementUnit setLockouts(int lockouts)
	{
		this.lockouts = lockouts;
		return this;
	}

	public double getRunningKgs()
	{
		return runningKgs;
	}

	public PackingMeasurementUnit setRunningKgs(double runningKgs)
	{
		this.runningKgs = runningKgs;
		return this;
	}

	public int getCount()
	{
		return count;
	}

	public PackingMeasurementUnit setCount(int count)
	{
		this.count = count;
		return this;
	}

	
	public int getRunningCount()
	{
		return runningCount;
	}

	
	public PackingMeasurementUnit setRunningCount(int runningCount)
	{
		this.runningCount = runningCount;
		return this;
	}

	
	public double getBonusEkw()
	{
		return bonusEkw;
	}

	
	public PackingMeasurementUnit setBonusEkw(double bonusEkw)
	{
		this.bonusEkw = bonusEkw;
		return this;
	}

	
	public double getBonusCents()
	{
		return bonusCents;
	}

	
	public PackingMeasurementUnit setBonusCents(double bonusCents)
	{
		this.bonusCents = bonusCents;
		return this;
	}

	
	public double getCentsPerEkw()
	{
		return centsPerEkw;
	}

	
	public PackingMeasurementUnit setCentsPerEkw(double centsPerEkw)
	{
		this.centsPerEkw = centsPerEkw;
		return this;
	}

	public double getEkwCount()
	{
		return ekwCount;
	}

	public PackingMeasurementUnit setEkwCount(double ekwCount)
	{
		this.ekwCount = ekwCount;
		return this;
	}

	public Integer getStaffCountAtStation()
	{
		return staffCountAtStation;
	}

	public PackingMeasurementUnit setStaffCountAtStation(Integer staffCountAtStation)
	{
		this.staffCountAtStation = staffCountAtStation;
		return this;
	}

	public List<Integer> getStaffAtStation()
	{
		if (staffAtStation == null)
		{
			// The list is created once and then returned each time, so items added through the
			// returned list stay on this object.
			staffAtStation = new ArrayList<>();
		}
		return staffAtStation;
	}

	public PackingMeasurementUnit setStaffAtStation(List<Integer> staffAtStation)
	{
		this.staffAtStation = staffAtStation;
		return this;
	}

	public boolean isTargetUpdateMeasurement()
	{
		return targetUpdateMeasurement;
	}

	public PackingMeasurementUnit setTargetUpdateMeasurement(boolean targetUpdateMeasurement)
	{
		this.targetUpdateMeasurement = targetUpdateMeasurement;
		return this;
	}

	@Override
	public String toString()
	{
		// Prints only some fields. Id, dates, lockouts, the bonus and eKW figures, and the staff
		// data are left out.
		return "PackingMeasurementUnit{" +
				"barcode=" + barcode +
				", waste=" + waste +
				", generatedByString='" + generatedByString + '\'' +
				", stationNumber=" + stationNumber +
				", packInstructionFileNumber=" + packInstructionFileNumber +
				", kgs=" + kgs +
				", runningKgs=" + runningKgs +
				", count=" + count +
				", runningCount=" + runningCount +
				'}';
	}
}
