/*
 * A deprecated station-results record that adds the identity of a pack instruction to the
 * inherited station results, along with its share of the total. Every setter returns this, so
 * calls can be chained while building an instance.
 */
package za.co.pelbeto.client.session.totals;

import java.util.UUID;

@Deprecated
public class PackInstructionResults extends StationResults<PackInstructionResults> {

    private UUID packInstructionId;
    private Integer packInstructionFileNumber;
    private String packInstructionName;
    /**
     * Boxed rather than primitive, so it stays null until set and callers reading it must allow
     * for that.
     */
    private Double packInstructionPercentOfTotal;

    public UUID getPackInstructionId() {
        return packInstructionId;
    }

    /**
     * Returning this lets setters chain, e.g. new
     * PackInstructionResults().setPackInstructionId(id).setPackInstructionName(name).
     */
    public PackInstructionResults setPackInstructionId(UUID packInstructionId) {
        this.packInstructionId = packInstructionId;
        return this;
    }

    public Integer getPackInstructionFileNumber() {
        return packInstructionFileNumber;
    }

    public PackInstructionResults setPackInstructionFileNumber(Integer packInstructionFileNumber) {
        this.packInstructionFileNumber = packInstructionFileNumber;
        return this;
    }

    public Double getPackInstructionPercentOfTotal() {
        return packInstructionPercentOfTotal;
    }

    public PackInstructionResults setPackInstructionPercentOfTotal(Double packInstructionPercentOfTotal) {
        this.packInstructionPercentOfTotal = packInstructionPercentOfTotal;
        return this;
    }

    public String getPackInstructionName() {
        return packInstructionName;
    }

    public PackInstructionResults setPackInstructionName(String packInstructionName) {
        this.packInstructionName = packInstructionName;
        return this;
    }
}
