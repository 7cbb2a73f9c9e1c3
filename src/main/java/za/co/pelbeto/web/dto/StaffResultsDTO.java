/*
 * A staff member's scanned and weighed results. The collections inherited from WebComponentDTO are
 * JSON-ignored, so only these fields are serialized.
 */
package za.co.pelbeto.web.dto;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member's results
 */
@Getter
@Setter
public class StaffResultsDTO extends WebComponentDTO
{
	private String staffId;
	private double staffScannedCount;
	private double staffScannedBonusCents;
	private double staffScannedBonusEKW;
	private double staffScannedEkwEquivalent;
	private double staffWeighedCount;
	private double staffWeighedBonusCents;
	private double staffWeighedBonusEKW;
	private double staffWeighedEkwEquivalent;
	private double totalWeighedEkwEquivalent;
	private double totalScannedEkwEquivalent;
	/**
	 * The boxed totals may be null, unlike the primitive fields, which default to zero.
	 */
	private Integer totalWeighedCount;
	private Integer totalScannedCount;
	private int scannedUnits;
	private double scannedBoxes;
	private double scannedPallets;
}
