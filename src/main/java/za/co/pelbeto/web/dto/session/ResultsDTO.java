/*
 * Results grouped as scanned, weighed, waste and totals; the inherited web-component collections
 * are JSON-ignored and left out of serialization.
 */
package za.co.pelbeto.web.dto.session;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import za.co.pelbeto.web.dto.WebComponentDTO;

/**
 * The results of a time sheet (or a session)
 */
@Getter
@Setter
public class ResultsDTO extends WebComponentDTO
{
	private String packingSessionId;
	private double target;

	private int scannedUnits;
	private double scannedBoxes;
	private double scannedPallets;
	private double scannedBonusEkw;
	private double scannedEkwCount;
	private double scannedEkwEquivalent;
	private double scannedBonusCents;

	private int weighedUnits;
	private double weighedBoxes;
	private double weighedPallets;
	private double weighedBonusEkw;
	private double weighedEkwCount;
	private double weighedEkwEquivalent;
	private double weighedBonusCents;

	/**
	 * Boxed counts may be null, while the primitive fields default to zero.
	 */
	private Integer totalWasteCount;
	private double totalWasteWeight;
	private double wastePercentageScale;
	private double wastePercentageBarcode;
	private double weightPercentageScale;
	private double weightPercentageBarcode;

	/**
	 * Local times without an offset; null until set.
	 */
	private LocalDateTime timeOfFirstWeighedTransaction;
	private LocalDateTime timeOfFirstScannedTransaction;

	private Integer totalScannedCount;
	private Integer totalWeighedCount;
	private double totalScannedWeight;
	private double totalWeighedWeight;
}
