/*
 * One packing material entry within a packing order, carrying per-weighing unit counts, an include
 * flag and a tare weight. It links to a Material through materialId, resolving it lazily from the
 * Farm in the Guice context and caching it in a transient field. Rules are fetched reactively from
 * IRulesService using this entry's id. Jackson reads and writes only fields, ignores any
 * "inspection" property, and skips the cached material and rules.
 */
package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.guicedee.activitymaster.fsdm.client.services.IRulesService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.rules.IRules;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.materials.Material;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = {"inspection"})
@JsonAutoDetect(
        fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PackingMaterial extends FarmClient<PackingMaterial> implements Comparable<PackingMaterial> {
    @Serial
    private static final long serialVersionUID = 1L;

    private UUID id;

    /**
     * Material packing order
     */
    @NotNull
    private int materialOrder;

    private int materialNumberOfUnitsPerXWeighing;

    private int materialXNumberOfUnitsPerWeighing;

    private boolean materialIncludePerWeighCalculation;

    private double materialTareWeight;

    /**
     * Resolved lazily from the farm using materialId
     */
    @JsonIgnore
    private transient Material material;

    // The serialized link to the material. setMaterial keeps it in step with the cached object,
    // but setMaterialId alone leaves the cache as it is.
    private UUID materialId;


    // Transient and ignored by Jackson, so it is lost whenever the object is serialized.
    @JsonIgnore
    private transient IRules<?, ?> rules;

    // Jackson's default deserialization needs this no-argument constructor.
    public PackingMaterial() {
    }

    // Looks up the material only while the cache is empty and an id is set, fetching the Farm from
    // the Guice context each time. A null result stays uncached, so the next call tries the lookup
    // again.
    public Material getMaterial() {
        if (material == null && materialId != null) {
            Farm farm = IGuiceContext.get(Farm.class);
            material = farm.getMaterialByID(materialId);
        }
        return material;
    }

    // A null argument is ignored; otherwise the object and its id are set together.
    public PackingMaterial setMaterial(Material material) {
        if (material != null) {
            this.material = material;
            this.materialId = material.getId();
        }
        return this;
    }

    // Builds a lookup keyed by the id field in the given reactive session; nothing runs until the
    // Uni is subscribed. It reads the field directly, so it does not generate an id.
    public Uni<IRules<?, ?>> getRules(Mutiny.Session session) {
        return IGuiceContext.get(IRulesService.class)
                .find(session, id);
    }

    @Override
    public int compareTo(PackingMaterial o) {
        // Otherwise orders by materialOrder, so two different entries with the same order compare
        // as 0.
        if (this.equals(o))
            return 0;
        return Integer.compare(getMaterialOrder(), o.getMaterialOrder());
    }

    // An order of 2 with a material named "Carton" gives "2 - Carton", or "2 - " when no material
    // resolves. This may trigger the farm lookup in getMaterial.
    public String getName() {
        return materialOrder + " - " + (getMaterial() == null ? "" : getMaterial().getName());
    }

    // Uses only the order, so an order of 2 gives "Packing material 2".
    public String getDescription() {

        return "Packing material " + materialOrder;
    }


    // Goes through getId, so printing an entry gives it an id if it has none.
    @Override
    public String toString() {
        return getId() + "";
    }

    // Generates and keeps a random id on first read. Jackson reads the field, so an entry whose id
    // was never read serializes without one.
    public UUID getId() {
        if (id == null)
            this.id = UUID.randomUUID();
        return id;
    }

    public PackingMaterial setId(UUID id) {
        this.id = id;
        return this;
    }

    public int getMaterialOrder() {
        return materialOrder;
    }

    public PackingMaterial setMaterialOrder(int materialOrder) {
        this.materialOrder = materialOrder;
        return this;
    }

    public int getMaterialNumberOfUnitsPerXWeighing() {
        return materialNumberOfUnitsPerXWeighing;
    }

    public PackingMaterial setMaterialNumberOfUnitsPerXWeighing(int materialNumberOfUnitsPerXWeighing) {
        this.materialNumberOfUnitsPerXWeighing = materialNumberOfUnitsPerXWeighing;
        return this;
    }

    public int getMaterialXNumberOfUnitsPerWeighing() {
        return materialXNumberOfUnitsPerWeighing;
    }

    public PackingMaterial setMaterialXNumberOfUnitsPerWeighing(int materialXNumberOfUnitsPerWeighing) {
        this.materialXNumberOfUnitsPerWeighing = materialXNumberOfUnitsPerWeighing;
        return this;
    }

    public boolean isMaterialIncludePerWeighCalculation() {
        return materialIncludePerWeighCalculation;
    }

    public PackingMaterial setMaterialIncludePerWeighCalculation(boolean materialIncludePerWeighCalculation) {
        this.materialIncludePerWeighCalculation = materialIncludePerWeighCalculation;
        return this;
    }

    public double getMaterialTareWeight() {
        return materialTareWeight;
    }

    public PackingMaterial setMaterialTareWeight(double materialTareWeight) {
        this.materialTareWeight = materialTareWeight;
        return this;
    }

    public UUID getMaterialId() {
        return materialId;
    }

    public PackingMaterial setMaterialId(UUID materialId) {
        this.materialId = materialId;
        return this;
    }

    public PackingMaterial setRules(IRules<?, ?> rules) {
        this.rules = rules;
        return this;
    }

}
