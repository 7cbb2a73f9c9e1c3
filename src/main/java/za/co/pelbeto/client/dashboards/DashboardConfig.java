/*
 * Holds the settings for one dashboard chart: which dashboard and data type it shows, a station
 * range, a refresh interval value, an optional monitor, and colour strings for the waste, packed,
 * bonus, target and moving-target series. A new instance carries only a few field defaults, and
 * applyDefaults fills in a full colour scheme and a 1 to 254 station range. Three getters (getId,
 * getOrder, getDashboardReportName) store a value in their field on first use, and compareTo calls
 * two of them, so sorting also assigns missing ids and orders. Jackson works on the fields
 * directly, so those derived values reach the JSON only if a getter ran first.
 */
package za.co.pelbeto.client.dashboards;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Strings;

import java.util.Comparator;
import java.util.UUID;
import java.util.function.Function;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.graders.Monitor;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

/**
 * Null and empty values are dropped from the JSON, and unknown properties are ignored on read, so
 * payloads that carry extra keys still load.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = ANY,getterVisibility = NONE,setterVisibility = NONE)
public class DashboardConfig extends FarmClient<DashboardConfig>
        implements Comparable<DashboardConfig>
{
    private UUID id;

    /**
     * Sort key for compareTo; getOrder reads null as 0 and also stores that 0.
     */
    private Integer order;
    private String dashboardReportName;
    private DashboardNames dashboardName;
    private DashboardTypes type;
    /**
     * Written and read as the monitor's object id alone, never as a nested object.
     */
    @JsonIdentityReference(alwaysAsId = true)
    private Monitor monitor;
    /**
     * A plain instance covers stations 1 to 250, and applyDefaults widens the end to 254. Both
     * ends appear in description and in the generated report name.
     */
    private Integer startStation=1;
    private Integer endStation = 250;
    /**
     * Defaults to 120000 and is left unchanged by applyDefaults.
     */
    private Integer interval = 120000;
    /**
     * The primitive flags default to false, while the Boolean flags below start as null until a
     * setter or applyDefaults runs. NON_EMPTY inclusion leaves the null ones out of the JSON.
     */
    private boolean showLegend;
    private boolean showTitle;
    private Boolean showGridLines;
    private String gridBackColour;
    private String gridLineColour;

    private Boolean showWaste;
    private String wasteColour;
    private String wasteBorderColour;
    private String wasteTextColour;
    private Boolean showAverageWasteLine = false;
    private String wasteAverageLineColour;

    private String packedColour;
    private String packedBorderColour;
    private String packedTextColour;

    private String bonusColour;
    private String bonusBorderColour;
    private String bonusTextColour;

    private Boolean showTargetLine;
    private String targetLineColour;
    private String targetLineBorderColour;

    private String movingTargetLineColour;
    private String movingTargetUnderColour;
    private String movingTargetUnderColourBorder;
    private String movingTargetUnderPositiveRateColour;
    private String movingTargetUnderPositiveRateColourBorder;
    private String movingTargetBonusColour;
    private String movingTargetBonusColourBorder;
    /**
     * Starts as total and is not reset by applyDefaults.
     */
    private String metric = "total";

    /**
     * Joins the friendly names of the two enums, for example Bonus Dashboard / Scales; an unset
     * part prints as null.
     */
    @Override
    public String toString()
    {
        return dashboardName + " / " + type;
    }
    
    /**
     * Adds the station range to the toString text, so after applyDefaults it gives Bonus Dashboard
     * / Scales (1-254).
     */
    public String description(){
        return dashboardName + " / " + type + " (" + startStation + "-" + endStation+")";
    }

    /**
     * Overwrites the dashboard name, type, station range, show flags and every colour with a fixed
     * scheme, then returns this. Values set earlier on those fields are lost, so customise after
     * calling it. It leaves the id, order, report name, monitor, interval, legend and title flags
     * and metric as they are. Each fill colour shares its RGB values with the matching border
     * colour, with the fill at alpha 0.2.
     */
    public DashboardConfig applyDefaults()
    {
        setDashboardName(DashboardNames.StationBonus);
        setType(DashboardTypes.Scales);
        setStartStation(1);
        setEndStation(254);
        setShowWaste(true);
        setWasteColour("rgba(255, 99, 132, 0.2)");
        setWasteBorderColour("rgb(255, 99, 132)");
        setWasteTextColour("#FFFFFF");
        setShowAverageWasteLine(false);
        setWasteAverageLineColour("rgb(255, 99, 132)");
        setPackedColour("rgba(54, 162, 235,0.2)");
        setPackedBorderColour("rgb(54, 162, 235,1)");
        setPackedTextColour("#FFFFFF");
        setBonusColour("rgba(75, 192, 192, 0.2)");
        setBonusBorderColour("rgba(75, 192, 192, 1)");
        setBonusTextColour("#FFFFFF");
        setGridBackColour("#FFFFFF");
        setShowGridLines(true);
        setGridLineColour("#000000");
        setShowTargetLine(true);
        setTargetLineColour("rgba(255, 205, 86,0.2)");
        setTargetLineBorderColour("rgb(255, 205, 86)");
        setMovingTargetLineColour("rgb(153, 102, 255)");
        setMovingTargetBonusColour("rgba(75, 192, 192,0.2)");
        setMovingTargetBonusColourBorder("rgb(75, 192, 192)");
        setMovingTargetUnderColour("rgba(255, 159, 64,0.2)");
        setMovingTargetUnderColourBorder("rgb(255, 159, 64)");
        setMovingTargetUnderPositiveRateColour("rgba(153, 102, 255,0.2)");
        setMovingTargetUnderPositiveRateColourBorder("rgb(153, 102, 255)");

        return this;
    }

    /**
     * Sorts by order and breaks ties by id. Both getters store a value when theirs is missing (0
     * for order, a random UUID for id), so comparing changes both objects. Ties between configs
     * that had no id therefore settle into a random order that then stays fixed. Example: orders 2
     * and 5 give a negative result whatever the ids are, while equal orders fall through to
     * comparing the UUIDs.
     */
    @Override
    public int compareTo(DashboardConfig o)
    {
        return Comparator.comparing(DashboardConfig::getOrder)
                                .thenComparing((Function<DashboardConfig, UUID>) DashboardConfig::getId)
                                .compare(this,o);
    }

    /**
     * Generates and keeps a random UUID on the first call, so repeated calls and compareTo see the
     * same value.
     */
    @Override
    public UUID getId()
    {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public DashboardConfig setId(UUID id)
    {
        this.id = id;
        return this;
    }

    /**
     * Stores 0 when unset, so the comparator in compareTo never meets a null order.
     */
    public Integer getOrder()
    {
        if (order == null) {
            order = 0;
        }
        return order;
    }

    public DashboardConfig setOrder(Integer order)
    {
        this.order = order;
        return this;
    }


    /**
     * When no name is set, builds one from the type's friendly name and the station range, for
     * example Scales 1 - 254, and stores it. Later changes to the type or stations therefore do
     * not alter the name, and an unset type gives a name that starts with null. Setting null or an
     * empty string makes the next call rebuild it.
     */
    public String getDashboardReportName()
    {
        if (Strings.isNullOrEmpty(dashboardReportName)) {
            dashboardReportName = getType() + " " + startStation + " - " + endStation;
        }

        return dashboardReportName;
    }

    public DashboardConfig setDashboardReportName(String dashboardReportName)
    {
        this.dashboardReportName = dashboardReportName;
        return this;
    }

    public DashboardNames getDashboardName()
    {
        return dashboardName;
    }

    public DashboardConfig setDashboardName(DashboardNames dashboardName)
    {
        this.dashboardName = dashboardName;
        return this;
    }

    public DashboardTypes getType()
    {
        return type;
    }

    public DashboardConfig setType(DashboardTypes type)
    {
        this.type = type;
        return this;
    }

    public Monitor getMonitor() {
        if (monitor == null){

        }
        return monitor;
    }

    public DashboardConfig setMonitor(Monitor monitor) {
        this.monitor = monitor;
        return this;
    }

    public Integer getStartStation()
    {
        return startStation;
    }

    public DashboardConfig setStartStation(Integer startStation)
    {
        this.startStation = startStation;
        return this;
    }

    public Integer getEndStation()
    {
        return endStation;
    }

    public DashboardConfig setEndStation(Integer endStation)
    {
        this.endStation = endStation;
        return this;
    }

    public Integer getInterval()
    {
        return interval;
    }

    public DashboardConfig setInterval(Integer interval)
    {
        this.interval = interval;
        return this;
    }

    public boolean isShowLegend()
    {
        return showLegend;
    }

    public DashboardConfig setShowLegend(boolean showLegend)
    {
        this.showLegend = showLegend;
        return this;
    }

    public boolean isShowTitle()
    {
        return showTitle;
    }

    public DashboardConfig setShowTitle(boolean showTitle)
    {
        this.showTitle = showTitle;
        return this;
    }

    /**
     * Returns a Boolean that is null on a fresh instance, as getShowWaste and getShowTargetLine
     * also do. Unboxing any of them to a boolean before a setter or applyDefaults has run throws
     * NullPointerException.
     */
    public Boolean getShowGridLines()
    {
        return showGridLines;
    }

    public DashboardConfig setShowGridLines(Boolean showGridLines)
    {
        this.showGridLines = showGridLines;
        return this;
    }

    public String getGridBackColour()
    {
        return gridBackColour;
    }

    public DashboardConfig setGridBackColour(String gridBackColour)
    {
        this.gridBackColour = gridBackColour;
        return this;
    }

    public String getGridLineColour()
    {
        return gridLineColour;
    }

    public DashboardConfig setGridLineColour(String gridLineColour)
    {
        this.gridLineColour = gridLineColour;
        return this;
    }

    public Boolean getShowWaste()
    {
        return showWaste;
    }

    public DashboardConfig setShowWaste(Boolean showWaste)
    {
        this.showWaste = showWaste;
        return this;
    }

    public String getWasteColour()
    {
        return wasteColour;
    }

    public DashboardConfig setWasteColour(String wasteColour)
    {
        this.wasteColour = wasteColour;
        return this;
    }

    public String getWasteBorderColour()
    {
        return wasteBorderColour;
    }

    public DashboardConfig setWasteBorderColour(String wasteBorderColour)
    {
        this.wasteBorderColour = wasteBorderColour;
        return this;
    }

    public String getWasteTextColour()
    {
        return wasteTextColour;
    }

    public DashboardConfig setWasteTextColour(String wasteTextColour)
    {
        this.wasteTextColour = wasteTextColour;
        return this;
    }

    public Boolean getShowAverageWasteLine()
    {
        return showAverageWasteLine;
    }

    public DashboardConfig setShowAverageWasteLine(Boolean showAverageWasteLine)
    {
        this.showAverageWasteLine = showAverageWasteLine;
        return this;
    }

    public String getWasteAverageLineColour()
    {
        return wasteAverageLineColour;
    }

    public DashboardConfig setWasteAverageLineColour(String wasteAverageLineColour)
    {
        this.wasteAverageLineColour = wasteAverageLineColour;
        return this;
    }

    public String getPackedColour()
    {
        return packedColour;
    }

    public DashboardConfig setPackedColour(String packedColour)
    {
        this.packedColour = packedColour;
        return this;
    }

    public String getPackedBorderColour()
    {
        return packedBorderColour;
    }

    public DashboardConfig setPackedBorderColour(String packedBorderColour)
    {
        this.packedBorderColour = packedBorderColour;
        return this;
    }

    public String getPackedTextColour()
    {
        return packedTextColour;
    }

    public DashboardConfig setPackedTextColour(String packedTextColour)
    {
        this.packedTextColour = packedTextColour;
        return this;
    }

    public String getBonusColour()
    {
        return bonusColour;
    }

    public DashboardConfig setBonusColour(String bonusColour)
    {
        this.bonusColour = bonusColour;
        return this;
    }

    public String getBonusBorderColour()
    {
        return bonusBorderColour;
    }

    public DashboardConfig setBonusBorderColour(String bonusBorderColour)
    {
        this.bonusBorderColour = bonusBorderColour;
        return this;
    }

    public String getBonusTextColour()
    {
        return bonusTextColour;
    }

    public DashboardConfig setBonusTextColour(String bonusTextColour)
    {
        this.bonusTextColour = bonusTextColour;
        return this;
    }

    public Boolean getShowTargetLine()
    {
        return showTargetLine;
    }

    public DashboardConfig setShowTargetLine(Boolean showTargetLine)
    {
        this.showTargetLine = showTargetLine;
        return this;
    }

    public String getTargetLineColour()
    {
        return targetLineColour;
    }

    public DashboardConfig setTargetLineColour(String targetLineColour)
    {
        this.targetLineColour = targetLineColour;
        return this;
    }

    public String getTargetLineBorderColour()
    {
        return targetLineBorderColour;
    }

    public DashboardConfig setTargetLineBorderColour(String targetLineBorderColour)
    {
        this.targetLineBorderColour = targetLineBorderColour;
        return this;
    }

    public String getMovingTargetLineColour()
    {
        return movingTargetLineColour;
    }

    public DashboardConfig setMovingTargetLineColour(String movingTargetLineColour)
    {
        this.movingTargetLineColour = movingTargetLineColour;
        return this;
    }

    public String getMovingTargetUnderColour()
    {
        return movingTargetUnderColour;
    }

    public DashboardConfig setMovingTargetUnderColour(String movingTargetUnderColour)
    {
        this.movingTargetUnderColour = movingTargetUnderColour;
        return this;
    }

    public String getMovingTargetUnderColourBorder()
    {
        return movingTargetUnderColourBorder;
    }

    public DashboardConfig setMovingTargetUnderColourBorder(String movingTargetUnderColourBorder)
    {
        this.movingTargetUnderColourBorder = movingTargetUnderColourBorder;
        return this;
    }

    public String getMovingTargetUnderPositiveRateColour()
    {
        return movingTargetUnderPositiveRateColour;
    }

    public DashboardConfig setMovingTargetUnderPositiveRateColour(String movingTargetUnderPositiveRateColour)
    {
        this.movingTargetUnderPositiveRateColour = movingTargetUnderPositiveRateColour;
        return this;
    }

    public String getMovingTargetUnderPositiveRateColourBorder()
    {
        return movingTargetUnderPositiveRateColourBorder;
    }

    public DashboardConfig setMovingTargetUnderPositiveRateColourBorder(String movingTargetUnderPositiveRateColourBorder)
    {
        this.movingTargetUnderPositiveRateColourBorder = movingTargetUnderPositiveRateColourBorder;
        return this;
    }

    public String getMovingTargetBonusColour()
    {
        return movingTargetBonusColour;
    }

    public DashboardConfig setMovingTargetBonusColour(String movingTargetBonusColour)
    {
        this.movingTargetBonusColour = movingTargetBonusColour;
        return this;
    }

    public String getMovingTargetBonusColourBorder()
    {
        return movingTargetBonusColourBorder;
    }

    public DashboardConfig setMovingTargetBonusColourBorder(String movingTargetBonusColourBorder)
    {
        this.movingTargetBonusColourBorder = movingTargetBonusColourBorder;
        return this;
    }

    public String getMetric() {
        return metric;
    }

    /**
     * Accepts any string, including null, which NON_EMPTY inclusion then leaves out of the JSON.
     */
    public DashboardConfig setMetric(String metric) {
        this.metric = metric;
        return this;
    }
}
