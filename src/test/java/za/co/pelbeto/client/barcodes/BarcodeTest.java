package za.co.pelbeto.client.barcodes;

import org.junit.jupiter.api.Test;

import java.time.LocalDate;

import static org.junit.jupiter.api.Assertions.*;

class BarcodeTest
{
	@Test
	void aBarcodeReadsAsDateFileStationAndBatch() throws Exception
	{
		Barcode barcode = Barcode.fromString("221220164792104500");
		assertEquals(LocalDate.of(2022, 12, 20), barcode.getGeneratedDateTime().toLocalDate());
		assertEquals(1647, barcode.getPackInstructionFileNumber());
		assertEquals(921, barcode.getStationNumber());
		assertEquals(4500, barcode.getBarcodeBatchNumber());
		assertEquals("4500/ ST921 / 1647", barcode.toString());

		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("2212201647921"), "no batch");
		assertThrows(IllegalArgumentException.class, () -> Barcode.fromString("22AB20164792104500"), "no date");
	}
}
