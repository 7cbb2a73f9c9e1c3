/*
 * Holds one farm block's planting details and the pack instruction groups linked to it, for
 * Jackson to serialize through its fields alone. The farm itself is kept only in memory, and
 * `setFarm` copies its id into `farmId`, which is the value that gets serialized. The involved
 * party is fetched from a service found through the Guice context, keyed by the block's own `id`.
 * Blocks sort by plant year first and then by zero-padded block number.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PastOrPresent;
import jakarta.validation.constraints.Positive;

import java.io.Serial;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(
                fieldVisibility = JsonAutoDetect.Visibility.ANY,
                getterVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE
)
@Getter
@Setter
@Accessors(chain = true)
public class Block
        extends FarmClient<Block>
        implements Comparable<Block> {
    @Serial
    private static final long serialVersionUID = 1L;

    public Block() {
        //serialization constructor
    }

    /**
     * Serialized as a list of group ids rather than whole groups; the list is final, so `addGroup`
     * only appends to it.
     */
    @JsonIdentityReference(alwaysAsId = true)
    private final ArrayList<PackInstructionGroup> groups = new ArrayList<>();

    private UUID id;
    @NotNull
    private String blockNumber;
    @NotNull
    @Positive
    private Integer plantYear = 1980;
    @NotNull
    @Positive
    private Integer year = LocalDate.now().getYear();
    private String variety;
    private String rootStock;
    @Positive
    private Double betweenRow = 0D;
    @Positive
    private Double inRow = 0D;
    @Positive
    private Integer totalStocks = 0;
    @Positive
    private Double area = 0D;
    private String wateringSystem;
    private String shade;
    @PastOrPresent
    private LocalDateTime lastModified;
    /**
     * Ignored by Jackson and Java serialization, so after deserializing only `farmId` links the
     * block to its farm.
     */
    @JsonIgnore
    private transient Farm farm;
    private UUID farmId;


    public Farm getFarm() {
        return farm;
    }

    public Block setFarm(Farm farm) {
        this.farm = farm;
        // Passing null clears `farmId` as well, keeping the two fields in step.
        this.farmId = farm != null ? farm.getId() : null;
        return this;
    }

    @JsonIgnore
    private transient IInvolvedParty<?, ?> involvedParty;

    /**
     * Looks up the service on every call and queries by this block's `id`, inside the caller's
     * reactive session; the result is not stored in `involvedParty`.
     */
    public Uni<IInvolvedParty<?, ?>> getInvolvedParty(Mutiny.Session session) {
        IInvolvedPartyService<?> ips = IGuiceContext.get(IInvolvedPartyService.class);
        return ips.find(session, id);
    }

    public Block addGroup(PackInstructionGroup group) {
        groups.add(group);
        return this;
    }

    /**
     * LinkedHashMap keeps the list order; a repeated group id keeps its first position but takes
     * the later detail name.
     */
    public Map<UUID, String> listGroups() {
        Map<UUID, String> map = new LinkedHashMap<>();
        for (PackInstructionGroup group : groups) {
            map.put(group.getId(), group.getDetailName());
        }
        return map;
    }

    @Override
    public int compareTo(Block o) {
        // Builds a string key for each block and compares the keys. For example, plant year 2005
        // with block "7" gives "200500" plus "0000000007", which is "2005000000000007". Years of
        // equal digit count decide first, and padding makes "7" sort before "12".
        return  (plantYear * 100 + StringUtils.leftPad(blockNumber, 10, '0')).compareTo(
                o.getPlantYear() * 100 + StringUtils.leftPad(o.getBlockNumber(), 10, '0')
        );
    }

    @Override
    public String toString() {
        return "Block " + plantYear + " - " + blockNumber;
    }
}
