/*
 * Holds one material's name, description, code, tare weight, stock count, image link and category
 * id. Its setters are fluent and return the instance, so calls can be chained. The id is created
 * lazily and then reused, and it links the material to the warehouse product service: getDb looks
 * the product up by that id, and setDb copies a product's id back. Jackson reads and writes the
 * fields directly rather than through accessors. Ordering and display both go by name, which is
 * what sorts materials inside a category's tree set.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProduct;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.representations.ICopyable;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.util.UUID;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;

@SuppressWarnings("JavaDoc")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = "inspection")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Material<J extends Material<J>>
        extends FarmClient<J>
        implements Comparable<J>, ICopyable<J> {

    @SuppressWarnings("JavaDoc")
    @Serial
    private static final long serialVersionUID = 1L;
    private UUID id;
    @NotNull
    private String name;
    @NotNull
    private String description;
    private String code;
    /**
     * Both start at zero rather than null, so a new material reports no tare and no stock.
     */
    private Double tareWeight = 0D;
    private Integer stockLeft = 0;

    /**
     * The image object and its id are kept side by side. setImages fills both, while setImageId
     * changes only the id and leaves the object as it was.
     */
    private MaterialImage<?> images;
    private UUID imageId;

    private UUID materialCategoryId;


    public Material<?> setCategory(MaterialCategory category){
        this.materialCategoryId = category.getId();
        return this;
    }

    /**
     * Returns the linked image's checksum, or -1 when no image is attached, so a material without
     * an image gives -1 instead of failing.
     */
    public Integer imageChecksum() {
        if (getImages() != null) {
            return getImages().getChecksum();
        }
        return -1;
    }

    /**
     * Falls back to the name when the description is null or empty, so a material named Crate with
     * no description shows Crate.
     */
    public String getDescription() {
        if (Strings.isNullOrEmpty(description))
            return name;
        return description;
    }

    public Material<?> setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Resolves the product service from the Guice context on each call and looks the product up by
     * the id field as it stands.
     */
    public Uni<IProduct<?, ?>> getDb(Mutiny.Session session) {
        IProductService productService = IGuiceContext.get(IProductService.class);
        return productService.find(session, id);
    }

    public Material<?> setDb(IProduct<?, ?> db) {
        this.id = (UUID) db.getId();
        return this;
    }

    /**
     * Orders by name only, so MaterialCategory's tree set treats two materials with the same name
     * as one.
     */
    @Override
    public int compareTo(Material o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * The first call with no id assigns a random UUID and keeps it, so later calls return the same
     * value.
     */
    @Override
    public UUID getId() {
        if (id == null)
            id = UUID.randomUUID();
        return id;
    }

    public Material<?> setId(UUID id) {
        this.id = id;
        return this;
    }

    public String getName() {
        return name;
    }

    public Material<?> setName(String name) {
        this.name = name;
        return this;
    }

    public Double getTareWeight() {
        return tareWeight;
    }

    public Material<?> setTareWeight(Double tareWeight) {
        this.tareWeight = tareWeight;
        return this;
    }

    public Integer getStockLeft() {
        return stockLeft;
    }

    public Material<?> setStockLeft(Integer stockLeft) {
        this.stockLeft = stockLeft;
        return this;
    }

    public MaterialImage<?> getImages() {
        return images;
    }

    /**
     * Reading the image's id here can create that id, since MaterialImage also generates one on
     * first read.
     */
    public Material<?> setImages(MaterialImage images) {
        this.images = images;
        this.imageId = images.getId();
        return this;
    }

    public UUID getImageId() {
        return imageId;
    }

    public Material<?> setImageId(UUID imageId) {
        this.imageId = imageId;
        return this;
    }

    public UUID getMaterialCategoryId() {
        return materialCategoryId;
    }

    public Material<?> setMaterialCategoryId(UUID materialCategoryId) {
        this.materialCategoryId = materialCategoryId;
        return this;
    }

    public String getCode() {
        return code;
    }

    public Material<?> setCode(String code) {
        this.code = code;
        return this;
    }
}
