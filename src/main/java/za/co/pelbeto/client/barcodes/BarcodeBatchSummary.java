/*
 * Keeps per-grader tallies of barcodes created and scanned, each as a map from grader number to
 * count. Adders accumulate into those maps and the totals sum across graders. A grader is complete
 * when its two tallies match or the override flag is set.
 */
package za.co.pelbeto.client.barcodes;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class BarcodeBatchSummary
        implements Serializable {

    private static final long serialVersionUID = 1L;
    private Map<Integer, Integer> graderCreatedBarcodes = new HashMap<>();
    private Map<Integer, Integer> graderScannedBarcodes = new HashMap<>();
    private boolean overrideCompleted;

    // Starts from zero for a new grader, and a negative amount lowers the count.
    public BarcodeBatchSummary addBarcodesForGrader(Integer graderNumber, int created) {
        int currentValue = graderCreatedBarcodes.getOrDefault(graderNumber, 0);
        currentValue += created;
        graderCreatedBarcodes.put(graderNumber, currentValue);
        return this;
    }

    public BarcodeBatchSummary scannedBarcodesForGrader(Integer graderNumber, int scanned) {
        int currentValue = graderScannedBarcodes.getOrDefault(graderNumber, 0);
        currentValue += scanned;
        graderScannedBarcodes.put(graderNumber, currentValue);
        return this;
    }

    // Gives the same total as getBarcodesCreated.
    public int getTotalBarcodes() {
        return addMap(graderCreatedBarcodes);
    }

    // Clears only the scanned tallies and keeps the created counts. Afterwards, a grader with
    // created barcodes is not complete unless overridden.
    public void clear() {
        graderScannedBarcodes.clear();

    }

    private int addMap(Map<Integer, Integer> mapWithIntegerValues) {
        int count = 0;
        for (Map.Entry<Integer, Integer> entry : mapWithIntegerValues.entrySet()) {
            Integer key = entry.getKey();
            Integer value = entry.getValue();

            count += value;
        }
        return count;
    }


    // The explicit JsonProperty makes Jackson write this computed total even though getter
    // detection is off.
    @JsonProperty("barcodesCreated")
    public int getBarcodesCreated() {
        return graderCreatedBarcodes.values().stream().mapToInt(a -> a).sum();
    }

    @JsonProperty("barcodesScanned")
    public int getBarcodesScanned() {
        return graderScannedBarcodes.values().stream().mapToInt(a -> a).sum();
    }

    public int getCurrentGraderCount(Integer graderNumber) {
        return graderCreatedBarcodes.getOrDefault(graderNumber, 0);
    }

    public int getScannedGraderCount(Integer graderNumber) {
        return graderScannedBarcodes.getOrDefault(graderNumber, 0);
    }


    // A grader with no entries in either map compares 0 with 0, so it counts as complete.
    // overrideCompleted makes every grader complete.
    public boolean isComplete(Integer graderNumber) {
        return overrideCompleted || getCurrentGraderCount(graderNumber) == getScannedGraderCount(graderNumber);
    }

}
