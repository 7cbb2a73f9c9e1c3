package za.co.pelbeto.client.staff;

import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The timesheets of one packing session, as the staff timesheet service caches them
 */
@Getter
@Setter
@Accessors(chain = true)
public class SessionPackingStaffTimesheets
{
	private UUID sessionId;
	private List<PackingStaffTimesheet> timesheetList;
}
