/*
 * Holds the layout settings of one barcode label template: a print area, the box the barcode is
 * drawn in, and for each of four text items a show flag with top and left offsets. Jackson reads
 * and writes the fields directly, because getter and setter detection is switched off, so a value
 * a getter would derive is not applied while serializing. Each setter returns the same instance so
 * calls can be chained. The template is tied to a stored resource item by its UUID: setDb copies
 * the item's id in, and getDb looks the item up again by that id inside a caller-supplied reactive
 * session.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import java.io.File;
import java.io.FileInputStream;
import java.time.LocalDateTime;
import java.util.Comparator;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Null and empty values are left out of the JSON, and unknown properties and any property named
 * inspection are skipped on read. Identity info keyed on the id property means a template met
 * again in the same object graph is written as its id after its first full appearance.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true,value = {"inspection"})
@JsonAutoDetect(fieldVisibility = ANY,getterVisibility = NONE,setterVisibility = NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class BarcodeTemplate
		extends FarmClient<BarcodeTemplate>
		implements Comparable<BarcodeTemplate> {
	
	// Filled with a random UUID by getId when unset; it is also the Jackson object identity and
	// the key getDb passes to the resource item lookup.
	private UUID       id;
	private String     name;
	private int        numberOfColumns             = 1;
	// The defaults fit together: the barcode box runs from left 5 to 45 (left plus width) and from
	// top 5 to 20 (top plus height). That leaves 5 to spare on the right and at the bottom of the
	// 50 by 25 print area.
	private double     printAreaWidth              = 50;
	private double     printAreaHeight             = 25;
	private double     barcodeAreaHeight           = 15;
	private double     barcodeAreaWidth            = 40;
	private double     barcodeAreaTop              = 5;
	private double     barcodeAreaLeft             = 5;
	private double     totalSpaceBetweenInMM       = 3.5;
	private double     totalSpaceBottomInMM        = 3;
	// With the defaults the barcode number sits at top 23, below the barcode box's bottom edge at
	// 20, and the station text starts at left 45, where the barcode box ends.
	private boolean    showPackInstructionName     = true;
	private double     showPackInstructionNameTop  = 4;
	private double     showPackInstructionNameLeft = 6;
	private boolean    showPackInstructionWeight     = true;
	private double     showPackInstructionWeightTop  = 16;
	private double     showPackInstructionWeightLeft = 4;
	private boolean    showPackInstructionStation     = true;
	private double     showPackInstructionStationTop  = 5;
	private double     showPackInstructionStationLeft = 45;
	private boolean    showPackInstructionBarcodeNumber     = true;
	private double     showPackInstructionBarcodeNumberTop  = 23;
	private double     showPackInstructionBarcodeNumberLeft = 6;
	private LocalDateTime createDateTime;
	private LocalDateTime lastUpdatedDateTime;
	
	/*
	Reactive / Database Association
	 */
	@JsonIgnore
	private IResourceItem<?, ?> db;
	
	// Resolves the resource item service from the Guice context on each call and asks it for the
	// item with this template's id in the caller's session. It reads the id field rather than
	// calling getId, so it never generates an id, and the result is handed back as a Uni without
	// being stored in the db field.
	@SuppressWarnings("unchecked")
	public Uni<IResourceItem<?, ?>> getDb(Mutiny.Session session) {
		IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);
		return resourceItemService.findByUUID(session,id);
	}
	
	// Keeps the item and adopts its id as this template's id, so a later getDb finds the same
	// item. The item's id must be a UUID or the cast throws ClassCastException, and a null item
	// throws NullPointerException.
	public BarcodeTemplate setDb(IResourceItem<?, ?> db) {
		this.db = db;
		id = (UUID) db.getId();
		return this;
	}
	
	public void printPPLB(String pplbFileName, String printerName, String printName)
	{
		try
		{
			File barcodeFile  = new File(pplbFileName);
			FileInputStream fis = new FileInputStream(barcodeFile);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Orders templates by name in natural String order, with null names first and two null names
	// equal; o itself must not be null. Example: an unnamed template sorts before one named Z, and
	// Z sorts before a, because uppercase letters come first.
	@Override
	public int compareTo(BarcodeTemplate o) {
		return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(getName(), o.getName());
	}
	
	// Assigns a random UUID the first time it finds the id unset, so the identity is fixed from
	// then on. Jackson reads the field, not this getter, so serializing alone does not trigger the
	// generation.
	@Override
	public UUID getId() {
		if (id == null){
			id = UUID.randomUUID();
		}
		return id;
	}
	
	// Replaces the identity, including one already generated by getId; getDb then looks up by the
	// new value.
	public BarcodeTemplate setId(UUID id) {
		this.id = id;
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	// Like every setter in this class, returns this so that calls can be chained.
	public BarcodeTemplate setName(String name) {
		this.name = name;
		return this;
	}
	
	public int getNumberOfColumns() {
		return numberOfColumns;
	}
	
	public BarcodeTemplate setNumberOfColumns(int numberOfColumns) {
		this.numberOfColumns = numberOfColumns;
		return this;
	}
	
	public double getPrintAreaWidth() {
		return printAreaWidth;
	}
	
	public BarcodeTemplate setPrintAreaWidth(double printAreaWidth) {
		this.printAreaWidth = printAreaWidth;
		return this;
	}
	
	public double getPrintAreaHeight() {
		return printAreaHeight;
	}
	
	public BarcodeTemplate setPrintAreaHeight(double printAreaHeight) {
		this.printAreaHeight = printAreaHeight;
		return this;
	}
	
	public double getBarcodeAreaHeight() {
		return barcodeAreaHeight;
	}
	
	public BarcodeTemplate setBarcodeAreaHeight(double barcodeAreaHeight) {
		this.barcodeAreaHeight = barcodeAreaHeight;
		return this;
	}
	
	public double getBarcodeAreaWidth() {
		return barcodeAreaWidth;
	}
	
	public BarcodeTemplate setBarcodeAreaWidth(double barcodeAreaWidth) {
		this.barcodeAreaWidth = barcodeAreaWidth;
		return this;
	}
	
	public double getBarcodeAreaTop() {
		return barcodeAreaTop;
	}
	
	public BarcodeTemplate setBarcodeAreaTop(double barcodeAreaTop) {
		this.barcodeAreaTop = barcodeAreaTop;
		return this;
	}
	
	public double getBarcodeAreaLeft() {
		return barcodeAreaLeft;
	}
	
	public BarcodeTemplate setBarcodeAreaLeft(double barcodeAreaLeft) {
		this.barcodeAreaLeft = barcodeAreaLeft;
		return this;
	}
	
	public double getTotalSpaceBetweenInMM() {
		return totalSpaceBetweenInMM;
	}
	
	public BarcodeTemplate setTotalSpaceBetweenInMM(double totalSpaceBetweenInMM) {
		this.totalSpaceBetweenInMM = totalSpaceBetweenInMM;
		return this;
	}
	
	public double getTotalSpaceBottomInMM() {
		return totalSpaceBottomInMM;
	}
	
	public BarcodeTemplate setTotalSpaceBottomInMM(double totalSpaceBottomInMM) {
		this.totalSpaceBottomInMM = totalSpaceBottomInMM;
		return this;
	}
	
	public boolean isShowPackInstructionName() {
		return showPackInstructionName;
	}
	
	public BarcodeTemplate setShowPackInstructionName(boolean showPackInstructionName) {
		this.showPackInstructionName = showPackInstructionName;
		return this;
	}
	
	public double getShowPackInstructionNameTop() {
		return showPackInstructionNameTop;
	}
	
	public BarcodeTemplate setShowPackInstructionNameTop(double showPackInstructionNameTop) {
		this.showPackInstructionNameTop = showPackInstructionNameTop;
		return this;
	}
	
	public double getShowPackInstructionNameLeft() {
		return showPackInstructionNameLeft;
	}
	
	public BarcodeTemplate setShowPackInstructionNameLeft(double showPackInstructionNameLeft) {
		this.showPackInstructionNameLeft = showPackInstructionNameLeft;
		return this;
	}
	
	public boolean isShowPackInstructionWeight() {
		return showPackInstructionWeight;
	}
	
	public BarcodeTemplate setShowPackInstructionWeight(boolean showPackInstructionWeight) {
		this.showPackInstructionWeight = showPackInstructionWeight;
		return this;
	}
	
	public double getShowPackInstructionWeightTop() {
		return showPackInstructionWeightTop;
	}
	
	public BarcodeTemplate setShowPackInstructionWeightTop(double showPackInstructionWeightTop) {
		this.showPackInstructionWeightTop = showPackInstructionWeightTop;
		return this;
	}
	
	public double getShowPackInstructionWeightLeft() {
		return showPackInstructionWeightLeft;
	}
	
	public BarcodeTemplate setShowPackInstructionWeightLeft(double showPackInstructionWeightLeft) {
		this.showPackInstructionWeightLeft = showPackInstructionWeightLeft;
		return this;
	}
	
	public boolean isShowPackInstructionStation() {
		return showPackInstructionStation;
	}
	
	public BarcodeTemplate setShowPackInstructionStation(boolean showPackInstructionStation) {
		this.showPackInstructionStation = showPackInstructionStation;
		return this;
	}
	
	public double getShowPackInstructionStationTop() {
		return showPackInstructionStationTop;
	}
	
	public BarcodeTemplate setShowPackInstructionStationTop(double showPackInstructionStationTop) {
		this.showPackInstructionStationTop = showPackInstructionStationTop;
		return this;
	}
	
	public double getShowPackInstructionStationLeft() {
		return showPackInstructionStationLeft;
	}
	
	public BarcodeTemplate setShowPackInstructionStationLeft(double showPackInstructionStationLeft) {
		this.showPackInstructionStationLeft = showPackInstructionStationLeft;
		return this;
	}
	
	public boolean isShowPackInstructionBarcodeNumber() {
		return showPackInstructionBarcodeNumber;
	}
	
	public BarcodeTemplate setShowPackInstructionBarcodeNumber(boolean showPackInstructionBarcodeNumber) {
		this.showPackInstructionBarcodeNumber = showPackInstructionBarcodeNumber;
		return this;
	}
	
	public double getShowPackInstructionBarcodeNumberTop() {
		return showPackInstructionBarcodeNumberTop;
	}
	
	public BarcodeTemplate setShowPackInstructionBarcodeNumberTop(double showPackInstructionBarcodeNumberTop) {
		this.showPackInstructionBarcodeNumberTop = showPackInstructionBarcodeNumberTop;
		return this;
	}
	
	public double getShowPackInstructionBarcodeNumberLeft() {
		return showPackInstructionBarcodeNumberLeft;
	}
	
	public BarcodeTemplate setShowPackInstructionBarcodeNumberLeft(double showPackInstructionBarcodeNumberLeft) {
		this.showPackInstructionBarcodeNumberLeft = showPackInstructionBarcodeNumberLeft;
		return this;
	}
	
	public LocalDateTime getCreateDateTime() {
		return createDateTime;
	}
	
	public BarcodeTemplate setCreateDateTime(LocalDateTime createDateTime) {
		this.createDateTime = createDateTime;
		return this;
	}
	
	public LocalDateTime getLastUpdatedDateTime() {
		return lastUpdatedDateTime;
	}
	
	public BarcodeTemplate setLastUpdatedDateTime(LocalDateTime lastUpdatedDateTime) {
		this.lastUpdatedDateTime = lastUpdatedDateTime;
		return this;
	}
}
