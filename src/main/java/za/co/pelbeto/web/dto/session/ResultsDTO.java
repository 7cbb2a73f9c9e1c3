package za.co.pelbeto.web.dto.session;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * The results of a time sheet (or a session)
 */
@Getter
@Setter
public class ResultsDTO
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

	private Integer totalWasteCount;
	private double totalWasteWeight;
	private double wastePercentageScale;
	private double wastePercentageBarcode;
	private double weightPercentageScale;
	private double weightPercentageBarcode;

	private LocalDateTime timeOfFirstWeighedTransaction;
	private LocalDateTime timeOfFirstScannedTransaction;

	private Integer totalScannedCount;
	private Integer totalWeighedCount;
	private double totalScannedWeight;
	private double totalWeighedWeight;

	/*
	 * Web-component collections that the generated mapper copies (final, so without setters); nothing here fills or serves them
	 */
	@JsonIgnore
	private final List<Object> allImportAnnotations = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allFields = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allConstructorParameters = new ArrayList<>();
	@JsonIgnore
	private final List<Object> allConstructorBodies = new ArrayList<>();
	@JsonIgnore
	private final List<Object> componentReferences = new ArrayList<>();
}
