/*
 * Checks that Barcode.fromString splits a digit string into date, pack instruction file, station
 * and batch, rejects a short or non-numeric one, and that a generated barcode parses back.
 */
package za.co.pelbeto.client.barcodes;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BarcodeTest
{
	@Test
	void aBarcodeReadsAsDateFileStationAndBatch() throws Exception
	{
		// The 18 digits split as 221220 (yyMMdd), 1647, 921 and 04500.
		Barcode barcode = Barcode.fromString("221220164792104500");
		assertEquals(LocalDate.of(2022, 12, 20), barcode.getGeneratedDateTime().toLocalDate());
		assertEquals(1647, barcode.getPackInstructionFileNumber());
		assertEquals(921, barcode.getStationNumber());
		assertEquals(4500, barcode.getBarcodeBatchNumber());
		assertEquals("4500/ ST921 / 1647", barcode.toString());

		// Thirteen digits end after the station, leaving no batch.
		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("2212201647921"), "no batch");
		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("22AB20164792104500"), "no date");

		Barcode generated = new Barcode().setGeneratedDateTime(OffsetDateTime.now())
		                                 .setPackInstructionFileNumber(27)
		                                 .setStationNumber(11)
		                                 .setBarcodeBatchNumber(12034);
		// Only file, station and batch are compared on the round trip.
		Barcode read = Barcode.fromString(generated.getGeneratedString());
		assertEquals(List.of(27, 11, 12034), List.of(read.getPackInstructionFileNumber(), read.getStationNumber(), read.getBarcodeBatchNumber()),
		             "a generated barcode reads back as the same file, station and batch");
	}
}
