/*
 * Holds one farm's configuration as a single in-memory object that is written to JSON as a whole:
 * packing sheds, blocks, material categories, barcode templates, pack instructions and staff
 * lookups, plus settings such as printer and report server. Pack instructions live in two maps
 * that the add and remove methods keep in step, one from file number to instruction and one from
 * instruction id back to file number. Deletion is either soft, setting a flag and date, or a
 * removal from both maps. Material, shed, block and template lookups scan their collections and
 * return the first match, and most return null when nothing matches. Equality, hashing, ordering
 * and toString go by name, while the id and state id are generated on first read.
 */
package za.co.pelbeto.client.farms;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Strings;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.FarmClient;
import za.co.pelbeto.client.barcodes.BarcodeTemplate;
import za.co.pelbeto.client.materials.Material;
import za.co.pelbeto.client.materials.MaterialCategory;
import za.co.pelbeto.client.materials.MaterialImage;
import za.co.pelbeto.client.packinstruction.Block;
import za.co.pelbeto.client.packinstruction.PackInstruction;
import za.co.pelbeto.client.packshed.PackingShed;
import za.co.pelbeto.client.staff.PackingStaff;

/**
 * <p>The Farm holds its packing sheds, blocks, material categories, barcode templates,
 * pack instructions, staff mappings and general settings.</p>
*/
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
@Log4j2
public class Farm<J extends Farm<J>>
        extends FarmClient<J>
                implements Comparable<J>
{
    private static final long serialVersionUID = 1L;

    /**
     * Serialized under the key packsheds; getShedCount and the getPackShed, addPackShed,
     * removePackshed and listPackSheds methods read this field directly, while other readers go
     * through the null-guarded getPackingSheds.
     */
    @JsonProperty("packsheds")
    private Set<PackingShed<?>> packingSheds = new HashSet<>();

    private final ArrayList<Block> blocks = new ArrayList<>();
    private final Set<MaterialCategory> materialCategories = new HashSet<>();

    private final ArrayList<BarcodeTemplate> barcodeTemplates = new ArrayList<>();


    /**
     * Staff keyed by an integer, and getStaffCount reports its size; the three maps below map a
     * UUID, hex string or tag string to an Integer value of the same type as these keys.
     */
    private Map<Integer, PackingStaff> staffMap = new HashMap<>();

    private Map<UUID, Integer> staffIDMap = new HashMap<>();

    private Map<String, Integer> staffHexMap = new HashMap<>();

    private Map<String, Integer> staffTagsMap = new HashMap<>();

    /**
     * Primary pack-instruction store keyed by file number, so two instructions with the same file
     * number cannot coexist: adding the second replaces the first.
     */
    private Map<Integer, PackInstruction> packInstructionMap = new HashMap<>();

    /**
     * Reverse index from instruction id to file number, written alongside packInstructionMap by
     * the add and remove methods; deletePackInstruction leaves both maps untouched.
     */
    private Map<UUID, Integer> packInstructionIDMap = new HashMap<>();

    /**
     * Assigned a random UUID by getId on first read; it is also the property Jackson uses as
     * object identity, so later references to the same farm in one JSON graph are written as this
     * id.
     */
    private UUID id;
    private String name;
    private String displayName;
    private LocalDateTime createdOn;
    private LocalDateTime lastUpdated;
    private int projectorMessageDuration;
    private int databaseScriptNumber;
    private String reportServerURL;
    private String printerName;
    private boolean printerPPLB;
    private boolean autoOpen;
    private boolean importedPackshed;
    private boolean system;
    /**
     * Defaults to true for a newly constructed farm.
     */
    private boolean compressed = true;

    /**
     * Key passed to the resource item service by getStateResourceItem; getStateId fills it with a
     * random UUID when unset.
     */
    private UUID stateId;
    private UUID staffResourceItemId;

    /**
     * Two farms are equal when their names are equal, including when both names are null,
     * regardless of id or contents; any Farm subtype can match, so a hash set keeps one farm per
     * name.
     */
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof Farm<?>)) return false;
        Farm<?> farm = (Farm<?>) o;
        return Objects.equals(getName(), farm.getName());
    }

    public int hashCode()
    {
        // Hashes only the name so that it agrees with equals.
        return Objects.hash(getName());
    }


    public Map<Integer, PackInstruction> getPackInstructionMap()
    {
        // Recreated on demand so callers never receive null, for example after a setter was given
        // null.
        if (packInstructionMap == null)
        {
            packInstructionMap = new HashMap<>();
        }
        return packInstructionMap;
    }

    /**
     * Replaces the map without touching packInstructionIDMap, so the caller has to supply an id
     * index that matches it.
     */
    public Farm setPackInstructionMap(Map<Integer, PackInstruction> packInstructionMap)
    {
        this.packInstructionMap = packInstructionMap;
        return this;
    }

    public Map<UUID, Integer> getPackInstructionIDMap()
    {
        if (packInstructionIDMap == null)
        {
            packInstructionIDMap = new HashMap<>();
        }
        return packInstructionIDMap;
    }

    public Farm setPackInstructionIDMap(Map<UUID, Integer> packInstructionIDMap)
    {
        this.packInstructionIDMap = packInstructionIDMap;
        return this;
    }

    /**
     * Keeps instructions that are not deleted and have a file number of at least 1; for file
     * numbers 0, 1 and 2 with 2 deleted, only instruction 1 is returned. The order follows the
     * hash map's iteration.
     */
    public Set<PackInstruction> getPackInstructionsEnabled()
    {
        Set<PackInstruction> enabled = new LinkedHashSet<>();
        for (PackInstruction packInstruction : getPackInstructionMap().values())
        {
            if (!packInstruction.isDeleted() && packInstruction.getFileNumber() >= 1)
            {
                enabled.add(packInstruction);
            }
        }
        return enabled;
    }

    /**
     * Auto detects if there is a deleted flag on the object (DEL) in the description
     */
    public Farm addPackInstruction(PackInstruction packInstruction)
    {
        // Recomputes the deleted flag from the description on every add: a description such as
        // "Plums (DEL)" is marked deleted with the current time, and any other description clears
        // an earlier deletion and its date. The marker is case-sensitive and may appear anywhere
        // in the text; a null description throws NullPointerException.
        if (packInstruction.getDescription()
                           .contains("(DEL)"))
        {
            packInstruction.setDeleted(true);
            packInstruction.setDeletedDate(LocalDateTime.now());
        }
        else
        {
            packInstruction.setDeleted(false);
            packInstruction.setDeletedDate(null);
        }
        // Stored under its file number, replacing any instruction already there, and the id index
        // then points at that same number.
        getPackInstructionMap().put(packInstruction.getFileNumber(), packInstruction);
        getPackInstructionIDMap().put(packInstruction.getId(), packInstruction.getFileNumber());
        return this;
    }

    /**
     * Same two-map insertion as addPackInstruction, but the deleted flag and date stay exactly as
     * the caller set them.
     */
    public Farm addPackInstructionKeepDelete(PackInstruction packInstruction)
    {
        getPackInstructionMap().put(packInstruction.getFileNumber(), packInstruction);
        getPackInstructionIDMap().put(packInstruction.getId(), packInstruction.getFileNumber());
        return this;
    }

    public Farm removePackInstruction(PackInstruction packInstruction)
    {
        int fileNumber = -1;
        PackInstruction pi = null;

        // Matches by id rather than by file number, so an argument whose file number changed after
        // it was added still removes the entry stored under its old number.
        for (Map.Entry<Integer, PackInstruction> entry : getPackInstructionMap().entrySet())
        {
            Integer key = entry.getKey();
            PackInstruction value = entry.getValue();
            if (value.getId()
                     .equals(packInstruction.getId()))
            {
                fileNumber = value.getFileNumber();
                pi = value;
                break;
            }
        }
        // With no id match, the argument's own file number is used, so whatever instruction sits
        // under that number is removed.
        if (fileNumber == -1)
        {
            fileNumber = packInstruction.getFileNumber();
            pi = packInstruction;
        }
        getPackInstructionMap().remove(fileNumber);
        getPackInstructionIDMap().remove(packInstruction.getId());
        // Removing through the live values view also drops any remaining entry whose value equals
        // the argument.
        getPackInstructions().remove(packInstruction);
        return this;
    }

    /**
     * Marks the specified PackInstruction as deleted and sets the deletion date.
     * Ensures soft deletion without removing the pack instruction from internal maps.
     *
     * @param packInstruction the PackInstruction to be marked as deleted
     * @return the current Farm instance for method chaining
     */
    public Farm deletePackInstruction(PackInstruction packInstruction)
    {
        int fileNumber = -1;
        PackInstruction pi = null;

        // Searches by id so the flag lands on the stored instance that map readers see, not only
        // on the argument.
        for (Map.Entry<Integer, PackInstruction> entry : getPackInstructionMap().entrySet())
        {
            Integer key = entry.getKey();
            PackInstruction value = entry.getValue();
            if (value.getId()
                     .equals(packInstruction.getId()))
            {
                fileNumber = value.getFileNumber();
                pi = value;
                break;
            }
        }
        // With no id match, only the argument itself is flagged and the maps stay as they were.
        if (fileNumber == -1)
        {
            fileNumber = packInstruction.getFileNumber();
            pi = packInstruction;
        }
        // The instruction stays in both maps; getPackInstructionsEnabled and getInstructionsCount
        // skip it from now on.
        pi.setDeleted(true);
        pi.setDeletedDate(LocalDateTime.now());
        return this;
    }


    /**
     * Scans the values by id instead of using the id index; returns null when nothing matches,
     * including for a null uuid.
     */
    public PackInstruction getPackInstruction(UUID uuid)
    {
        for (PackInstruction packInstruction : getPackInstructions())
        {
            if (packInstruction.getId()
                               .equals(uuid))
            {
                return packInstruction;
            }
        }
        return null;
    }

    public PackInstruction getPackInstruction(int fileNumber)
    {
        // Direct map lookup; returns null for an unused file number.
        return getPackInstructionMap().get(fileNumber);
    }

    public Collection<PackInstruction> getPackInstructions()
    {
        // Live view of the map: removing through it changes packInstructionMap but not the id
        // index.
        return getPackInstructionMap().values();
    }

    public List<PackInstruction> getAllPackInstructions()
    {
        // Snapshot copy, so changing the list leaves the farm's maps unchanged.
        return new ArrayList<>(getPackInstructionMap().values());
    }

    /**
     * Returns one past the highest file number, deleted instructions included: numbers 3, 7 and 5
     * give 8. With no instructions it returns 1.
     */
    public int getNextInstructionFileNumber()
    {
        List<PackInstruction> packInstructions = new ArrayList<>(getPackInstructions());
        packInstructions.sort(Comparator.comparing(PackInstruction::getFileNumber));

        int lastNumber = 0;

        Optional<PackInstruction> max = packInstructions.stream()
                                                        .max(Comparator.comparing(PackInstruction::getFileNumber));
        lastNumber = max.map(packInstruction -> packInstruction.getFileNumber() + 1)
                        .orElse(1);

        return lastNumber;
    }

    /**
     * Returns the non-deleted images of all materials
     */
    @JsonIgnore
    public Set<MaterialImage> getAllImages()
    {
        // Each material holds at most one image; null images and deleted images are skipped, and
        // the linked set drops duplicates while keeping category and material order.
        Set<MaterialImage> images = new LinkedHashSet<>();
        if (!materialCategories.isEmpty())
        {
            for (MaterialCategory materialCategory : materialCategories)
            {
                if (!materialCategory.getMaterials()
                                     .isEmpty())
                {
                    for (Material material : materialCategory.getMaterials())
                    {
                        if (material.getImages() != null && !material.getImages()
                                                                     .isDeleted())
                        {
                            images.add(material.getImages());
                        }
                    }
                }
            }
        }
        return images;
    }


    public PackingShed<?> getPackShed(String name)
    {
        // Returns null for a null or empty name without scanning; the match is case-sensitive,
        // unlike getPackingShed(String).
        if (!Strings.isNullOrEmpty(name))
        {
            for (PackingShed<?> packingShed : packingSheds)
            {
                if (packingShed.getName()
                               .equals(name))
                {
                    return packingShed;
                }
            }
        }
        return null;
    }

    public PackingShed<?> getPackShed(UUID uuid)
    {
        // Compares each shed's id with the argument, so a null uuid never matches and the result
        // is null.
        for (PackingShed<?> packingShed : packingSheds)
        {
            if (packingShed.getId()
                           .equals(uuid))
            {
                return packingShed;
            }
        }
        return null;
    }

    public Farm addPackShed(PackingShed<?> packingShed)
    {
        // Set semantics: adding a shed equal to one already present changes nothing.
        packingSheds.add(packingShed);
        return this;
    }

    public Farm removePackshed(PackingShed<?> packingShed)
    {
        packingSheds.remove(packingShed);
        return this;
    }

    public Map<UUID, String> listPackSheds()
    {
        // Maps shed id to display name in set iteration order; a later shed with the same id
        // overwrites the earlier entry.
        Map<UUID, String> map = new LinkedHashMap<>();
        for (PackingShed<?> packingShed : packingSheds)
        {
            map.put(packingShed.getId(), packingShed.getDisplayName());
        }
        return map;
    }

    public Map<UUID, String> listBarcodeTemplates()
    {
        Map<UUID, String> map = new LinkedHashMap<>();
        // Keeps list order; a repeated id keeps the position of its first occurrence and the name
        // of the last.
        barcodeTemplates.forEach(barcodeTemplate -> map.put(barcodeTemplate.getId(), barcodeTemplate.getName()));
        return map;
    }

    public BarcodeTemplate getTemplate(UUID id)
    {
        // Throws NoSuchElementException when no template has this id, unlike the other lookups,
        // which return null.
        return barcodeTemplates.stream()
                               .filter(barcodeTemplate -> barcodeTemplate.getId()
                                                                         .equals(id))
                               .findFirst()
                               .orElseThrow();
    }

    public Farm addTemplate(BarcodeTemplate template)
    {
        // A list, so the same template can be added more than once.
        barcodeTemplates.add(template);
        return this;
    }

    /**
     * Drops materials whose image is deleted but keeps those with no image at all, so a material
     * without an image is returned here yet contributes nothing to getAllImages.
     */
    public List<Material> getAllMaterials()
    {
        List<Material> mats = new ArrayList<>();
        for (MaterialCategory materialCategory : materialCategories)
        {
            mats.addAll(materialCategory.getMaterials());
        }
        mats.removeIf(material -> material.getImages() != null && material.getImages()
                                                                           .isDeleted());
        return mats;
    }

    public Set<Material<?>> getAllVisibleMaterials()
    {
        // Gathers each category's visible materials; the linked set removes a material that
        // appears in more than one category.
        Set<Material<?>> mats = new LinkedHashSet<>();
        for (MaterialCategory materialCategory : materialCategories)
        {
            mats.addAll(materialCategory.getMaterialsVisible());
        }
        return mats;
    }

    public Block getBlock(UUID uuid)
    {
        // First block with a matching id, or null.
        for (Block block : blocks)
        {
            if (block.getId()
                     .equals(uuid))
            {
                return block;
            }
        }
        return null;
    }

    public Map<UUID, String> listBlocks()
    {
        // Maps block id to block number; a duplicate id keeps its first position with the last
        // block's number.
        Map<UUID, String> map = new LinkedHashMap<>();
        for (Block block : blocks)
        {
            map.put(block.getId(), block.getBlockNumber());
        }
        return map;
    }

    public Farm addBlock(Block block)
    {
        this.blocks.add(block);
        return this;
    }

    public Farm addMaterialCategory(MaterialCategory category)
    {
        // Set semantics, so adding an equal category again has no effect.
        this.materialCategories.add(category);
        return this;
    }

    public MaterialCategory getMaterialCategory(String categoryName)
    {
        // Exact, case-sensitive name match; a null name returns null.
        for (MaterialCategory materialCategory : materialCategories)
        {
            if (materialCategory.getName()
                                .equals(categoryName))
            {
                return materialCategory;
            }
        }
        return null;
    }

    public MaterialCategory getMaterialCategory(UUID categoryId)
    {
        for (MaterialCategory materialCategory : materialCategories)
        {
            if (materialCategory.getId()
                                .equals(categoryId))
            {
                return materialCategory;
            }
        }
        return null;
    }

    public Map<UUID, String> listMaterialCategories()
    {
        // Category id to name, in hash set iteration order.
        Map<UUID, String> map = new LinkedHashMap<>();
        for (MaterialCategory materialCategory : materialCategories)
        {
            map.put(materialCategory.getId(), materialCategory.getName());
        }
        return map;
    }

    public String toString()
    {
        // Returns the raw name, which may be null.
        return getName();
    }

    @JsonIgnore
    private transient IInvolvedParty<?, ?> involvedParty;

    public Uni<IResourceItem<?,?>> getStateResourceItem(Mutiny.Session session)
    {
        // Queries the resource item service from the Guice context on every call using the stateId
        // field directly, so it does not return the value stored by setStateResourceItem.
        return IGuiceContext.get(IResourceItemService.class)
                .findByUUID(session, stateId);
    }

    public Farm setStateResourceItem(IResourceItem<?, ?> stateResourceItem)
    {
        // Only fills the transient field, which Jackson ignores and Java serialization skips.
        this.stateResourceItem = stateResourceItem;
        return this;
    }

    @JsonIgnore
    private transient IResourceItem<?,?> stateResourceItem;

    public Uni<IInvolvedParty<?,?>> getInvolvedParty(Mutiny.Session session)
    {
        // Looks up the involved party through the Guice-provided service with the raw id field,
        // not getId, so no id is generated here.
        return IGuiceContext.get(IInvolvedPartyService.class)
                .findByID(session, id);
    }

    public Farm setInvolvedParty(IInvolvedParty<?, ?> involvedParty)
    {
        this.involvedParty = involvedParty;
        return this;
    }

    /**
     * Asks each category for a material with this image number and returns the first hit; which
     * category answers first follows hash set order.
     */
    public Material<?> getMaterialByNumber(Integer materialNumber)
    {
        for (MaterialCategory materialCategory : materialCategories)
        {
            Material material = materialCategory.getMaterialByImageNumber(materialNumber);
            if (material != null)
            {
                return material;
            }
        }
        return null;
    }

    /**
     * First category whose lookup by file name finds a material wins; null when none does.
     */
    public Material<?> getMaterialByFilename(String fileName)
    {
        for (MaterialCategory materialCategory : materialCategories)
        {
            Material material = materialCategory.getMaterialByFileName(fileName);
            if (material != null)
            {
                return material;
            }
        }
        return null;
    }

    /**
     * First category holding a material with this id answers; null when none does.
     */
    public Material<?> getMaterialByID(UUID materialId)
    {
        for (MaterialCategory materialCategory : materialCategories)
        {
            Material material = materialCategory.getMaterialByID(materialId);
            if (material != null)
            {
                return material;
            }
        }
        return null;
    }

    public String toJson()
    {
        // Serializes with the default ObjectMapper bound in the Guice context, including the three
        // count getters marked JsonProperty.
        String rendered = null;
        try
        {

            rendered = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                    .writeValueAsString(this);
            return rendered;
        }
        catch (Throwable e)
        {
            try
            {
                // On failure, serialization is tried once more; if it works, the JSON is logged at
                // fatal level together with the first error and then returned.
                rendered = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                        .writeValueAsString(this);
                log.fatal(rendered, e);
                return rendered;
            }
            catch (Throwable e1)
            {
                // A second failure is logged and rethrown as an unchecked exception wrapping that
                // second error.
                log.fatal("Cannot save down farm state", e1);
                throw new RuntimeException("Cannot save down farm state", e1);
            }
        }

    }


    @Override
    public int compareTo(Farm o)
    {
        // Orders farms alphabetically by name; a null name on this farm throws
        // NullPointerException.
        return getName().compareTo(o.getName());
    }
    // ------------------ Getters and Setters ------------------

    public String getDisplayName()
    {
        // Falls back to the name when no display name is set: with name "North" and display name
        // "", this returns "North".
        if (Strings.isNullOrEmpty(displayName))
        {
            return name;
        }
        return displayName;
    }

    public Farm setDisplayName(String displayName)
    {
        this.displayName = displayName;
        return this;
    }

    public String getName(boolean real)
    {
        // Returns the same value as getName whatever the flag.
        return name;
    }

    public String getName()
    {
        return name;
    }

    public Farm setName(String name)
    {
        this.name = name;
        return this;
    }


    public Set<PackingShed<?>> getPackingSheds()
    {
        // Recreated as an insertion-ordered set if it was ever set to null.
        if (packingSheds == null)
        {
            packingSheds = new LinkedHashSet<>();
        }
        return packingSheds;
    }

    public PackingShed<?> getPackingShed(String packingShedName)
    {
        // Case-insensitive: "Shed A" matches a request for "shed a".
        for (PackingShed<?> packingShed : getPackingSheds())
        {
            if (packingShed.getName()
                           .equalsIgnoreCase(packingShedName))
            {
                return packingShed;
            }
        }
        return null;
    }

    public PackingShed<?> getPackingShed(UUID packingShedId)
    {
        for (PackingShed<?> packingShed : getPackingSheds())
        {
            if (packingShed.getId()
                           .equals(packingShedId))
            {
                return packingShed;
            }
        }
        return null;
    }


    public ArrayList<Block> getBlocks()
    {
        // Returns the live list, so callers' changes go straight into the farm.
        return blocks;
    }

    public Set<MaterialCategory> getMaterialCategories()
    {
        return materialCategories;
    }


    public ArrayList<BarcodeTemplate> getBarcodeTemplates()
    {
        return barcodeTemplates;
    }

    @Override
    public UUID getId()
    {
        // Generates and keeps a random id on first read, so repeated calls return the same value.
        if (id == null)
        {
            id = UUID.randomUUID();
        }
        return id;
    }

    public Farm setId(UUID id)
    {
        this.id = id;
        return this;
    }

    public LocalDateTime getCreatedOn()
    {
        return createdOn;
    }

    public Farm setCreatedOn(LocalDateTime createdOn)
    {
        this.createdOn = createdOn;
        return this;
    }

    public LocalDateTime getLastUpdated()
    {
        return lastUpdated;
    }

    public Farm setLastUpdated(LocalDateTime lastUpdated)
    {
        this.lastUpdated = lastUpdated;
        return this;
    }

    public int getProjectorMessageDuration()
    {
        return projectorMessageDuration;
    }

    public Farm setProjectorMessageDuration(int projectorMessageDuration)
    {
        this.projectorMessageDuration = projectorMessageDuration;
        return this;
    }

    public int getDatabaseScriptNumber()
    {
        return databaseScriptNumber;
    }

    public Farm setDatabaseScriptNumber(int databaseScriptNumber)
    {
        this.databaseScriptNumber = databaseScriptNumber;
        return this;
    }

    public String getReportServerURL()
    {
        return reportServerURL;
    }

    public Farm setReportServerURL(String reportServerURL)
    {
        this.reportServerURL = reportServerURL;
        return this;
    }

    public String getPrinterName()
    {
        return printerName;
    }

    public Farm setPrinterName(String printerName)
    {
        this.printerName = printerName;
        return this;
    }

    public boolean isPrinterPPLB()
    {
        return printerPPLB;
    }

    public Farm setPrinterPPLB(boolean printerPPLB)
    {
        this.printerPPLB = printerPPLB;
        return this;
    }

    public boolean isAutoOpen()
    {
        return autoOpen;
    }

    public Farm setAutoOpen(boolean autoOpen)
    {
        this.autoOpen = autoOpen;
        return this;
    }

    public boolean isImportedPackshed()
    {
        return importedPackshed;
    }

    public Farm setImportedPackshed(boolean importedPackshed)
    {
        this.importedPackshed = importedPackshed;
        return this;
    }

    public UUID getStateId()
    {
        if (stateId == null)
        {
            // Same lazy generation as getId; each later call returns this stored value.
            stateId = UUID.randomUUID();
        }
        return stateId;
    }

    public Farm setStateId(UUID stateId)
    {
        this.stateId = stateId;
        return this;
    }

    @JsonProperty
    public Integer getShedCount()
    {
        // Marked JsonProperty so the count is written to JSON even though getters are otherwise
        // hidden from Jackson.
        return packingSheds.size();
    }

    @JsonProperty
    public Integer getMaterialsCount()
    {
        // Counts every material in every category, including those with deleted images that
        // getAllMaterials leaves out.
        int count = 0;
        for (MaterialCategory materialCategory : getMaterialCategories())
        {
            count += materialCategory.getMaterials()
                                     .size();
        }
        return count;
    }

    @JsonProperty
    public Integer getInstructionsCount()
    {
        // Counts non-deleted instructions whatever their file number, so the result can exceed the
        // size of getPackInstructionsEnabled; toIntExact throws if the count exceeds the int
        // range.
        return Math.toIntExact(packInstructionMap.values()
                                                 .stream()
                                                 .filter(packInstruction -> !packInstruction.isDeleted())
                                                 .count());
    }

    @JsonProperty
    public Integer getStaffCount()
    {
        // Counts entries in staffMap only; the id, hex and tag maps are not consulted.
        return staffMap.size();
    }

    public boolean isSystem()
    {
        return system;
    }

    public Farm<J> setSystem(boolean system)
    {
        this.system = system;
        return this;
    }

    public PackingShed<?> getSystemPackingShed()
    {
        // First shed flagged as system, in set iteration order; null when there is none.
        for (PackingShed<?> packingShed : getPackingSheds())
        {
            if (packingShed.isSystem())
            {
                return packingShed;
            }
        }
        return null;
    }


    public Farm<J> setStaffMap(Map<Integer, PackingStaff> staffMap)
    {
        // Each staff setter replaces its map wholesale, so keeping the four staff maps consistent
        // is up to the caller.
        this.staffMap = staffMap;
        return this;
    }

    public Farm<J> setStaffIDMap(Map<UUID, Integer> staffIDMap)
    {
        this.staffIDMap = staffIDMap;
        return this;
    }

    public Farm<J> setStaffHexMap(Map<String, Integer> staffHexMap)
    {
        this.staffHexMap = staffHexMap;
        return this;
    }

    public Farm<J> setStaffTagsMap(Map<String, Integer> staffTagsMap)
    {
        this.staffTagsMap = staffTagsMap;
        return this;
    }

    public boolean isCompressed()
    {
        return compressed;
    }

    public UUID getStaffResourceItemId()
    {
        return staffResourceItemId;
    }

    public Farm<J> setStaffResourceItemId(UUID staffResourceItemId)
    {
        this.staffResourceItemId = staffResourceItemId;
        return this;
    }

    public Farm<J> setCompressed(boolean compressed)
    {
        // Stores the flag as given; the constructor default is true.
        this.compressed = compressed;
        return this;
    }
}
