/*
 * Serializable bean linking a station number to a grader, its line, a status and a note; Lombok
 * setters return this for chaining.
 */
package za.co.pelbeto.client.staff;

import java.io.Serializable;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class StaffMissingGraderDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	private int stationNumber;
	private UUID graderId;
	private Integer graderNumber;
	private UUID lineId;
	private String lineName;
	private String status;
	private String note;
}
