/*
 * Keeps one station's working state: running totals and counts per grader index, staff slots for
 * each packing session, and per-pack-instruction barcode, scale and waste totals. Most
 * station-level figures are sums over those per-instruction maps, and the weights, percentages,
 * targets and bonus amounts are derived from them. Many getters create and store missing entries,
 * so reading can change state. Bonus methods draw their bonus structure from three places: the
 * session passed in, the single seeded waste entry, and a PackingSessionBonusStructureDTO obtained
 * from IGuiceContext.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.io.Serial;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.PackingMeasurementUnit;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packinstruction.PackInstructionGroup;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.PackInstructionResults;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.StationResults;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.IQueueName;
import za.co.pelbeto.constants.MessageFormats;
import za.co.pelbeto.constants.QueueName;
import za.co.pelbeto.constants.enumerations.PackingSessionStatus;
import za.co.pelbeto.web.dto.session.PackingSessionBonusStructureDTO;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Station<J extends Station<J>>
		extends FarmClient<J> implements Comparable<J>, IUWESystem
{
	@Serial
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the group assigned to the station. packInstructionGroupID is stored separately, and
	 * neither setter updates the other field.
	 */
	private PackInstructionGroup packInstructionGroup;
	
	public PackInstructionGroup getPackInstructionGroup()
	{
		return packInstructionGroup;
	}
	
	public Station<J> setPackInstructionGroup(PackInstructionGroup packInstructionGroup)
	{
		this.packInstructionGroup = packInstructionGroup;
		return this;
	}
	
	/**
	 * Station numbers are one lower than grader numbers, so station 0 asks the shed for grader 1.
	 * Unboxing a null stationNumber here throws NullPointerException.
	 */
	public Grader getGrader(PackingShed<?> packingShed)
	{
		return packingShed.getGrader(this.stationNumber + 1);
	}
	
	private UUID packInstructionGroupID;
	/**
	 * Both arrays start with six null slots and grow on demand in the update and get methods. A
	 * slot stays null until it is written or read, and the array getters replace nulls with zero
	 * before returning.
	 */
	private Double[] graderIndexRunningTotals = new Double[6];
	private Integer[] graderIndexRunningCounts = new Integer[6];
	private UUID id;
	private Integer stationNumber;
	private LocalDateTime createdDate;
	/**
	 * Starts as an empty string rather than null, so NON_EMPTY serialization leaves it out until a
	 * value is set.
	 */
	private String stationUserState = "";
	/**
	 * Can be null. getRunningLockout treats null as zero and stores that zero, while
	 * getRunningLockoutCount returns the raw value.
	 */
	private Integer runningLockoutCount;
	private boolean cleared;
	
	private int staffCountAtStation;
	private String lineName;
	
	/**
	 * Keyed by packing session id. When getStaffLoggedIn creates an entry, each value holds the
	 * staff ids in the station's slots, with -1 marking an empty slot.
	 */
	private Map<UUID, Integer[]> sessionStaffLoggedIn;
	@Deprecated
	private StationResults<?> stationResults;
	@Deprecated
	private Map<UUID, PackInstructionResults> packInstructionResults;
	/**
	 * Keyed by pack instruction id and filled lazily by getBarcodeResult and getScaleResult. Every
	 * station-level barcode or scale total is a sum over the values in these maps.
	 */
	private Map<UUID, BarcodeTotalsType> barcodeResults;
	private Map<UUID, ScaleTotalsType> scaleResults;
	/**
	 * Seeded with one entry under a fixed key. That entry also supplies the bonus structure and
	 * target used by the bonus and target methods.
	 */
	private Map<UUID, WasteTotalsType> wasteResults;
	
	@JsonIgnore
	private List<PackingMeasurementUnit> measurements = new ArrayList<>();
	
	@JsonProperty
	private UUID stateId;
	
	public List<PackingMeasurementUnit> getMeasurements()
	{
		return measurements;
	}
	
	@JsonSetter
	public void setMeasurements(List<PackingMeasurementUnit> units)
	{
		measurements = units;
	}
	
	public BarcodeTotalsType getBarcodeResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		// Looks the total up by the instruction's id and, if it is absent, creates and stores one
		// carrying the session's bonus structure. An existing total keeps the bonus structure it
		// already has, so the session argument only matters on first access.
		BarcodeTotalsType barcodeTotalsType = getBarcodeResults().get(packInstruction.getId());
		if (barcodeTotalsType == null)
		{
			barcodeTotalsType = new BarcodeTotalsType();
			barcodeTotalsType.setBonusStructure(packingSession.getBonusStructure());
			barcodeTotalsType.setPackInstruction(packInstruction);
			getBarcodeResults().put(packInstruction.getId(), barcodeTotalsType);
		}
		return barcodeTotalsType;
	}
	
	public ScaleTotalsType getScaleResult(PackingSession<?> packingSession, PackInstruction packInstruction)
	{
		ScaleTotalsType scaleTotalsType = getScaleResults().get(packInstruction.getId());
		if (scaleTotalsType == null)
		{
			scaleTotalsType = new ScaleTotalsType();
			scaleTotalsType.setBonusStructure(packingSession.getBonusStructure());
			scaleTotalsType.setPackInstruction(packInstruction);
			getScaleResults().put(packInstruction.getId(), scaleTotalsType);
		}
		return scaleTotalsType;
	}
	
	
	/**
	 * Returns the same queue name for every farm; the farm argument is not read.
	 */
	public IQueueName<?> getMeasurementsQueueName(Farm<?> farm)
	{
		return new QueueName("StationUpdates");
	}
	
	public Station updateRunningTotal(int indexPosition, Double newTotal)
	{
		// When the array is too short it grows. For example, with six slots and indexPosition 7,
		// it is copied to length 8, keeping slots 0 to 5 and adding nulls. A negative index still
		// throws ArrayIndexOutOfBoundsException on the write.
		if (graderIndexRunningTotals.length <= indexPosition + 1)
		{
			graderIndexRunningTotals = Arrays.copyOf(graderIndexRunningTotals, indexPosition + 1);
		}
		// A null total is stored as zero, so a slot is never null after being written here.
		graderIndexRunningTotals[indexPosition] = newTotal == null ? 0 : newTotal;
		return this;
	}
	
	public Integer getRunningLockout()
	{
		if (runningLockoutCount == null)
		{
			runningLockoutCount = 0;
		}
		return runningLockoutCount;
	}
	
	/**
	 * Reading an unset slot writes zero into it through updateRunningTotal. For example, the first
	 * read of index 3 returns 0.0 and leaves slot 3 set.
	 */
	public Double getRunningTotal(int indexPosition)
	{
		if (graderIndexRunningTotals.length <= indexPosition + 1)
		{
			graderIndexRunningTotals = Arrays.copyOf(graderIndexRunningTotals, indexPosition + 1);
		}
		var value = graderIndexRunningTotals[indexPosition];
		if (value == null)
		{
			updateRunningTotal(indexPosition, 0D);
		}
		return graderIndexRunningTotals[indexPosition];
	}
	
	/**
	 * Applies the same lazy growth and zero fill as getRunningTotal, but to the counts array.
	 */
	public Integer getRunningCount(int indexPosition)
	{
		if (graderIndexRunningCounts.length <= indexPosition + 1)
		{
			graderIndexRunningCounts = Arrays.copyOf(graderIndexRunningCounts, indexPosition + 1);
		}
		var value = graderIndexRunningCounts[indexPosition];
		if (value == null)
		{
			updateRunningCount(indexPosition, 0);
		}
		return graderIndexRunningCounts[indexPosition];
	}
	
	public Station updateRunningCount(int indexPosition, Integer newCount)
	{
		if (graderIndexRunningCounts.length <= indexPosition + 1)
		{
			graderIndexRunningCounts = Arrays.copyOf(graderIndexRunningCounts, indexPosition + 1);
		}
		graderIndexRunningCounts[indexPosition] = newCount == null ? 0 : newCount;
		return this;
	}
	
	
	/**
	 * Copies only the grader's station number and does not keep the grader itself; getGrader looks
	 * it up again through a packing shed.
	 */
	public Station setGrader(Grader grader)
	{
		this.stationNumber = grader.getStationNumber();
		return this;
	}
	
	/**
	 * Converts the zero-based station number to a grader number, so station 0 gives 1. When the
	 * field is null this returns -5, but once getStationNumber has defaulted the field to -5, this
	 * returns -4.
	 */
	public Integer getGraderNumber()
	{
		if (stationNumber != null)
		{
			return stationNumber + 1;
		}
		return -5;
	}
	
	@JsonProperty
	public String getStationName()
	{
		if (getStationNumber() != null)
		{
			// Uses MessageFormats.stationNumberFormat, the same formatter as toString, getName and
			// getStationFullName, so all these labels render the number the same way.
			return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
		}
		return "";
	}
	
	@Override
	public String toString()
	{
		return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
	}
	
	public int getStaffCountAtStation()
	{
		return staffCountAtStation;
	}
	
	/**
	 * @param staffCountAtStation The number of staff members at the station
	 * @return this
	 */
	public Station setStaffCountAtStation(int staffCountAtStation)
	{
		this.staffCountAtStation = staffCountAtStation;
		return this;
	}
	
	/**
	 * Returns null instead of a Uni when the station has no id. Otherwise it looks up the
	 * arrangement within the given reactive session, using the IArrangementsService from
	 * IGuiceContext. It reads the field directly, so unlike getId it never generates an id.
	 */
	public Uni<IArrangement<?,?>> getDb(Mutiny.Session session)
	{
		if(id == null)
			return null;
		return IGuiceContext.get(IArrangementsService.class).find(session,id);
	}
	
	/**
	 * Substitutes and stores -5 when the field is unset, so this getter never returns null and
	 * later reads of the field see -5.
	 */
	public Integer getStationNumber()
	{
		if (stationNumber == null)
		{
			stationNumber = -5;
		}
		return stationNumber;
	}
	
	public Station setStationNumber(Integer stationNumber)
	{
		this.stationNumber = stationNumber;
		return this;
	}
	
	
	public String getStationNumberFormatted()
	{
		return MessageFormats.stationNumberFormat.format(getStationNumber());
	}
	
	public String getName()
	{
		return "Station " + getStationNumberFormatted();
	}
	
	public String getShortName()
	{
		return "ST " +  getStationNumberFormatted();
	}
	
	/**
	 * Takes the bonus structure from IGuiceContext, not from a packing session. The rate is chosen
	 * in this order. If the structure does not pay per instruction unit, the flat per-EKW rate
	 * after target applies. If it pays per instruction unit and per token, the token value
	 * applies. Otherwise the pack instruction's own cents bonus per staff member applies. The
	 * token flag is only checked when paying per instruction unit.
	 */
	public double getScaleBonusCentsPerEKW(PackInstruction packInstruction)
	{
		double bonusCentsAmount = 0;
		PackingSessionBonusStructureDTO bonusStructure = IGuiceContext.get(PackingSessionBonusStructureDTO.class);
		if (!bonusStructure.isPayPerInstructionUnit())
		{
			bonusCentsAmount = bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter();
		}
		else if (bonusStructure.isPayPerToken())
		{
			bonusCentsAmount = bonusStructure.getTokenValue();
		}
		else
		{
			bonusCentsAmount = packInstruction.getCentsBonusPerStaffMember();
		}
		return bonusCentsAmount;
	}
	
	/**
	 * Chooses the per-EKW rate with the same three cases, in the same order, as
	 * getScaleBonusCentsPerEKW.
	 */
	public double getBarcodeBonusCentsPerEKW(PackInstruction packInstruction)
	{
		double bonusCentsAmount = 0;
		PackingSessionBonusStructureDTO bonusStructure = IGuiceContext.get(PackingSessionBonusStructureDTO.class);
		if (!bonusStructure.isPayPerInstructionUnit())
		{
			bonusCentsAmount = bonusStructure.getPayTheStaffMemberCentsPerEKWThereafter();
		}
		else if (bonusStructure.isPayPerToken())
		{
			bonusCentsAmount = bonusStructure.getTokenValue();
		}
		else
		{
			bonusCentsAmount = packInstruction.getCentsBonusPerStaffMember();
		}
		return bonusCentsAmount;
	}
	
	/**
	 * Multiplies the barcode bonus EKW by the per-EKW rate, using three sources. The EKW comes
	 * from getBarcodeBonusEKW, which uses the waste entry's bonus structure. The branch below is
	 * chosen by the session's structure, and the rate comes from the IGuiceContext structure.
	 */
	public double getBarcodeBonusCents(PackInstruction packInstruction, PackingStaff staff, PackingSession<?> packingSession)
	{
		double bonusEKW = getBarcodeBonusEKW();
		double payout;
		PackingSessionBonusStructureDTO bonusStructure = packingSession.getBonusStructure();
		double applicableEKW = -1;
		if (!bonusStructure.isPayPerInstructionUnit())
		{
			applicableEKW = bonusEKW;
		}
		else if (bonusStructure.isPayPerToken())
		{
			double tokenWeight = packInstruction.getTokenRating();
			// In token mode, divides the EKW by the instruction's token rating to get tokens. For
			// example, 12 bonus EKW at a rating of 4 gives 3 tokens, which are then paid at the
			// token value. A rating of zero yields infinity or NaN, since the division is in
			// doubles.
			applicableEKW = (bonusEKW / 1D) / tokenWeight;
		}
		else
		{
			applicableEKW = bonusEKW;
		}
		payout = applicableEKW * getBarcodeBonusCentsPerEKW(packInstruction);
		return payout;
	}
	
	/**
	 * When paying per instruction unit, every weighed EKW counts toward the bonus. Otherwise only
	 * the excess over the target counts, floored at zero. For example, 120 weighed EKW against a
	 * target of 100 gives 20, and 80 weighed EKW gives 0. The session argument is not read, so
	 * null is accepted.
	 */
	public double getScaleBonusEKW(PackingSession<?> packingSession)
	{
		double output = 0;
		if (getWasteResult()
		.getBonusStructure()
		.isPayPerInstructionUnit())
		{
			return getWeighedEkwCount();
		}
		double weighedEkwCount = getWeighedEkwCount();
		double targetEkw = getTargetEkw();
		double bonusEkw = Math.max(0, weighedEkwCount - targetEkw);
		if (getWasteResult()
		.getBonusStructure()
		.isTargetDoesNotAccumulatePerStaff())
		{
			return bonusEkw;
		}
		return bonusEkw;
	}
	
	/**
	 * Applies the same rule as getScaleBonusEKW to scanned EKW from the barcode totals. With
	 * per-instruction-unit pay all scanned EKW counts; otherwise the result is max(0, scanned
	 * minus target).
	 */
	public double getBarcodeBonusEKW()
	{
		double output = 0;
		if (getWasteResult()
		.getBonusStructure()
		.isPayPerInstructionUnit())
		{
			return getScannedEkwCount();
		}
		double scannedEkwCount = getScannedEkwCount();
		double targetEkw = getTargetEkw();
		double bonusEkw = Math.max(0, scannedEkwCount - targetEkw);
		if (getWasteResult()
		.getBonusStructure()
		.isTargetDoesNotAccumulatePerStaff())
		{
			return bonusEkw;
		}
		return bonusEkw;
	}
	
	/**
	 * The station target is the target stored on the waste entry. The per-staff and EKW variants
	 * below return this same value or divide it.
	 */
	public double getStationTargetKg(PackingSession<?> packingSession)
	{
		return getWasteResult()
		.getTarget();
	}
	
	public double getStationTargetPerStaffKg(PackingSession<?> packingSession)
	{
		return getStationTargetKg(packingSession);
	}
	
	/**
	 * Returns whole hours elapsed in the session divided by the shift duration. Elapsed time runs
	 * to the session's end date once it is finalized, and to the current time before that.
	 * ChronoUnit.HOURS truncates, so 2 hours 59 minutes counts as 2.
	 */
	public double getStationMovingTargetRatio(PackingSession<?> packingSession)
	{
		// A session without a start date yields 0.
		if (packingSession.getStartDate() == null)
		{
			return 0;
		}
		int hourInSession = (int) ChronoUnit.HOURS.between(packingSession.getStartDate(), packingSession.getStatus()
		                                                                                                .equals(
		                                                                                                PackingSessionStatus.PackingSessionFinalized) ? packingSession.getEndDate() : OffsetDateTime.now());
		double hoursInDay = packingSession.getBonusStructure()
		                                  .getShiftDuration() / 1D;
		// Caps elapsed hours at one past the shift length. For example, with an 8-hour shift, 3
		// hours gives 3/8 = 0.375, while 10 hours is capped to 9 and gives 9/8 = 1.125.
		if (hourInSession > hoursInDay)
		{
			hourInSession = (int) (hoursInDay + 1);
		}
		// Protects the division below and runs after the cap. With a zero shift duration, any
		// elapsed count above zero is first capped to 1, giving a ratio of 1.0, while zero hours
		// gives 0.
		if (hoursInDay == 0)
		{
			hoursInDay = 1;
		}
		return (hourInSession / 1D) / hoursInDay;
	}
	
	public double getStationTargetWeightEkw(PackingSession<?> packingSession)
	{
		return getStationTargetKg(packingSession);
	}
	
	/**
	 * Divides the station target by the bonus structure's target reach EKW, so a target of 100
	 * with a reach of 20 gives 5. The numerator is a double, so a zero reach gives infinity, or
	 * NaN when the target is also zero.
	 */
	public double getStationTargetWeightPerStaffEkw(PackingSession<?> packingSession)
	{
		return getStationTargetPerStaffKg(packingSession) / packingSession.getBonusStructure()
		                                                                   .getTargetReachEKW();
	}
	
	/**
	 * Returns true when the group has no checksum recorded for this station's grader number, which
	 * is the station number plus one.
	 */
	public boolean requiresPackInstructionGroup(PackInstructionGroup group)
	{
		return !group.hasChecksum(getGraderNumber());
	}
	
	@Override
	public int compareTo(Station o)
	{
		// Orders by station number. When the other station is null, or either number is null, the
		// result is -1, so both stations compare as smaller regardless of argument order.
		if (stationNumber != null && o != null && o.stationNumber != null)
		{
			return this.stationNumber.compareTo(o.stationNumber);
		}
		return -1;
	}
	
	public UUID getPackInstructionGroupID()
	{
		return packInstructionGroupID;
	}
	
	public Station setPackInstructionGroupID(UUID packInstructionGroupID)
	{
		this.packInstructionGroupID = packInstructionGroupID;
		return this;
	}
	
	/**
	 * Replaces null slots with 0.0 in place. The returned array is the live field, not a copy, so
	 * writes through it change the station.
	 */
	public Double[] getGraderIndexRunningTotals()
	{
		if (graderIndexRunningTotals != null)
		{
			for (int i = 0, graderIndexRunningTotalsLength = graderIndexRunningTotals.length; i < graderIndexRunningTotalsLength; i++)
			{
				Double graderIndexRunningTotal = graderIndexRunningTotals[i];
				if (graderIndexRunningTotal == null)
				{
					graderIndexRunningTotals[i] = 0.0;
				}
			}
		}
		return graderIndexRunningTotals;
	}
	
	public Station setGraderIndexRunningTotals(Double[] graderIndexRunningTotals)
	{
		this.graderIndexRunningTotals = graderIndexRunningTotals;
		return this;
	}
	
	/**
	 * Zero-fills null slots in place and returns the live counts array, in the same way as
	 * getGraderIndexRunningTotals.
	 */
	public Integer[] getGraderIndexRunningCounts()
	{
		if (graderIndexRunningCounts != null)
		{
			for (int i = 0, graderIndexRunningCountsLength = graderIndexRunningCounts.length; i < graderIndexRunningCountsLength; i++)
			{
				Integer graderIndexRunningCount = graderIndexRunningCounts[i];
				if (graderIndexRunningCount == null)
				{
					graderIndexRunningCounts[i] = 0;
				}
			}
		}
		return graderIndexRunningCounts;
	}
	
	public Station setGraderIndexRunningCounts(Integer[] graderIndexRunningCounts)
	{
		this.graderIndexRunningCounts = graderIndexRunningCounts;
		return this;
	}
	
	/**
	 * Generates and keeps a random id on the first call, so the id stays stable from then on.
	 * getStationResults and getStationResultsRaw trigger this when they create their results
	 * object.
	 */
	@Override
	public UUID getId()
	{
		if (id == null)
		{
			id = UUID.randomUUID();
		}
		return id;
	}
	
	public Station setId(UUID id)
	{
		this.id = id;
		return this;
	}
	
	public LocalDateTime getCreatedDate()
	{
		return createdDate;
	}
	
	public Station setCreatedDate(LocalDateTime createdDate)
	{
		this.createdDate = createdDate;
		return this;
	}
	
	public String getStationUserState()
	{
		return stationUserState;
	}
	
	public Station setStationUserState(String stationUserState)
	{
		this.stationUserState = stationUserState;
		return this;
	}
	
	public Integer getRunningLockoutCount()
	{
		return runningLockoutCount;
	}
	
	public Station setRunningLockoutCount(Integer runningLockoutCount)
	{
		this.runningLockoutCount = runningLockoutCount;
		return this;
	}
	
	public UUID getStateId()
	{
		return stateId;
	}
	
	public Station setStateId(UUID stateId)
	{
		this.stateId = stateId;
		return this;
	}
	
	public boolean isCleared()
	{
		return cleared;
	}
	
	public Station setCleared(boolean cleared)
	{
		this.cleared = cleared;
		return this;
	}
	
	public String getLineName()
	{
		return lineName;
	}
	
	public Station<J> setLineName(String lineName)
	{
		this.lineName = lineName;
		return this;
	}
	
	public String getStationFullName()
	{
		return "Station " + MessageFormats.stationNumberFormat.format(getStationNumber());
	}
	
	public String getStationShortName()
	{
		return MessageFormats.stationNumberFormat.format(getStationNumber());
	}
	
	/**
	 * Created lazily, so a station with no slot data still returns a usable map.
	 */
	public Map<UUID, Integer[]> getSessionStaffLoggedIn()
	{
		if (sessionStaffLoggedIn == null)
		{
			sessionStaffLoggedIn = new HashMap<>();
		}
		return sessionStaffLoggedIn;
	}
	
	/**
	 * The staff logged into the station. Every station has 5 staff slots per packing session
	 */
	public Integer[] getStaffLoggedIn(UUID packingSessionId)
	{
		var staffLoggedIn = getSessionStaffLoggedIn();
		if (!staffLoggedIn.containsKey(packingSessionId))
		{
			// A session seen for the first time gets five slots set to -1, and the array is
			// stored. Later writes into the returned array change the station's state directly.
			staffLoggedIn.put(packingSessionId, new Integer[]{-1, -1, -1, -1, -1});
		}
		return staffLoggedIn.get(packingSessionId);
	}
	
	/**
	 * Replaces the session's slot array with the given array, which can be any length. It also
	 * passes the raw stationNumber field, which can be null, together with the ids to
	 * setStationUUIDS.
	 */
	public J setStaffLoggedIn(UUID packingSessionId, Integer[] ids)
	{
		getSessionStaffLoggedIn().put(packingSessionId, ids);
		setStationUUIDS(stationNumber, ids);
		return (J) this;
	}
	
	/**
	 * Builds a new unmodifiable list from the slot array. It reflects the slots at call time and
	 * cannot be used to change them.
	 */
	public List<Integer> getSessionStaffLoggedIn(UUID packingSessionId)
	{
		var staff = getStaffLoggedIn(packingSessionId);
		return Arrays.stream(staff)
		             .toList();
	}
	
	/**
	 * Builds the same list as getSessionStaffLoggedIn, including any -1 entries.
	 */
	public List<Integer> getSessionStaffLoggedInNoUnallocated(UUID packingSessionId)
	{
		return Arrays.stream(getStaffLoggedIn(packingSessionId))
		             .toList();
	}
	
	public List<Integer> putStaffMemberIntoSlot(UUID packingSessionId, Integer staffId, int slot)
	{
		// makes sure the session's slots exist before writing into them
		getSessionStaffLoggedIn(packingSessionId);
		// slot must fall within the session's array, which means 0 to 4 for a default array; any
		// other value throws ArrayIndexOutOfBoundsException. The returned list is a fresh snapshot
		// taken after the write.
		getSessionStaffLoggedIn().get(packingSessionId)[slot] = staffId;
		return getSessionStaffLoggedIn(packingSessionId);
	}
	
	/**
	 * Creates the deprecated results object on first use and stamps it with the station's id,
	 * generating one if needed, and its number. getStationResults does the same.
	 */
	public StationResults<?> getStationResultsRaw()
	{
		if (stationResults == null)
		{
			stationResults = new StationResults<>();
			stationResults.setStationId(this.getId());
			stationResults.setStationNumber(this.getStationNumber());
		}
		return stationResults;
	}
	
	/**
	 * Computes waste as a share of scale weight plus waste. For example, 90 kg on the scale and 10
	 * kg of waste gives 10 / 100 × 100 = 10%. When the scale total is zero the result is 0, even
	 * if waste has been recorded.
	 */
	public double getScaleWastePercentage()
	{
		double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
		double totalKg = getScaleTotalKg();
		if (totalKg == 0.0)
		{
			return 0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100.0;
	}
	
	/**
	 * Performs the same calculation as getScaleWastePercentage, using barcode weight in place of
	 * scale weight.
	 */
	public double getBarcodeWastePercentage()
	{
		double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
		double totalKg = getBarcodeTotalKg();
		if (totalKg == 0.0)
		{
			return 0;
		}
		return (getWasteTotalKg() / totalWeighedWeight) * 100.0;
	}
	
	/**
	 * Sums unit weighed kilograms over every pack instruction's scale totals; an empty map gives
	 * 0.
	 */
	public double getScaleTotalKg()
	{
		double unitWeight = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}
	
	/**
	 * Returns 0 for an instruction with no scale totals and, unlike getScaleResult, creates no
	 * entry.
	 */
	public double getScaleTotalKg(UUID packInstructionId)
	{
		if (getScaleResults().containsKey(packInstructionId))
		{
			return getScaleResults().get(packInstructionId)
			                        .getUnitWeighedKg();
		}
		return 0;
	}
	
	public double getBarcodeTotalKg()
	{
		double unitWeight = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitWeight += value.getUnitWeighedKg();
		}
		return unitWeight;
	}
	
	
	/**
	 * Does not read the farm argument. The lookup uses the pack instruction id alone and returns 0
	 * without creating an entry.
	 */
	public double getBarcodeTotalKg(Farm<?> farm, UUID packInstructionId)
	{
		if (getBarcodeResults().containsKey(packInstructionId))
		{
			return getBarcodeResults().get(packInstructionId)
			                          .getUnitWeighedKg();
		}
		return 0;
	}
	
	public Map<UUID, PackInstructionResults> getPackInstructionResultsRaw()
	{
		if (packInstructionResults == null)
		{
			packInstructionResults = new HashMap<>();
		}
		return packInstructionResults;
	}
	
	/**
	 * Returns the complement of the waste percentages, so 90 kg weighed with 10 kg of waste gives
	 * 90%. The result is 0 when the chosen weight total is zero.
	 */
	private double getWeightPercentage(boolean barcode)
	{
		if (!barcode)
		{
			double totalWeighedWeight = getScaleTotalKg() + getWasteTotalKg();
			double totalKg = getScaleTotalKg();
			if (totalKg == 0.0)
			{
				return 0;
			}
			return (getScaleTotalKg() / totalWeighedWeight) * 100.0;
		}
		double totalWeighedWeight = getBarcodeTotalKg() + getWasteTotalKg();
		double totalKg = getBarcodeTotalKg();
		if (totalKg == 0.0)
		{
			return 0;
		}
		return (getBarcodeTotalKg() / totalWeighedWeight) * 100.0;
	}
	
	public Map<UUID, BarcodeTotalsType> getBarcodeResults()
	{
		if (barcodeResults == null)
		{
			barcodeResults = new HashMap<>();
		}
		return barcodeResults;
	}
	
	public J setBarcodeResults(Map<UUID, BarcodeTotalsType> barcodeResults)
	{
		this.barcodeResults = barcodeResults;
		return (J) this;
	}
	
	public Map<UUID, ScaleTotalsType> getScaleResults()
	{
		if (scaleResults == null)
		{
			scaleResults = new HashMap<>();
		}
		return scaleResults;
	}
	
	public J setScaleResults(Map<UUID, ScaleTotalsType> scaleResults)
	{
		this.scaleResults = scaleResults;
		return (J) this;
	}
	
	/**
	 * On first access, creates the map with one empty waste total under a fixed key, which
	 * getWasteResult then reads. If setWasteResults installs a map without that key,
	 * getWasteResult returns null. The bonus and target methods then throw NullPointerException
	 * when they dereference it.
	 */
	public Map<UUID, WasteTotalsType> getWasteResults()
	{
		if (wasteResults == null)
		{
			wasteResults = new HashMap<>();
			wasteResults.put(UUID.fromString("00000000-0000-0000-0000-000000000000"), new WasteTotalsType());
		}
		return wasteResults;
	}
	
	public WasteTotalsType getWasteResult()
	{
		return getWasteResults().get(UUID.fromString("00000000-0000-0000-0000-000000000000"));
	}
	
	public J setWasteResults(Map<UUID, WasteTotalsType> wasteResults)
	{
		this.wasteResults = wasteResults;
		return (J) this;
	}
	
	/**
	 * Reads only the entry values while looping over entrySet; the key is not used. The other
	 * total methods below follow the same pattern.
	 */
	public double getTotalWeighedWeight()
	{
		double output = 0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID key = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			output += value.getTotalWeighedWeight();
		}
		return output;
	}
	
	public double getTotalWeighedCount()
	{
		double output = 0;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID key = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			output += value.getTotalWeighedCount();
		}
		return output;
	}
	
	public double getTotalScannedWeight()
	{
		double output = 0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID key = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			output += value.getTotalScannedWeight();
		}
		return output;
	}
	
	/**
	 * Accumulates in a double and truncates to int at the end, so any fractional part of the sum
	 * is dropped.
	 */
	public int getTotalScannedCount()
	{
		double output = 0;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID key = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			output += value.getTotalScannedCount();
		}
		return (int) output;
	}
	
	/**
	 * Sums over every waste entry, including any beyond the seeded one. getWasteTotalKg, by
	 * contrast, reads only the seeded entry.
	 */
	public double getTotalWasteWeight()
	{
		double output = 0;
		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			UUID key = entry.getKey();
			WasteTotalsType value = entry.getValue();
			output += value.getTotalWasteWeight();
		}
		return output;
	}
	
	public double getTotalWasteCount()
	{
		double output = 0;
		for (Map.Entry<UUID, WasteTotalsType> entry : getWasteResults().entrySet())
		{
			UUID key = entry.getKey();
			WasteTotalsType value = entry.getValue();
			output += value.getTotalWasteCount();
		}
		return output;
	}
	
	/**
	 * Multiplies the waste entry's target by its bonus structure's target reach EKW; for example,
	 * a target of 5 with a reach of 20 gives 100. getTargetEkw below returns the target alone.
	 */
	public double getTargetKg()
	{
		double output = 0;
		output += getWasteResult().getTarget() * getWasteResult().getBonusStructure().getTargetReachEKW();
		return output;
	}
	
	public double getTargetEkw()
	{
		double output = 0;
		output += getWasteResult().getTarget();
		return output;
	}
	
	public double getWeighedEkwCount()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwCount();
		}
		return output;
	}
	
	public double getScannedEkwCount()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwCount();
		}
		return output;
	}
	
	public double getWeighedBonusCents()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedBonusCents();
		}
		return output;
	}
	
	public double getScannedBonusCents()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedBonusCents();
		}
		return output;
	}
	
	public double getWeighedEkwEquivalent()
	{
		double output = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			output += value.getWeighedEkwEquivalent();
		}
		return output;
	}
	
	public double getScannedEkwEquivalent()
	{
		double output = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			output += value.getScannedEkwEquivalent();
		}
		return output;
	}
	
	/**
	 * Passes null because getScaleBonusEKW does not read its session argument.
	 */
	public double getWeighedBonusEkw()
	{
		return getScaleBonusEKW(null);
	}
	
	public double getScannedBonusEkw()
	{
		return getBarcodeBonusEKW();
	}
	
	/**
	 * Sums unit counts over every instruction. The per-instruction overload of getScaleTotalCount
	 * returns 0 for an unknown instruction without creating an entry.
	 */
	public int getBarcodeTotalCount()
	{
		int unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getUnitCount();
		}
		return unitCount;
	}
	
	
	public double getBarcodeTotalPallets()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedPallets();
		}
		return unitCount;
	}
	
	
	public double getBarcodeTotalEkwCount()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedEkwCount();
		}
		return unitCount;
	}
	
	public double getBarcodeTotalEkwEquivalent()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}
	
	public double getBarcodeTotalBonusCents()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusCents();
		}
		return unitCount;
	}
	
	public double getBarcodeTotalBonusEkw()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBonusEkw();
		}
		return unitCount;
	}
	
	
	public double getScaleTotalBoxes()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBoxes();
		}
		return unitCount;
	}
	
	public double getScaleTotalPallets()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedPallets();
		}
		return unitCount;
	}
	
	public double getScaleTotalEkwCount()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedEkwCount();
		}
		return unitCount;
	}
	
	public double getScaleTotalEkwEquivalent()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getUnitWeighedKgEkwEquivalent();
		}
		return unitCount;
	}
	
	public double getScaleTotalBonusCents()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusCents();
		}
		return unitCount;
	}
	
	public double getScaleTotalBonusEkw()
	{
		double unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getWeighedBonusEkw();
		}
		return unitCount;
	}
	
	public int getScaleTotalCount()
	{
		int unitCount = 0;
		for (ScaleTotalsType value : getScaleResults().values())
		{
			unitCount += value.getUnitCount();
		}
		return unitCount;
	}
	
	public int getScaleTotalCount(UUID packInstructionId)
	{
		if (getScaleResults().containsKey(packInstructionId))
		{
			return getScaleResults().get(packInstructionId).getUnitCount();
		}
		return 0;
	}
	
	public double getBarcodeTotalBoxes()
	{
		double unitCount = 0;
		for (BarcodeTotalsType value : getBarcodeResults().values())
		{
			unitCount += value.getScannedBoxes();
		}
		return unitCount;
	}
	
	/**
	 * Reads only the seeded waste entry, so waste figures in other entries are left out of the
	 * waste percentages.
	 */
	public double getWasteTotalKg()
	{
		return getWasteResult().getUnitWeighedKg();
	}
	
	public double getWasteTotalCount()
	{
		return getWasteResult().getUnitCount();
	}
	
	@Deprecated
	public void setStationResults(StationResults<?> stationResults)
	{
		this.stationResults = stationResults;
	}
	
	/**
	 * Finds the latest weighed time across all scale totals and compares it with the waste entry's
	 * time, keeping whichever is later. The result is null only when neither has a time.
	 */
	@JsonProperty
	public OffsetDateTime getTimeOfLastWeighedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, ScaleTotalsType> entry : getScaleResults().entrySet())
		{
			UUID key = entry.getKey();
			ScaleTotalsType value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() != null && (time == null || time.isBefore(
					value.getTimeOfLastWeighedTransaction())))
			{
				time = value.getTimeOfLastWeighedTransaction();
			}
		}
		if (time != null)
		{
			if (getWasteResult().getTimeOfLastWeighedTransaction() != null && getWasteResult()
			                                                                         .getTimeOfLastWeighedTransaction()
			                                                                         .isAfter(time))
			{
				time = getWasteResult().getTimeOfLastWeighedTransaction();
			}
		}
		else if (getWasteResult().getTimeOfLastWeighedTransaction() != null)
		{
			time = getWasteResult().getTimeOfLastWeighedTransaction();
		}
		return time;
	}
	
	/**
	 * Finds the latest time across the barcode totals through their
	 * getTimeOfLastWeighedTransaction; waste is not considered.
	 */
	@JsonProperty
	public OffsetDateTime getTimeOfLateScannedTransaction()
	{
		OffsetDateTime time = null;
		for (Map.Entry<UUID, BarcodeTotalsType> entry : getBarcodeResults().entrySet())
		{
			UUID key = entry.getKey();
			BarcodeTotalsType value = entry.getValue();
			if (value.getTimeOfLastWeighedTransaction() != null && (time == null || time.isBefore(
					value.getTimeOfLastWeighedTransaction())))
			{
				time = value.getTimeOfLastWeighedTransaction();
			}
		}
		return time;
	}
	
	/**
	 * Creates an entry without a bonus structure when one is absent. If the stored total's pack
	 * instruction file number is 0, the instruction is attached again on each access until that
	 * number becomes non-zero.
	 */
	public BarcodeTotalsType getBarcodeResult(PackInstruction packInstruction)
	{
		BarcodeTotalsType barcodeTotalsType = getBarcodeResults().get(packInstruction.getId());
		if (barcodeTotalsType == null)
		{
			barcodeTotalsType = new BarcodeTotalsType();
			barcodeTotalsType.setPackInstruction(packInstruction);
			getBarcodeResults().put(packInstruction.getId(), barcodeTotalsType);
		}
		if (barcodeTotalsType.getPackInstructionFileNumber() == 0)
		{
			barcodeTotalsType.setPackInstruction(packInstruction);
		}
		
		return barcodeTotalsType;
	}
	
	/**
	 * Works the same way as the one-argument getBarcodeResult, but for scale totals.
	 */
	public ScaleTotalsType getScaleResult(PackInstruction packInstruction)
	{
		ScaleTotalsType scaleTotalsType = getScaleResults().get(packInstruction.getId());
		if (scaleTotalsType == null)
		{
			scaleTotalsType = new ScaleTotalsType();
			scaleTotalsType.setPackInstruction(packInstruction);
			getScaleResults().put(packInstruction.getId(), scaleTotalsType);
		}
		if (scaleTotalsType.getPackInstructionFileNumber() == 0)
		{
			scaleTotalsType.setPackInstruction(packInstruction);
		}
		return scaleTotalsType;
	}
	
	public StationResults<?> getStationResults()
	{
		if (stationResults == null)
		{
			stationResults = new StationResults<>();
			stationResults.setStationId(this.getId());
			stationResults.setStationNumber(this.getStationNumber());
		}
		return stationResults;
	}
	
	/**
	 * Creates and stores an empty result for an unknown instruction id, so the return value is not
	 * null.
	 */
	public PackInstructionResults getPackInstructionResult(UUID packInstructionID)
	{
		PackInstructionResults result = getPackInstructionResults().get(packInstructionID);
		if (result == null)
		{
			getPackInstructionResults().put(packInstructionID, new PackInstructionResults());
		}
		return getPackInstructionResults().get(packInstructionID);
	}
	
	/**
	 * Creates the map lazily, as getPackInstructionResultsRaw does, and both methods return the
	 * same map.
	 */
	public Map<UUID, PackInstructionResults> getPackInstructionResults()
	{
		if (packInstructionResults == null)
		{
			packInstructionResults = new HashMap<>();
		}
		return packInstructionResults;
	}
}
