/*
 * Describes one display: a number, a name, horizontal position and width values, a remote flag and
 * an ordered slideshow of dashboard configurations. Jackson reads and writes it through its fields
 * only, leaves out empty values and writes repeat references as the id. Monitors are ordered by
 * their number through compareTo, and each getter returns its field as stored.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import java.io.Serial;
import java.util.TreeSet;
import java.util.UUID;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.dashboards.DashboardConfig;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(
		generator = ObjectIdGenerators.PropertyGenerator.class,
		property = "id")
public class Monitor extends FarmClient<Monitor> implements Comparable<Monitor>
{

	@Serial
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned lazily by getId on first read and kept after that.
	 */
	private UUID id;
	private String monitorName;


	/**
	 * Used by compareTo, so it must be set before monitors are sorted or put into ordered
	 * collections.
	 */
	private Integer monitorNumber;
	private Double monitorXPosition;
	private Double monitorStartXPosition;
	private Double monitorXWidth;
	/**
	 * A TreeSet with no comparator, so entries follow DashboardConfig's natural order and entries
	 * that compare as equal are stored once. setSlideshow can replace it with null, and the getter
	 * then returns null.
	 */
	private TreeSet<DashboardConfig>slideshow = new TreeSet<>();


	/**
	 * Boxed, so it can be unset. An unset value is left out of the JSON.
	 */
	private Boolean remote;

	/**
	 * Returns this same instance.
	 */
	public Monitor getMe()
	{
		return this;
	}

	/**
	 * Throws NullPointerException if either monitor number is null.
	 */
	@Override
	public int compareTo(Monitor monitor)
	{
		return this.getMonitorNumber().compareTo(monitor.getMonitorNumber());
	}

    public UUID getId()
    {
        if (this.id == null)
        {
            this.id = UUID.randomUUID();
        }
        return this.id;
    }

    public Monitor setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public String getMonitorName()
    {
        return monitorName;
    }

    public Monitor setMonitorName(String monitorName)
    {
        this.monitorName = monitorName;
        return this;
    }

    public Integer getMonitorNumber()
    {
        return monitorNumber;
    }

    public Monitor setMonitorNumber(Integer monitorNumber)
    {
        this.monitorNumber = monitorNumber;
        return this;
    }

    public Double getMonitorXPosition()
    {
        return monitorXPosition;
    }

    public Monitor setMonitorXPosition(Double monitorXPosition)
    {
        this.monitorXPosition = monitorXPosition;
        return this;
    }

    public Double getMonitorStartXPosition()
    {
        return monitorStartXPosition;
    }

    public Monitor setMonitorStartXPosition(Double monitorStartXPosition)
    {
        this.monitorStartXPosition = monitorStartXPosition;
        return this;
    }

    public Double getMonitorXWidth()
    {
        return monitorXWidth;
    }

    public Monitor setMonitorXWidth(Double monitorXWidth)
    {
        this.monitorXWidth = monitorXWidth;
        return this;
    }

    public TreeSet<DashboardConfig> getSlideshow()
    {
        return slideshow;
    }

    public Monitor setSlideshow(TreeSet<DashboardConfig> slideshow)
    {
        this.slideshow = slideshow;
        return this;
    }

    public Boolean getRemote()
    {
        return remote;
    }

    public Monitor setRemote(Boolean remote)
    {
        this.remote = remote;
        return this;
    }
}
