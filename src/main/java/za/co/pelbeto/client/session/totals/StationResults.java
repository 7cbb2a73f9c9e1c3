/*
 * Adds a station id and number to the session results; both setters return the raw StationResults
 * type rather than J, so chaining after them loses the subclass type.
 */
package za.co.pelbeto.client.session.totals;

import java.util.UUID;

@Deprecated
public class StationResults<J extends StationResults<J>> extends SessionResults<J>
{
	private UUID    stationId;
	private Integer stationNumber;

	public UUID getStationId()
	{
		return stationId;
	}

	public StationResults setStationId(UUID stationId)
	{
		this.stationId = stationId;
		return this;
	}

	public Integer getStationNumber()
	{
		return stationNumber;
	}

	public StationResults setStationNumber(Integer stationNumber)
	{
		this.stationNumber = stationNumber;
		return this;
	}

}
