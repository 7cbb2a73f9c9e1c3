/*
 * Serializable holder for barcode printing settings: the engine, rules version and layout to use,
 * two flags for dropping empty placeholders and empty lines, a directory for saved print files,
 * and named offset and scale adjustments. Fields start as null, and each setter returns the same
 * instance so calls can be chained. PackingShed.getBarcodeConfig supplies the defaults.
 */
package za.co.pelbeto.client.packshed;

import java.io.Serializable;
import java.util.Map;

public class BarcodeConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String engine; // e.g., "PPLB"
    private Integer rulesVersion; // e.g., 1
    private String layoutId; // e.g., "left-right-standard"
    private Boolean skipEmptyPlaceholders;
    private Boolean trimEmptyLines;

    // directory where print files are saved
    private String printSaveDirectory;

    /**
     * Keyed by position name. PackingShed.getBarcodeConfig keeps a stored config only when this
     * map holds a "main" key.
     */
    private java.util.Map<String, BarcodeConfig.Adjustment> adjustments;

    /**
     * One position's tweak, held in public nullable fields. The defaults built in PackingShed are
     * offsets 0 and 0 with scale 1.0.
     */
    public static class Adjustment implements Serializable {
        private static final long serialVersionUID = 1L;
        public Integer offsetX;
        public Integer offsetY;
        public Double scale;
    }

    public String getEngine() {
        return engine;
    }

    /**
     * Setters return this so a config can be built in one chained expression, as PackingShed's
     * default config is.
     */
    public BarcodeConfig setEngine(String engine) {
        this.engine = engine;
        return this;
    }

    public Integer getRulesVersion() {
        return rulesVersion;
    }

    public BarcodeConfig setRulesVersion(Integer rulesVersion) {
        this.rulesVersion = rulesVersion;
        return this;
    }

    public String getLayoutId() {
        return layoutId;
    }

    public BarcodeConfig setLayoutId(String layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public String getPrintSaveDirectory() {
        return printSaveDirectory;
    }

    public BarcodeConfig setPrintSaveDirectory(String printSaveDirectory) {
        this.printSaveDirectory = printSaveDirectory;
        return this;
    }

    public Boolean getSkipEmptyPlaceholders() {
        return skipEmptyPlaceholders;
    }

    public BarcodeConfig setSkipEmptyPlaceholders(Boolean skipEmptyPlaceholders) {
        this.skipEmptyPlaceholders = skipEmptyPlaceholders;
        return this;
    }

    public Boolean getTrimEmptyLines() {
        return trimEmptyLines;
    }

    public BarcodeConfig setTrimEmptyLines(Boolean trimEmptyLines) {
        this.trimEmptyLines = trimEmptyLines;
        return this;
    }

    public java.util.Map<String, Adjustment> getAdjustments() {
        return adjustments;
    }

    public BarcodeConfig setAdjustments(java.util.Map<String, Adjustment> adjustments) {
        this.adjustments = adjustments;
        return this;
    }
}
