package za.co.pelbeto.web.dto;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A staff member's results
 */
@Getter
@Setter
public class StaffResultsDTO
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
	private Integer totalWeighedCount;
	private Integer totalScannedCount;
	private int scannedUnits;
	private double scannedBoxes;
	private double scannedPallets;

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
