/*
 * Groups materials under one named category tied to a farm, keeping them in a tree set sorted by
 * material name. Lookups scan that set by id, name, image number or image file name and return
 * null when nothing matches. setIds pushes the category's id into each member. Equality, hash and
 * ordering all use the name alone. The farm comes from the Guice context rather than from farmId,
 * and addMaterial registers the category with that farm every time a material is added.
 */
package za.co.pelbeto.client.materials;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.guicedee.activitymaster.fsdm.client.services.IProductService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.products.IProductType;
import com.guicedee.client.IGuiceContext;

import io.smallrye.mutiny.Uni;

import jakarta.validation.constraints.NotNull;

import java.io.Serial;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.farms.Farm;

@SuppressWarnings("JavaDoc")
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true, value = "inspection")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class MaterialCategory
        extends FarmClient<MaterialCategory>
        implements Comparable<MaterialCategory> {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Sorted by Material.compareTo, which compares names, so adding a second material with a name
     * already present leaves the set unchanged.
     */
    private final TreeSet<Material<?>> materials = new TreeSet<>();

    private UUID id;

    @NotNull
    private String name;
    private String description;

    private String iconClass;

    private UUID farmId;

    public MaterialCategory() {

    }

    /**
     * Keeps only materials that have an image not marked deleted, so materials without an image
     * are left out. The result is a new unordered set, so the tree set's name order is lost.
     */
    public Set<Material<?>> getMaterialsVisible() {
        return materials.stream()
                .filter(a -> a.getImages() != null && !a.getImages().isDeleted())
                .collect(Collectors.toSet());
    }

    /**
     * Returns whatever Farm the Guice context supplies; farmId is not consulted.
     */
    public Farm<?> getFarm() {
        return IGuiceContext.get(Farm.class);
    }

    public MaterialCategory setFarm(Farm<?> farm) {
        this.farmId = farm.getId();
        return this;
    }

    /**
     * Two categories are equal when their names match, which agrees with compareTo and hashCode,
     * so a set of categories holds one per name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MaterialCategory that)) return false;
        return getName().equals(that.getName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName());
    }

    public Stream<Material<?>> getMaterialsStream() {
        return materials.stream();
    }

    /**
     * Resolves the product service on each call and finds the product type by the id field.
     */
    public Uni<IProductType<?, ?>> getDb(Mutiny.Session session) {
        IProductService productService = IGuiceContext.get(IProductService.class);
        return productService.findType(session, this.id);
    }

    public MaterialCategory setDb(IProductType<?, ?> db) {
        this.id = (UUID) db.getId();
        return this;
    }


    /**
     * Registers this category with the farm on every add, not only the first.
     */
    public MaterialCategory addMaterial(Material<?> material) {
        materials.add(material);
        getFarm().addMaterialCategory(this);
        return this;
    }

    /**
     * Insertion into a LinkedHashMap keeps the tree set's name order. Reading each id may assign a
     * new random id to a material that had none.
     */
    public Map<UUID, String> listMaterials() {
        Map<UUID, String> map = new LinkedHashMap<>();
        for (Material<?> material : materials) {
            map.put(material.getId(), material.getName());
        }
        return map;
    }

    public Material<?> getMaterialByID(UUID id) {
        for (Material<?> material : materials) {
            if (material.getId().equals(id))
                return material;
        }
        return null;
    }

    public Material<?> getMaterialByName(String string) {
        for (Material<?> material : materials) {
            if (material.getName().equals(string))
                return material;
        }
        return null;
    }

    /**
     * Skips materials that have no image.
     */
    public Material<?> getMaterialByImageNumber(Integer imageNumber) {
        for (Material<?> material : materials) {
            if (material.getImages() != null && material.getImages().getImageNumber().equals(imageNumber))
                return material;
        }
        return null;
    }

    /**
     * Compares against MaterialImage.getFileName, which defaults to the image number plus .jpg, so
     * image 12 with no file name matches "12.jpg".
     */
    public Material<?> getMaterialByFileName(String string) {
        for (Material<?> material : materials) {
            if (material.getImages() != null && material.getImages().getFileName().equals(string))
                return material;
        }
        return null;
    }

    @Override
    public int compareTo(MaterialCategory o) {
        return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Reading getId here creates the category id if it is absent, so every material receives the
     * same non-null category id.
     */
    public MaterialCategory setIds() {
        for (Material<?> material : materials) {
            material.setCategory(this);
        }
        return this;
    }

    /**
     * Returns the live set, so changes made through it alter this category directly.
     */
    public Set<Material<?>> getMaterials() {
        return materials;
    }

    @Override
    public UUID getId() {
        if (id == null) {
            id = UUID.randomUUID();
        }
        return id;
    }

    public MaterialCategory setId(UUID m_Id) {
        this.id = m_Id;
        return this;
    }

    public String getName() {
        return name;
    }

    public MaterialCategory setName(String name) {
        this.name = name;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public MaterialCategory setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getIconClass() {
        return iconClass;
    }

    public MaterialCategory setIconClass(String iconClass) {
        this.iconClass = iconClass;
        return this;
    }

    public UUID getFarmId() {
        return farmId;
    }

    public MaterialCategory setFarmId(UUID farmId) {
        this.farmId = farmId;
        return this;
    }
}
