/*
 * A deprecated extension of SessionTotals that adds the packing session's id, plan date and name.
 * J is the concrete subtype, so each setter returns it for chaining without casts at the call
 * site.
 */
package za.co.pelbeto.client.session.totals;

import java.time.OffsetDateTime;
import java.util.UUID;

@Deprecated
public class SessionResults<J extends SessionResults<J>> extends SessionTotals<J> {

    private UUID packingSessionId;
    private OffsetDateTime packingSessionPlanDate;
    private String packingSessionName;

    public UUID getPackingSessionId() {
        return packingSessionId;
    }

    public J setPackingSessionId(UUID packingSessionId) {
        this.packingSessionId = packingSessionId;
        // An unchecked cast that holds only when a subclass passes itself as J, as
        // PackInstructionResults does through its own chain.
        return (J) this;
    }

    public OffsetDateTime getPackingSessionPlanDate() {
        return packingSessionPlanDate;
    }

    public J setPackingSessionPlanDate(OffsetDateTime packingSessionPlanDate) {
        this.packingSessionPlanDate = packingSessionPlanDate;
        return (J) this;
    }

    public String getPackingSessionName() {
        return packingSessionName;
    }

    public J setPackingSessionName(String packingSessionName) {
        this.packingSessionName = packingSessionName;
        return (J) this;
    }
}
