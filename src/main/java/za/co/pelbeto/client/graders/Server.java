/*
 * Groups the graders attached to one port connection and tracks their station range and connection
 * settings. Graders are kept in a TreeMap keyed by grader number, so lists come out in ascending
 * number order. A second map from grader UUID to number serves id lookups. addGrader and
 * removeGrader keep both maps and graderCount in step, and addGrader also records this server's
 * number in the packing shed's location map. getStatus folds the graders' statuses into one value,
 * and connect and close hand off to the ComPortConnection.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.cerialmaster.client.ComPortConnection;
import com.guicedee.cerial.enumerations.ComPortType;

import java.io.Serial;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.constants.enumerations.GraderFirmwareVersions;
import za.co.pelbeto.constants.enumerations.UWEGraderConnectionProperties;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(
		generator = ObjectIdGenerators.PropertyGenerator.class,
		property = "id")
public class Server extends FarmClient<Server> implements Comparable<Server>
{

	@Serial
	private static final long serialVersionUID = 1L;

	private TreeMap<Integer, Grader> gradersMap = new TreeMap<>();
	/**
	 * Maps each grader id to its grader number. getGrader(UUID) refills missing entries by
	 * scanning the graders.
	 */
	private Map<UUID, Integer> gradersUUIDMap = new HashMap<>();

	private UUID id;
	private Integer serverNumber;
	/**
	 * addGrader and removeGrader recompute this from the map size, but setGradersMap does not
	 * update it.
	 */
	private Integer graderCount;
	private UWEGraderConnectionProperties<?> properties;

	private ComPortConnection connection;
	@Getter
	@Setter
	@Accessors(chain = true)
	private boolean enabled = true;

	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer firstGrader;
	@Getter
	@Setter
	@Accessors(chain = true)
	private Integer lastGrader;

	/**
	 * Each new server starts with a device-type connection on port 0 and default properties that
	 * have a fresh random id and preset message delays, timeouts and retries.
	 */
	public Server()
	{
		setConnection(new ComPortConnection(0, ComPortType.Device));
		setProperties(new UWEGraderConnectionProperties()
				.setId(UUID.randomUUID())
				.setGeneralMessageDelay(3000)
				.setGeneralMessageTimeout(5000)
				.setGeneralMessageRetry(2.0)
				.setGetStatisticsMessageDelay(3000)
				.setGetStatisticsMessageRetry(1.0)
				.setGetStatisticsMessageTimeout(2500)
				.setFirmwareVersion(GraderFirmwareVersions.V1_1_19));
	}

	public ComPortConnection<?> getConnection()
	{
		return connection;
	}

	public Server setConnection(ComPortConnection connection)
	{
		this.connection = connection;
		return this;
	}


	/**
	 * If the field is null, for example after setGradersMap(null), an empty map is created first.
	 * The returned map is live, not a copy.
	 */
	public Map<Integer, Grader> getGradersMap()
	{
		if (gradersMap == null)
		{
			gradersMap = new TreeMap<>();
		}
		return gradersMap;
	}

	public Server setGradersMap(TreeMap<Integer, Grader> gradersMap)
	{
		this.gradersMap = gradersMap;
		return this;
	}

	public Map<UUID, Integer> getGradersUUIDMap()
	{
		if (gradersUUIDMap == null)
		{
			gradersUUIDMap = new HashMap<>();
		}
		return gradersUUIDMap;
	}

	public Server setGradersUUIDMap(Map<UUID, Integer> gradersUUIDMap)
	{
		this.gradersUUIDMap = gradersUUIDMap;
		return this;
	}

	/**
	 * Returns a new list in grader-number order. Changing the list leaves the map untouched, but
	 * the Grader objects are shared.
	 */
	public List<Grader> getGraders()
	{
		return new ArrayList<>(getGradersMap().values());
	}

	/**
	 * Stream.toList returns an unmodifiable list of only the enabled graders.
	 */
	public List<Grader> getGradersEnabled()
	{
		return new ArrayList<>(getGradersMap().values())
				.stream().filter(grader -> grader.isEnabled())
				.toList();
	}

	@JsonProperty
	public Integer getGraderActiveCount()
	{
		return getGradersEnabled().size();
	}

	public Grader getGrader(int graderNumber)
	{
		return (getGradersMap().get(graderNumber));
	}


	/**
	 * A grader whose number is already present replaces the earlier one. Calling grader.getId()
	 * assigns an id if the grader has none. The packing shed must not be null.
	 */
	public Server addGrader(Grader grader, PackingShed<?> packingShed)
	{
		this.getGradersMap().put(grader.getGraderNumber(), grader);
		this.getGradersUUIDMap().put(grader.getId(), grader.getGraderNumber());
		packingShed.getGradersServerLocation()
				           .put(grader.getGraderNumber(), this.getServerNumber());
		graderCount = this.getGradersMap().size();
		return this;
	}

	/**
	 * Unknown numbers are ignored. Otherwise the grader is removed from both maps and graderCount
	 * is set to the new map size.
	 */
	public Server removeGrader(int graderNumber)
	{
		Grader grader = getGradersMap().get(graderNumber);
		if (grader != null)
		{
			getGradersMap().remove(graderNumber);
			getGradersUUIDMap().remove(grader.getId());
			graderCount = this.getGradersMap().size();
		}
		return this;
	}

	public Server removeGrader(Grader grader)
	{
		return removeGrader(grader.getGraderNumber());
	}

	/**
	 * Tries the UUID index first. On a miss it scans every grader and stores a match in the index,
	 * so the next lookup is direct. Returns null when no grader has the id.
	 */
	public Grader getGrader(UUID id)
	{
		Integer graderNumber = getGradersUUIDMap().get(id);
		if (graderNumber == null)
		{
			for (var grader : getGraders())
			{
				if (grader.getId().equals(id))
				{
					graderNumber = grader.getGraderNumber();
					getGradersUUIDMap().put(id, graderNumber);
					getGradersMap().put(graderNumber, grader);
				}
			}
		}
		if (graderNumber == null)
		{
			return null;
		}
		return (getGradersMap().get(graderNumber));
	}


	@Override
	public String toString()
	{
		return "Server " + getServerNumber();
	}

	public UWEGraderConnectionProperties<?> getProperties()
	{
		return properties;
	}

	/**
	 * Passing null also empties the grader map, but the UUID index is left as it is.
	 */
	@SuppressWarnings("unchecked")
	public Server setProperties(UWEGraderConnectionProperties<?> properties)
	{
		this.properties = properties;
		if (this.properties == null)
		{
			getGradersMap().clear();
		}
		return this;
	}

	/**
	 * Throws NullPointerException if either server number is null, while equals treats two null
	 * numbers as equal.
	 */
	@Override
	public int compareTo(Server o)
	{
		return this.getServerNumber().compareTo(o.getServerNumber());
	}

	public Server getMe()
	{
		return this;
	}

	public Server setIds()
	{
		return this;
	}

	/**
	 * Requires a non-null connection.
	 */
	public boolean connect()
	{
		this.connection.connect();
		return true;
	}

	public void close()
	{
		this.connection.disconnect();
	}

	public UUID getId()
	{
		return id;
	}

	public Server setId(UUID id)
	{
		this.id = id;
		return this;
	}

	public Integer getServerNumber()
	{
		return serverNumber;
	}

	public Server setServerNumber(Integer serverNumber)
	{
		this.serverNumber = serverNumber;
		return this;
	}

	/**
	 * Combines the statuses of all graders on this server into one overall status.
	 */
	@JsonProperty
	public GraderStatus getStatus()
	{
		// The result stays Idle only when no grader is Offline or Online and none of them ends the
		// loop.
		GraderStatus overallStatus = GraderStatus.Idle;

		int offlineGraderCount = 0;
		int onlineGraderCount = 0;
		boolean statusSet = false;
		// Graders are visited in ascending number order. The first one in FileTransfer,
		// OperationInProgress or Failed ends the scan and decides the result; for example, grader
		// 2 Failed and grader 5 FileTransfer gives Failed. Idle, Disabled and
		// GraderResponseMissing graders are passed over.
		for (var grader : getGraders())
		{
			if (grader.getStatus() == GraderStatus.Offline)
			{
				overallStatus = GraderStatus.Offline;
				offlineGraderCount += 1;
			}
			else if (grader.getStatus() == GraderStatus.FileTransfer)
			{
				overallStatus = GraderStatus.FileTransfer;
				statusSet = true;
				break;
			}
			else if (grader.getStatus() == GraderStatus.OperationInProgress)
			{
				overallStatus = GraderStatus.OperationInProgress;
				statusSet = true;
				break;
			}
			else if (grader.getStatus() == GraderStatus.Failed)
			{
				overallStatus = GraderStatus.Failed;
				statusSet = true;
				break;
			}
			else if (grader.getStatus() == GraderStatus.Online)
			{
				overallStatus = GraderStatus.Online;
				onlineGraderCount += 1;
			}
		}
		// Offline and Online graders together give GraderResponseMissing. Only Online graders give
		// Online, and neither kind gives Idle, which includes a server with no graders. Only
		// Offline graders match no branch, so the result keeps the Offline set in the loop.
		if (!statusSet)
		{
			if (offlineGraderCount > 0 && onlineGraderCount > 0)
			{
				overallStatus = GraderStatus.GraderResponseMissing;
			}
			else if (offlineGraderCount == 0 && onlineGraderCount > 0)
			{
				overallStatus = GraderStatus.Online;
			}
			else if (offlineGraderCount == 0 && onlineGraderCount == 0)
			{
				overallStatus = GraderStatus.Idle;
			}
		}


		return overallStatus;
	}

	public Integer getGraderCount()
	{
		return graderCount;
	}

	public Server setGraderCount(Integer graderCount)
	{
		this.graderCount = graderCount;
		return this;
	}

	/**
	 * True when a connection exists and each serial setting checked here is set. The properties
	 * and graders are not checked.
	 */
	public boolean valid()
	{
		return Objects.nonNull(connection)
				       && Objects.nonNull(connection.getBaudRate())
				       && Objects.nonNull(connection.getComPort())
				       && Objects.nonNull(connection.getDataBits())
				       && Objects.nonNull(connection.getStopBits())
				       && Objects.nonNull(connection.getParity())
				       && Objects.nonNull(connection.getFlowControl());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof Server server)) return false;
		return Objects.equals(getServerNumber(), server.getServerNumber());
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getServerNumber());
	}

	public boolean isSuccessful()
	{
		return false;
	}

	public boolean isWaiting()
	{
		return false;
	}

	public double getPercentage()
	{
		return 50.0;
	}

	/**
	 * Converts the stored grader number to a zero-based station; for example, firstGrader 3 gives
	 * station 2. A null value stays null.
	 */
	public Integer getFirstStation()
	{
		if (firstGrader == null)
		{
			return null;
		}
		return firstGrader - 1;
	}

	public Integer getLastStation()
	{
		if (lastGrader == null)
		{
			return null;
		}
		return lastGrader - 1;
	}


	/**
	 * Stores the station plus one, so station 0 becomes firstGrader 1. A null argument throws
	 * NullPointerException when it is unboxed.
	 */
	public Server setFirstStation(Integer firstStation)
	{
		this.firstGrader = firstStation + 1;
		return this;
	}

	public Server setLastStation(Integer lastStation)
	{
		this.lastGrader = lastStation + 1;
		return this;
	}
}
