/*
 * Checks that a timesheet's barcode kg for one pack instruction id is read from its barcode
 * results, not its scale results, when both hold that id.
 */
package za.co.pelbeto.client.staff;

import org.junit.jupiter.api.Test;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class PackingStaffTimesheetTest
{
	@Test
	void theBarcodeKgOfOnePackInstructionComesFromTheScannedResults()
	{
		UUID packInstructionId = UUID.randomUUID();
		PackingStaffTimesheet timesheet = new PackingStaffTimesheet()
				.setBarcodeResults(new HashMap<>(Map.of(packInstructionId, new BarcodeTotalsType().setUnitWeighedKg(12.5))))
				.setScaleResults(new HashMap<>(Map.of(packInstructionId, new ScaleTotalsType().setUnitWeighedKg(3.0))));
		// The first argument is null here; 12.5 is the barcode value and 3.0 the scale one.
		assertEquals(12.5, timesheet.getBarcodeTotalKg(null, packInstructionId));
	}
}
