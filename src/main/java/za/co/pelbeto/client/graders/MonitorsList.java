/*
 * Holds the monitors of a pack shed in a TreeSet, sorted by Monitor's own ordering, with monitors
 * that compare equal kept once; Jackson maps the field directly.
 */
package za.co.pelbeto.client.graders;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serial;
import java.io.Serializable;
import java.util.TreeSet;

/**
 * The monitors (dashboards screens) of a pack shed, in monitor number order
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
		getterVisibility = JsonAutoDetect.Visibility.NONE,
		setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MonitorsList implements Serializable
{
	@Serial
	private static final long serialVersionUID = 1L;

	private final TreeSet<Monitor> monitors = new TreeSet<>();

	/**
	 * Hands out the live set, not a copy.
	 */
	public TreeSet<Monitor> getMonitors()
	{
		return monitors;
	}
}
