package za.co.pelbeto.staff.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IInvolvedPartyService;
import com.guicedee.activitymaster.fsdm.client.services.IRelationshipValue;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.IWarehouseTable;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.resourceitem.IResourceItem;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.activitymaster.fsdm.client.services.classifications.DefaultClassifications;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.IdentificationTypes;
import com.guicedee.activitymaster.fsdm.client.services.classifications.types.NameTypes;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;
import com.guicedee.guicedinjection.pairing.Pair;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IFarmService;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Service for managing staff members in the warehouse system.
 * Handles staff creation, retrieval, updates, and caching.
 *
 */
@Log4j2
@Singleton
public class StaffService implements IStaffService<StaffService>, IUWESystem {

  /**
   * Map of staff members.
   */
  private static final Map<UUID, PackingStaff> staffMap = new ConcurrentHashMap<>();

  /**
   * Service for resource item operations.
   */
  @Inject
  private IResourceItemService<?> resourceItemService;
  /**
   * Service for farm operations.
   */
  @Inject
  private IFarmService<?> farmService;
  /**
   * Service for involved party operations.
   */
  @Inject
  private IInvolvedPartyService<?> involvedPartyService;

  /**
   * Events on this publisher carry the system farm ID and are sent after a staff cache update has
   * been persisted.
   */
  @Inject
  @Named("LoadStaffToWeb")
  private VertxEventPublisher<UWEServerMessage> loadStaffToWebPublisher;

  /**
   * Service for enterprise operations.
   */
  @Inject
  private IEnterpriseService<?> enterpriseService;

  /**
   * Gets all enabled staff members.
   *
   * @param em The entity manager
   * @return A uniset of enabled staff members
   */
  @Override
  public Uni<Set<PackingStaff>> getStaffEnabled(Mutiny.Session em) {
    log.trace("📋 Getting enabled staff with session: {}", em.hashCode());

    // These lookups read only the static in-memory cache, which is shared by every instance and
    // keyed by staff UUID. The session is used just for logging, so a null session throws before
    // the Uni is created.
    return Uni.createFrom().item(() -> {
          Set<PackingStaff> enabledStaff = new HashSet<>();
          for (PackingStaff value : staffMap.values()) {
            if (value.getEnabled()) {
              enabledStaff.add(value);
            }
          }
          return enabledStaff;
        })
        .onItem().invoke(result -> log.trace("✅ Found {} enabled staff members", result.size()))
        .onFailure().invoke(error -> log.error("❌ Error getting enabled staff", error));
  }

  /**
   * Gets all enabled staff members.
   *
   * @param em The entity manager
   * @return A uniset of enabled staff members
   */
  public Uni<Set<PackingStaff>> getStaffTagEnabled(Mutiny.Session em) {
    log.trace("📋 Getting enabled staff with RF tags with session: {}", em.hashCode());

    return Uni.createFrom().item(() -> {
          return staffMap.values().stream()
              .filter(PackingStaff::getEnabled)
              .filter(a -> !Strings.isNullOrEmpty(a.getRfTagString()))
              .collect(Collectors.toSet());
        })
        .onItem().invoke(result -> log.trace("✅ Found {} enabled staff members with RF tags", result.size()))
        .onFailure().invoke(error -> log.error("❌ Error getting enabled staff with RF tags", error));
  }

  /**
   * Gets a staff member by staff number.
   *
   * @param em          The entity manager
   * @param staffNumber The staff number
   * @return A uniset of the staff member
   */
  @Override
  public Uni<PackingStaff> getStaff(Mutiny.Session em, Integer staffNumber) {
    log.trace("📋 Getting staff with staff number: {} and session: {}", staffNumber, em.hashCode());

    return Uni.createFrom().item(() -> {
          for (PackingStaff value : staffMap.values()) {
            // A null staffNumber never matches, so the result is a null item rather than a
            // failure.
            if (value.getStaffId() != null && value.getStaffId().equals(staffNumber)) {
              return value;
            }
          }
          return null;
        })
        .onItem().invoke(result -> {
          if (result != null) {
            log.trace("✅ Found staff member: {}", result.getFullName());
          } else {
            log.trace("⚠️ No staff member found with staff number: {}", staffNumber);
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error getting staff with staff number: {}", staffNumber, error));
  }

  /**
   * Gets a staff member by hex string.
   *
   * @param em        The entity manager
   * @param hexString The hex string
   * @return A uniset of the staff member
   */
  @Override
  public Uni<PackingStaff> getStaffByHex(Mutiny.Session em, String hexString) {
    log.trace("📋 Getting staff with hex string: {} and session: {}", hexString, em.hashCode());

    return Uni.createFrom().item(() -> {
          for (PackingStaff value : staffMap.values()) {
            // Matching is exact and case-sensitive, so hex strings must use the same letter case
            // as stored.
            if (value.getRFIDHex().equals(hexString)) {
              return value;
            }
          }
          return null;
        })
        .onItem().invoke(result -> {
          if (result != null) {
            log.trace("✅ Found staff member: {}", result.getFullName());
          } else {
            log.debug("⚠️ No staff member found with hex string: {}", hexString);
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error getting staff with hex string: {}", error));
  }

  /**
   * Gets a staff member by tag number.
   *
   * @param em        The entity manager
   * @param tagNumber The tag number
   * @return A uniset of the staff member
   */
  public Uni<PackingStaff> getStaff(Mutiny.Session em, String tagNumber) {
    log.trace("📋 Getting staff with tag number: {} and session: {}", tagNumber, em.hashCode());

    return Uni.createFrom().item(() -> {
          for (PackingStaff value : staffMap.values()) {
            // Staff without an RF tag are skipped, so a null or empty tagNumber never matches.
            if (!Strings.isNullOrEmpty(value.getRfTagString()) && value.getRfTagString().equals(tagNumber)) {
              return value;
            }
          }
          return null;
        })
        .onItem().invoke(result -> {
          if (result != null) {
            log.trace("✅ Found staff member: {}", result.getFullName());
          } else {
            log.debug("⚠️ No staff member found with tag number: {}", tagNumber);
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error getting staff with tag number: {}", error));
  }

  /**
   * Gets a staff member by ID.
   *
   * @param em The entity manager
   * @param id  The staff member ID
   * @return A uniset of the staff member
   */
  @Override
  public Uni<PackingStaff> getStaff(Mutiny.Session em, UUID id) {
    log.trace("📋 Getting staff with ID: {} and session: {}", id, em.hashCode());

    return Uni.createFrom().item(() -> {
          for (PackingStaff value : staffMap.values()) {
            if (value.getId().equals(id)) {
              return value;
            }
          }
          return null;
        })
        .onItem().invoke(result -> {
          if (result != null) {
            log.trace("✅ Found staff member: {}", result.getFullName());
          } else {
            log.debug("⚠️ No staff member found with ID: {}", id);
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error getting staff with ID:  {}", id, error));
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Uni<Set<String>> loadStaffIds(Mutiny.Session em, java.util.UUID farmId) {
    log.trace("📋 Loading staff IDs for farm: {} with session: {}", farmId, em.hashCode());

    // The identification description and the classification description are matched as exact
    // literals. Staff without a username identification, or linked to the farm under any other
    // classification, are not returned. DISTINCT is needed because the joins can yield several
    // rows per party.
    String sqlString = """
              select distinct ip.involvedpartyid
                          --, ipxipt.value,c.classificationdesc ,ipt.involvedpartyidentificationdesc
            from party.involvedparty ip
                     inner join party.involvedpartyxinvolvedpartyidentificationtype ipxipt
                                on ip.involvedpartyid = ipxipt.involvedpartyid
                     inner join party.involvedpartyidentificationtype ipt
                                on ipxipt.involvedpartyidentificationtypeid  = ipt.involvedpartyidentificationtypeid
                    inner join party.involvedpartyxinvolvedparty ipxip
                        on ip.involvedpartyid = ipxip.childinvolvedpartyid
                    inner join classification.classification c
                        on ipxip.classificationid = c.classificationid
            where ipt.involvedpartyidentificationdesc = 'An individuals username'
              and ipxip.parentinvolvedpartyid = :farmId
            and c.classificationdesc = 'StaffMemberClassifications'
  """;

    // The farm ID is bound as a string. The result is copied into a HashSet, so duplicate IDs
    // collapse.
    return em.createNativeQuery(sqlString, String.class)
        .setParameter("farmId", farmId.toString())
        .getResultList()
        .onItem().invoke(ids -> log.trace("✅ Found {} staff IDs for farm: {}", ids.size(), farmId))
        .onFailure().invoke(error -> log.error("❌ Error loading staff IDs for farm: {}", farmId, error))
        .map(HashSet::new);
  }

  /**
   * Gets all staff members for a farm.
   *
   * @param em           The entity manager
   * @param farm     The farm
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of all staff members
   */
  @Override
  public Uni<Set<PackingStaff>> getAllStaff(Mutiny.Session em, Farm<?> farm, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Getting all staff for farm: {} with session: {}", farm.getName(), em.hashCode());

    // Check if we already have staff in the map
    if (!staffMap.isEmpty()) {
      // Any non-empty cache short-circuits this method. The farm, system and token arguments are
      // then not consulted. The returned TreeSet orders members by PackingStaff's natural
      // ordering, and entries that compare equal collapse into one.
      return Uni.createFrom().item(new TreeSet<>(staffMap.values()));
    }

    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> farmService.getFarm(em, farm.getId(), system, identityToken)
            .chain(retrievedFarm -> {
              // Try to load from resource item if available
              if (farm.getStaffResourceItemId() != null) {
                log.debug("🔄 Loading staff from resource item for farm: {}", farm.getName());
                return resourceItemService.findByUUID(em, farm.getStaffResourceItemId())
                    .chain(ri -> ri.getData(em)
                        .chain(data -> {
                          try {
                            Set<PackingStaff> staffs = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                .readValue(data, new TypeReference<Set<PackingStaff>>() {
                                });

                            // Add to staff map
                            for (PackingStaff staff : staffs) {
                              // Only enabled members enter the cache. The returned set still holds
                              // every member decoded from the resource item, including disabled
                              // ones.
                              if (staff.getEnabled()) {
                                staffMap.put(staff.getId(), staff);
                              }
                            }

                            return Uni.createFrom().item(staffs);
                          } catch (IOException e) {
                            log.warn("⚠️ Error loading staff from resource item, falling back to database: {}", e.getMessage());
                            return loadStaffFromDatabase(em, farm, system, identityToken);
                          }
                        }))
                    .onFailure().recoverWithUni(error -> {
                      log.warn("⚠️ Failed to load staff from resource item, falling back to database: {}", error.getMessage());
                      return loadStaffFromDatabase(em, farm, system, identityToken);
                    });
              } else {
                // Load from database
                log.debug("🔄 No staff resource item found, loading from database for farm: {}", farm.getName());
                return loadStaffFromDatabase(em, farm, system, identityToken);
              }
            }))
        .onItem().invoke(result -> log.trace("✅ Retrieved {} staff members for farm: {}", result.size(), farm.getName()))
        .onFailure().invoke(error -> log.error("❌ Error getting all staff for farm: {}", farm.getName(), error));
  }

  /**
   * Helper method to load staff from database
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Uni<Set<PackingStaff>> loadStaffFromDatabase(Mutiny.Session em, Farm<?> farm, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Loading staff from database for farm: {} with session: {}", farm.getName(), em.hashCode());

    return loadStaffIds(em, farm.getId())
        .chain(staffIds -> {
          // Returning an empty set leaves the cache empty, so the next getAllStaff call queries
          // again instead of using the cache.
          if (staffIds.isEmpty()) {
            log.warn("⚠️ No staff IDs found for farm: {}", farm.getName());
            return Uni.createFrom().item(new HashSet<>());
          }

          return toStaff(em, farm, staffIds, system, identityToken)
              .map(staffList -> {
                // Convert List to Set
                Set<PackingStaff> staffSet = new HashSet<>(staffList);

                // Add to staff map
                for (PackingStaff packingStaff : staffList) {
                  if (packingStaff.getEnabled()) {
                    staffMap.put(packingStaff.getId(), packingStaff);
                  }
                }

                return staffSet;
              });
        });
  }

  /**
   * Converts staff IDs to PackingStaff objects.
   *
   * @param em The entity manager
   * @param ips    The set of staff IDs
   * @return A uniset of PackingStaff objects
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Uni<List<PackingStaff>> toStaff(Mutiny.Session em, Farm<?> farm, Set<String> ips, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Converting staff IDs to PackingStaff objects for farm: {} with session: {}", farm.getName(), em.hashCode());

    if (ips.isEmpty()) {
      log.debug("⚠️ No staff IDs to convert");
      return Uni.createFrom().item(new ArrayList<>());
    }

    // The pivot row puts the party ID at index 0 and Title at index 1, then these classifications
    // at indexes 2 to 12 in this exact order. RFID is 2, Gender 3, ContactNumber 4,
    // EmergencyContactNumber 5, StaffMemberEnabled 6, RFTagString 7, StaffID 8, the current,
    // starting and previous station numbers 9 to 11, and grader checksums 12. Inserting or
    // reordering an entry shifts every index that the row mapping below reads.
    String[] pivotClassifications = {
        StaffClassifications.RFID.toString(),
        StaffClassifications.Gender.toString(),
        StaffClassifications.ContactNumber.toString(),
        StaffClassifications.EmergencyContactNumber.toString(),
        StaffClassifications.StaffMemberEnabled.toString(),
        StaffClassifications.RFTagString.toString(),
        StaffClassifications.StaffID.toString(),
        StaffClassifications.StaffMemberCurrentStationNumber.toString(),
        StaffClassifications.StaffMemberStartingStationNumber.toString(),
        StaffClassifications.StaffMemberPreviousStationNumber.toString(),
        StaffClassifications.StaffMemberGraderChecksums.toString()
    };

    IInvolvedPartyService partyService = IGuiceContext.get(IInvolvedPartyService.class);
    IInvolvedParty involvedParty = partyService.get();

    // Use pivot query to get all staff data in one query
    return involvedParty.builder(em)
        .getClassificationsValuePivot(em, StaffClassifications.Title.toString(), ips,
            system,
            identityToken,
            pivotClassifications)
        .chain(values -> {
          // Convert the pivot results to PackingStaff objects
          List<PackingStaff> collected = new ArrayList<>();
          Uni<List<PackingStaff>> seq = Uni.createFrom().item(collected);
          // Each row is appended to one Uni chain, so each staff member's lookups start only after
          // the previous row finishes. A Hibernate Reactive session must not run operations
          // concurrently, and the output list keeps the pivot row order.
          for (Object[] row : values) {
            final Object[] rowFinal = row;
            seq = seq.chain(listSoFar -> {
              PackingStaff staff = new PackingStaff();

              // Map the pivot values to the staff object
              staff.setId(UUID.fromString(rowFinal[0].toString()));
              staff.setTitle(Objects.toString(rowFinal[1], null));

              // Handle RFID which might be numeric or "null"
              if (rowFinal[2] != null && !Strings.isNullOrEmpty(String.valueOf(rowFinal[2])) && !"null".equals(String.valueOf(rowFinal[2]))) {
                try {
                  staff.setRfid(Integer.valueOf(String.valueOf(rowFinal[2])));
                } catch (Exception e) {
                  // Ignore if not numeric
                }
              }

              staff.setGender(Objects.toString(rowFinal[3], null));
              staff.setContactNumber(Objects.toString(rowFinal[4], null));
              staff.setEmergencyContactNumber(Objects.toString(rowFinal[5], null));
              // String.valueOf(null) is "null", and parseBoolean returns true only for "true" in
              // any case. A missing or malformed enabled flag therefore reads as disabled, and the
              // row is dropped below.
              staff.setEnabled(Boolean.parseBoolean(String.valueOf(rowFinal[6])));
              staff.setRfTagString(Objects.toString(rowFinal[7], null));

              // Only set staffId if it's a valid numeric value
              boolean validStaffId = rowFinal[8] != null && !"null".equals(String.valueOf(rowFinal[8])) &&
                  !Strings.isNullOrEmpty(String.valueOf(rowFinal[8]));
              // The station numbers are parsed only inside this block. A row with no StaffID value
              // keeps all three stations null, even when they are stored. A non-numeric StaffID
              // still passes this check, so stations can be set while staffId stays null.
              if (validStaffId) {
                try {
                  staff.setStaffId(Integer.valueOf(String.valueOf(rowFinal[8])));
                } catch (Exception e) {
                  // Ignore conversion errors, leave staffId as null
                }

                // Set station numbers if they exist and are valid
                Object i = rowFinal[9];
                Object i2 = rowFinal[10];
                Object i3 = rowFinal[11];
                if (i != null && !"null".equalsIgnoreCase(String.valueOf(i)) &&
                    !String.valueOf(i).trim().isEmpty()) {
                  try {
                    staff.setCurrentStationNumber(Integer.valueOf(String.valueOf(rowFinal[9])));
                  } catch (Exception e) {
                    /* ignore */
                  }
                }

                if (i2 != null && !"null".equalsIgnoreCase(String.valueOf(i2)) &&
                    !String.valueOf(i2).trim().isEmpty()) {
                  try {
                    staff.setStartingStationNumber(Integer.valueOf(String.valueOf(rowFinal[10])));
                  } catch (Exception e) {
                    /* ignore */
                  }
                }
                if (i3 != null && !"null".equalsIgnoreCase(String.valueOf(i3)) &&
                    !String.valueOf(i3).trim().isEmpty()) {
                  try {
                    staff.setPreviousStationNumber(Integer.valueOf(String.valueOf(rowFinal[11])));
                  } catch (Exception e) {
                    /* ignore */
                  }
                }
              }
              //Skip if not enabled
              if (!staff.getEnabled()) {
                return Uni.createFrom().item(listSoFar);
              }
              // Any failure in these per-row lookups fails the whole chain, so one unreadable
              // staff member makes the entire list fail, not just that row.
              IInvolvedPartyService ipService = IGuiceContext.get(IInvolvedPartyService.class);
              // Get additional data that isn't included in the pivot
              return ipService.find(em, staff.getId())
                  .chain(ip ->
                      // Get name types
                      ip.findInvolvedPartyNameType(em, DefaultClassifications.NoClassification.name(),
                          NameTypes.FirstNameType.name(),
                          null, system, true, true, identityToken)
                          .map(firstName -> {
                            staff.setFirstName(firstName.getValue());
                            return ip;
                          }))
                  .chain(ip ->
                      ip.findInvolvedPartyNameType(em, DefaultClassifications.NoClassification.name(),
                              NameTypes.SurnameType.name(),
                              null, system, true, true, identityToken)
                          .invoke(lastName -> staff.setLastName(lastName.getValue()))
                          .replaceWith(ip))
                  .chain(ip ->
                      // Get username
                      ip.findInvolvedPartyIdentificationType(em, DefaultClassifications.NoClassification.name(),
                              IdentificationTypes.IdentificationTypeUserName.name(),
                              null, system, true, true, identityToken)
                          .invoke(username -> staff.setUserName(username.getValue()))
                          .replaceWith(ip))

                  .chain(ip ->
                      // Get grader checksums
                      ip.findResourceItem(em, StaffClassifications.StaffMemberGraderChecksums.toString(), null, system, true, true, identityToken)
                          .chain(rel -> {
                            // Without a linked checksum resource, the map keeps the PackingStaff
                            // default.
                            if (rel == null) {
                              return Uni.createFrom().voidItem();
                            }
                            IResourceItem resource = (IResourceItem) rel.getSecondary();
                            return resource.getData(em)
                                .invoke(bytes -> {
                                  try {
                                    String dataString = bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
                                    // A missing, empty or "null" payload is parsed as an empty
                                    // JSON object, so the member gets an empty map instead of a
                                    // parse failure.
                                    if (Strings.isNullOrEmpty(dataString) || "null".equalsIgnoreCase(dataString)) {
                                      dataString = "{}"; // Empty JSON object
                                    }
                                    // JSON object keys arrive as strings and are converted to
                                    // Integer. A non-numeric key or value throws and is caught
                                    // below, so the member keeps its existing map.
                                    Map<Integer, Integer> map = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                        .readerFor(new TypeReference<Map<Integer, Integer>>() {
                                        })
                                        .readValue(dataString);
                                    staff.setGraderChecksums(map);
                                  } catch (Exception e) {
                                    // If checksums cannot be parsed, keep the staff member's existing map
                                    log.warn("Failed to parse grader checksums for staff {}", staff.getId(), e);
                                  }
                                })
                                .replaceWithVoid();
                          })
                          .replaceWithVoid())

                  .map(ignored -> {
                    // listSoFar is the same list created before the loop, so every row adds to one
                    // shared result.
                    listSoFar.add(staff);
                    return listSoFar;
                  });
            });
          }
          return seq;
        });
  }

  /**
   * Converts a staff ID to a PackingStaff object.
   *
   * @param em The entity manager
   * @param ip     The staff ID
   * @return A uniset of the PackingStaff object
   */
  @SuppressWarnings("unchecked")
  public Uni<PackingStaff> toStaff(Mutiny.Session em, Farm<?> farm, UUID ip, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Converting staff ID: {} to PackingStaff for farm: {} with session: {}", ip, farm.getName(), em.hashCode());

    // The single ID goes through the batch conversion, and the result holds at most one member.
    // Null means the party was not found or is disabled.
    return toStaff(em, farm, Set.of(ip.toString()), system, identityToken)
        .map(staffList -> {
          if (staffList.isEmpty()) {
            log.warn("⚠️ No staff found for ID: {}", ip);
            return null;
          }
          PackingStaff staff = staffList.get(0);
          log.trace("✅ Successfully converted staff ID: {} to PackingStaff: {} {}",
              ip, staff.getFirstName(), staff.getLastName());
          return staff;
        })
        .onFailure().invoke(error -> log.error("❌ Error converting staff ID: {} to PackingStaff", ip, error));
  }

  /**
   * Converts a username to a PackingStaff object with ID.
   *
   * @param em           The entity manager
   * @param farmName     The farm name
   * @param farm         The farm
   * @param username     The username
   * @param staffWithIP  The PackingStaff object with ID
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of the PackingStaff object or null
   */
  @SuppressWarnings("unchecked")
  public Uni<PackingStaff> toStaff(Mutiny.Session em, String farmName, Farm<?> farm, String username, PackingStaff staffWithIP, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Converting staff with username: {} to PackingStaff for farm: {} with session: {}", username, farmName, em.hashCode());

    return toStaff(em, farm, staffWithIP.getId(), system, identityToken)
        .onItem().invoke(staff -> {
          if (staff != null) {
            // Update the username if provided
            if (username != null && !username.isEmpty()) {
              // A null or empty username keeps the username read from the party's identification.
              staff.setUserName(username);
            }
            log.trace("✅ Successfully converted staff with username: {} to PackingStaff: {} {}",
                username, staff.getFirstName(), staff.getLastName());
          } else {
            log.warn("⚠️ No staff found for username: {} and ID: {}", username, staffWithIP.getId());
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error converting staff with username: {} to PackingStaff", username, error));
  }

  /**
   * Gets the "no staff member" object.
   *
   * @param em The entity manager
   * @return A uniset of the "no staff member" object
   */
  @Override
  public Uni<PackingStaff> getNoStaffMember(Mutiny.Session em) {
    log.trace("📋 Getting no staff member with session: {}", em.hashCode());

    return Uni.createFrom().item(() -> {
          for (PackingStaff value : staffMap.values()) {
            // The placeholder member is the cached entry with staff ID -10111. Only enabled staff
            // are cached by the loaders, so it is found only when it is stored as enabled and has
            // been loaded.
            if (value.getStaffId() != null && value.getStaffId().equals(-10111)) {
              return value;
            }
          }
          return null;
        })
        .onItem().invoke(result -> {
          if (result != null) {
            log.trace("✅ Found no staff member: {}", result.getFullName());
          } else {
            log.error("⚠️ No staff member not found");
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error getting no staff member", error));
  }

  /**
   * Generates a username for a staff member.
   *
   * @param staff The PackingStaff object
   * @return The generated username
   */
  @Override
  public String generateUsername(PackingStaff staff) {
    log.trace("📋 Generating username for staff member: {}", staff.getFullName());

    String firstName = staff.getFirstName();
    String lastName = staff.getLastName();
    if (firstName != null && lastName != null) {
      // substring(0, 1) throws on an empty first name. Lowercasing happens before filtering, so
      // any character outside ASCII letters and digits is dropped. For example "J" and
      // "O'Neil-Smith" give "joneilsmith".
      String username = (firstName.substring(0, 1) + lastName).toLowerCase();
      username = username.replaceAll("[^a-zA-Z0-9]", "");
      log.trace("✅ Generated username: {}", username);
      return username;
    }

    log.warn("⚠️ Cannot generate username: first name or last name is null");
    // Null is returned when either name is null. An empty last name still produces a one-letter
    // username.
    return null;
  }

  /**
   * Creates a new staff member.
   *
   * @param em           The entity manager
   * @param farmName         The farm name
   * @param farm     The farm
   * @param username         The username
   * @param staff        The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of the created PackingStaff object
   */
  @Override
  public Uni<PackingStaff> createStaffMember(Mutiny.Session em, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Creating staff member: {} for farm: {} with session: {}", username, farmName, em.hashCode());

    // Set username and build the username identification type
    staff.setUserName(username);
    // The username is carried as an identification-type pair keyed by the username identification
    // type. The party is created with it.
    Pair<String, String> usernameType = new Pair<>();
    String userName = staff.getUserName();
    usernameType.setKey(IdentificationTypes.IdentificationTypeUserName.toString());
    usernameType.setValue(userName);

    // Generate ID if needed
    if (staff.getId() == null) {
      // The ID is fixed before the party is created, so the involved party, the cache key and the
      // persisted snapshot all share one UUID. A caller-supplied ID is kept.
      staff.setId(UUID.randomUUID());
    }

    // Generate UUID for checksums resource
    UUID staffChecksumsUUID = UUID.randomUUID();

    PackingStaff staffToCreate = staff;
    String finalUsername = username;
    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> {
          // Create involved party for the staff member
          log.trace("🔄 Creating involved party for staff member: {}", staffToCreate.getFullName());
          // The steps run strictly in sequence on one session: party, classifications, checksum
          // resource, name types, farm link, cache, then the staff resource item. A failure part
          // way through leaves the earlier steps written, and the cache is not touched.
          return involvedPartyService.create(em, system, staffToCreate.getId(), usernameType, true, identityToken)
              .chain(involvedParty -> {
                log.trace("✅ Created involved party for staff member: {}", staffToCreate.getFullName());

                // Add classifications to involved party
                return addStaffClassifications(em, involvedParty, staffToCreate, system, identityToken)
                    .chain(ignored -> {
                      log.trace("✅ Added classifications to involved party for staff member: {}", staffToCreate.getFullName());

                      // Create resource item for grader checksums
                      return addGraderChecksumsResource(em, involvedParty, staffToCreate,
                          staffChecksumsUUID, system, identityToken);
                    })
                    .chain(ignored -> {
                      log.trace("✅ Added grader checksums resource for staff member: {}", staffToCreate.getFullName());

                      // Add name types to involved party
                      return addStaffNameTypes(em, involvedParty, staffToCreate, system, identityToken);
                    })
                    .chain(ignored -> {
                      log.trace("✅ Added name types to involved party for staff member: {}", staffToCreate.getFullName());

                      // Add child involved party to farm
                      return addStaffToFarm(em, farm, involvedParty, system, identityToken);
                    })
                    .chain(ignored -> {
                      log.trace("✅ Added staff member to farm: {}", farmName);

                      // Add to keys cache
                      staffMap.put(staffToCreate.getId(), staffToCreate);
                      log.trace("✅ Created staff member: {} with ID: {}", staffToCreate.getFullName(), staffToCreate.getId());

                      // If farm staff resource item does not exist, create it, persist to farm, and then update cache. Otherwise for existing staff resource item, just update cache.
                      if (farm.getStaffResourceItemId() == null) {
                        UUID newStaffResourceItemId = UUID.randomUUID();
                        return resourceItemService.create(em,
                                StaffClassifications.FarmStaffResourceItem.toString(),
                                newStaffResourceItemId,
                                "SetOfStaff",
                                system,
                                identityToken)
                            .invoke(ri -> log.debug("✅ Created Staff Resource Item {} for farm {} during staff creation", newStaffResourceItemId, farmName))
                            .chain(ri -> {
                              // This mutates the farm object passed in by the caller, as well as
                              // the stored farm.
                              farm.setStaffResourceItemId(newStaffResourceItemId);
                              return farmService.updateFarm(em, farm.getId(), farm, system, identityToken)
                                  .invoke(f -> log.debug("✅ Persisted Staff Resource Item ID on farm {}", farmName))
                                  .replaceWith(staffToCreate);
                            })
                            .chain(x -> updateCache(em, farmName, farm, finalUsername, staffToCreate, system, identityToken));
                      } else {
                        return updateCache(em, farmName, farm, finalUsername, staffToCreate, system, identityToken);
                      }
                    });
              });
        })
        .onFailure().invoke(error -> log.error("❌ Error creating staff member: {} for farm: {}", finalUsername, farmName, error));
  }

  /**
   * Updates an existing staff member.
   *
   * @param em           The entity manager
   * @param farmName         The farm name
   * @param farm     The farm
   * @param username         The username
   * @param staff        The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of the updated PackingStaff object
   */
  @Override
  public Uni<PackingStaff> updateStaffMember(Mutiny.Session em, String farmName, Farm farm, String username, PackingStaff staff, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Updating staff member: {} for farm: {} with session: {}", username, farmName, em.hashCode());

    // Update the PackingStaff object in the keys cache
    staffMap.put(staff.getId(), staff);

    Pair<String, String> usernameType = new Pair<>();
    String userName = staff.getUserName();
    usernameType.setKey(IdentificationTypes.IdentificationTypeUserName.toString());
    usernameType.setValue(userName);

    PackingStaff staffToUpdate = staff;
    String finalUsername = username;
    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> {
          // Find the involved party
          log.trace("🔄 Finding involved party for staff member: {}", staffToUpdate.getFullName());
          return involvedPartyService.findByID(em, staffToUpdate.getId())
              .chain(involvedParty -> {
                log.trace("✅ Found involved party for staff member: {}", staffToUpdate.getFullName());

                // Classifications, name types and the farm link are left unchanged; only grader checksums are written
                return Uni.createFrom().voidItem()

                    .chain(ignored -> {
                      log.trace("✅ Updated classifications for staff member: {}", staffToUpdate.getFullName());
                      return Uni.createFrom().voidItem();
                    })
                    .chain(ignored -> {
                      log.trace("✅ Updated name types for staff member: {}", staffToUpdate.getFullName());

                      // Update grader checksums resource
                      return updateGraderChecksumsResource(em, involvedParty, staffToUpdate, system, identityToken);
                    })
                    .chain(ignored -> {
                      log.trace("✅ Updated grader checksums resource for staff member: {}", staffToUpdate.getFullName());
                      return Uni.createFrom().voidItem();
                    })
                    .chain(ignored -> {
                      log.trace("✅ Ensured staff member is added to farm: {}", farmName);

                      // Update in keys cache
                      staffMap.put(staffToUpdate.getId(), staffToUpdate);
                      log.trace("✅ Updated staff member: {} with ID: {}", staffToUpdate.getFullName(), staffToUpdate.getId());

                      // Update the cache
                      return updateCache(em, farmName, farm, finalUsername, staffToUpdate, system, identityToken);
                    });
              });
        })
        .onFailure().invoke(error -> log.error("❌ Error updating staff member: {} for farm: {}", finalUsername, farmName, error));
  }

  /**
   * Finds a staff member by username.
   *
   * @param em           The entity manager
   * @param farmName         The farm name
   * @param farm     The farm
   * @param username         The username
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of the found PackingStaff object
   */
  public Uni<PackingStaff> findStaffMember(Mutiny.Session em, String farmName, Farm farm, String username, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Finding staff member with username: {} for farm: {} with session: {}", username, farmName, em.hashCode());

    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> {
          // First try to find the staff member in the keys cache
          PackingStaff foundStaff = null;
          // The first cached member with an exactly equal username wins. Cache iteration order is
          // unspecified when usernames repeat.
          for (PackingStaff staff : staffMap.values()) {
            if (staff.getUserName() != null && staff.getUserName().equals(username)) {
              foundStaff = staff;
              break;
            }
          }

          // If found in cache, return it
          if (foundStaff != null) {
            log.info("✅ Found staff member in cache: {} with ID: {}", foundStaff.getFullName(), foundStaff.getId());
            return Uni.createFrom().item(foundStaff);
          }

          // If not found in cache, try to find it in the database
          log.info("⚠️ Staff member not found in cache with username: {}, checking database", username);

          // Try to load the staff member from the database
          PackingStaff staff = new PackingStaff();
          // The lookup matches any identification value equal to the username for a child of this
          // farm, whatever the identification type or link classification. When several parties
          // match, only the first returned ID is used.
          return em.createNativeQuery("select ipxipt.involvedpartyid from party.involvedpartyxinvolvedpartyidentificationtype ipxipt"
                  + " inner join party.involvedpartyxinvolvedparty ipxip on ipxipt.involvedpartyid = ipxip.childinvolvedpartyid"
                  + " where ipxipt.value = :username and ipxip.parentinvolvedpartyid = :farmId", String.class)
              .setParameter("username", username).setParameter("farmId", farm.getId().toString()).getResultList()
              .chain(ids -> ids.isEmpty() ? Uni.createFrom().<PackingStaff>nullItem()
                  : toStaff(em, farmName, farm, username, staff.setId(UUID.fromString(ids.get(0))), system, identityToken))
              .onItem().call(loadedStaff -> {
                if (loadedStaff != null) {
                  log.info("✅ Successfully loaded staff member from database: {} with ID: {}",
                      loadedStaff.getFullName(), loadedStaff.getId());

                  // Update the cache with the loaded staff member
                  return updateCache(em, loadedStaff);
                } else {
                  log.info("⚠️ No staff member found in database with username: {}", username);
                  return Uni.createFrom().voidItem();
                }
              });
        })
        .onFailure().invoke(error -> log.error("❌ Error finding staff member with username: {} for farm: {}", username, farmName, error));
  }

  /**
   * Removes a staff member from the cache.
   *
   * @param em              The entity manager
   * @param farm        The farm
   * @param packingStaff The PackingStaff object to remove
   * @param system          The system
   * @param identityToken    The identity token
   * @return A uniset of void
   */
  public Uni<Void> removeCache(Mutiny.Session em, Farm farm, PackingStaff packingStaff, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Removing staff member: {} from cache for farm: {} with session: {}",
        packingStaff.getFullName(), farm.getName(), em.hashCode());

    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> {
          // Remove the staff member from the keys cache
          if (packingStaff.getId() != null) {
            staffMap.remove(packingStaff.getId());
            log.info("✅ Removed staff member: {} with ID: {} from cache",
                packingStaff.getFullName(), packingStaff.getId());

            log.debug("🔄 Persisting updated staff data to resource item for farm: {}", farm.getName());
            // Convert the keys to a TreeSet for consistent ordering
            Set<PackingStaff> allStaff = new TreeSet<>(staffMap.values());
            byte[] json = writeValueAsBytes(allStaff);

            // Update the resource item data
            return resourceItemService.updateResourceData(em, json, farm.getStaffResourceItemId());
          } else {
            log.warn("⚠️ Cannot remove staff member from cache: ID is null");
            return Uni.createFrom().voidItem();
          }
        });
  }

  /**
   * Updates the cache with a staff member.
   *
   * @param em           The entity manager
   * @param farmName         The farm name
   * @param farm     The farm
   * @param username         The username
   * @param packingStaff The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of the updated PackingStaff object
   */
  @Override
  public Uni<PackingStaff> updateCache(Mutiny.Session em, String farmName, Farm farm, String username, PackingStaff packingStaff, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Updating cache with staff member: {} for farm: {} with session: {}",
        packingStaff.getFullName(), farmName, em.hashCode());

    // Ensure the PackingStaff object has an ID
    if (packingStaff.getId() == null) {
      log.error("❌ Cannot update staff member in cache without an ID");
      return Uni.createFrom().failure(new IllegalArgumentException("Staff ID cannot be null"));
    }

    // Update the PackingStaff object in the keys cache
    staffMap.put(packingStaff.getId(), packingStaff);
    PackingStaff staffToUpdate = packingStaff;

    // Get the enterprise
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> {
          // Update in keys cache
          staffMap.put(staffToUpdate.getId(), staffToUpdate);

          // Persist to resource item
          log.trace("🔄 Persisting staff data to resource item for farm: {}", farmName);

          // Convert the keys to a TreeSet for consistent ordering
          Set<PackingStaff> allStaff = new TreeSet<>(staffMap.values());
          // The whole cache is serialised, not only this farm's members. The snapshot therefore
          // holds every cached staff member.
          byte[] json = writeValueAsBytes(allStaff);

          // Update the resource item data
          return resourceItemService.updateResourceData(em, json, farm.getStaffResourceItemId())
          .invoke(v -> publishLoadStaffToWeb())
          .replaceWith(packingStaff);
        });
  }


  /**
   * Updates the cache with a staff member.
   *
   * @param em           The entity manager
   * @param packingStaff The PackingStaff object
   * @return A uniset of the updated PackingStaff object
   */
  public Uni<PackingStaff> updateCache(Mutiny.Session em, PackingStaff packingStaff) {
    log.debug("📋 Updating cache with staff member: {} with session: {}",
        packingStaff.getFullName(), em.hashCode());

    // Ensure the PackingStaff object has an ID
    if (packingStaff.getId() == null) {
      log.error("❌ Cannot update staff member in cache without an ID");
      return Uni.createFrom().failure(new IllegalArgumentException("Staff ID cannot be null"));
    }

    // Update the PackingStaff object in the keys cache
    PackingStaff staffToUpdate = packingStaff;
    staffMap.put(staffToUpdate.getId(), staffToUpdate);

    // Get the farm and resource item services
    IFarmService<?> farmService = IGuiceContext.get(IFarmService.class);
    IResourceItemService<?> resourceItemService = IGuiceContext.get(IResourceItemService.class);

    // Resolve the farm from the application system farm ID
    return enterpriseService.getEnterprise(em, BootConfigServer.applicationName)
        .chain(enterprise -> IActivityMasterService.getISystem(em, "GraderSystem", enterprise)
            .chain(system -> IActivityMasterService.getISystemToken(em, "GraderSystem", enterprise)
                .chain(identityToken -> farmService.getFarm(em, getSystemFarmId(), system, identityToken)
                    .chain(farm -> {
                      log.trace("🔄 Persisting staff data to resource item for farm: {}", farm.getName());

                      // Convert the keys to a TreeSet for consistent ordering
                      Set<PackingStaff> allStaff = new TreeSet<>(staffMap.values());

                      // Without a staff resource item the change stays only in the cache. The
                      // member is still returned and the web is still notified.
                      if (farm.getStaffResourceItemId() == null) {
                        log.warn("⚠️ Staff resource item ID is missing for farm: {}. Skipping persistence during cache update.", farm.getName());
                        return Uni.createFrom().item(staffToUpdate);
                      }

                      return resourceItemService.updateResourceData(em, writeValueAsBytes(allStaff), farm.getStaffResourceItemId())
                          .replaceWith(staffToUpdate);
                    }))))
        .onItem().invoke(result -> {
          log.info("✅ Updated cache and persisted staff member: {} with ID: {}",
              staffToUpdate.getFullName(), staffToUpdate.getId());
          // This runs on every successful item, including the branch where persistence was
          // skipped.
          publishLoadStaffToWeb();
        })
        .onFailure().invoke(error -> log.error("❌ Error updating cache with staff member: {}", packingStaff.getFullName(), error));
  }

  /**
   * Adds or updates staff classifications.
   * Classifications: Title, StaffID, RFID, RFTagString, ContactNumber, EmergencyContactNumber, enabled and station numbers
   *
   * @param em           The entity manager
   * @param involvedParty The involved party
   * @param staff        The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of void
   */
  private Uni<Void> addStaffClassifications(Mutiny.Session em, IInvolvedParty<?,?> involvedParty, PackingStaff staff, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Adding classifications to involved party for staff member: {} with session: {}",
        staff.getFullName(), em.hashCode());

    // Null fields are written as "" + value, which stores the text "null". The pivot mapping in
    // toStaff therefore treats the string "null" the same as a missing value. The current station
    // is seeded from the starting station number, and the previous station starts as an empty
    // string.
    return involvedParty.addOrUpdateClassification(em, StaffClassifications.Title.toString(), staff.getTitle(), system, identityToken)

        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.StaffID.toString(), "" + staff.getStaffId(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.RFID.toString(), "" + staff.getRfid(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.RFTagString.toString(), staff.getRfTagString(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.ContactNumber.toString(), staff.getContactNumber(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.EmergencyContactNumber.toString(), staff.getEmergencyContactNumber(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.StaffMemberEnabled.toString(), "" + staff.getEnabled(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.StaffMemberCurrentStationNumber.toString(), "" + staff.getStartingStationNumber(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.StaffMemberStartingStationNumber.toString(), "" + staff.getStartingStationNumber(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateClassification(em, StaffClassifications.StaffMemberPreviousStationNumber.toString(), "", system, identityToken))
        .onItem().invoke(ignored -> log.debug("✅ Added all classifications to involved party for staff member: {}",
            staff.getFullName()))
        .onFailure().invoke(error -> log.error("❌ Error adding classifications to involved party for staff member: {}",
            staff.getFullName(), error))
        .replaceWithVoid();
  }

  /**
   * Adds grader checksums resource to involved party.
   *
   * @param em           The entity manager
   * @param involvedParty The involved party
   * @param staff        The PackingStaff object
   * @param checksumUUID  The UUID for the checksums resource
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of void
   */
  private Uni<Void> addGraderChecksumsResource(Mutiny.Session em, IInvolvedParty<?,?> involvedParty, PackingStaff staff,
                                               UUID checksumUUID, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Adding grader checksums resource for staff member: {} with session: {}",
        staff.getFullName(), em.hashCode());

    byte[] checksumData;
    try {
      checksumData = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(staff.getGraderChecksums());
    } catch (JsonProcessingException e) {
      log.error("❌ Error serializing grader checksums", e);
      return Uni.createFrom().failure(e);
    }

    // A non-null staff ID is required. getStaffId().toString() throws here, and that fails the
    // member creation after the party and classifications were already written.
    return resourceItemService.<IResourceItem>create(em, StaffClassifications.StaffMemberGraderChecksums.toString(), checksumUUID, staff.getStaffId().toString(), checksumData, system, identityToken)
        .chain(newResourceItem -> involvedParty.addOrUpdateResourceItem(em, StaffClassifications.StaffMemberGraderChecksums.toString(), newResourceItem, "" + staff.getStaffId(), staff.getStaffId().toString(), system, identityToken))
        .onItem().invoke(ignored -> log.debug("✅ Added grader checksums resource for staff member: {}",
            staff.getFullName()))
        .onFailure().invoke(error -> log.error("❌ Error adding grader checksums resource for staff member: {}",
            staff.getFullName(), error))
        .replaceWithVoid();
  }

  /**
   * Updates grader checksums resource for involved party.
   * Assumes a single related IResourceItem exists for StaffMemberGraderChecksums; creates a new one if the lookup fails.
   *
   * @param em           The entity manager
   * @param involvedParty The involved party
   * @param staff        The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of void
   */
  private Uni<Void> updateGraderChecksumsResource(Mutiny.Session em, IInvolvedParty<?,?> involvedParty, PackingStaff staff, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Updating grader checksums resource for staff member: {} with session: {}", staff.getFullName(), em.hashCode());
    byte[] checksumData;
    try {
      checksumData = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).writeValueAsBytes(staff.getGraderChecksums());
    } catch (JsonProcessingException e) {
      log.error("❌ Error serializing grader checksums", e);
      return Uni.createFrom().failure(e);
    }
    // A lookup failure is treated as "no checksum resource yet": a new resource is created and
    // linked. Both paths must yield a relationship whose secondary side is the resource item.
    return involvedParty.findResourceItem(em,
            StaffClassifications.StaffMemberGraderChecksums.toString(),
             null, system, true, true, identityToken)
        .onFailure().recoverWithUni(e -> {
          return resourceItemService.<IResourceItem>create(em,StaffClassifications.StaffMemberGraderChecksums.toString(),
                  UUID.randomUUID(), staff.getStaffId().toString(), checksumData, system, identityToken)
              .chain(newResourceItem -> involvedParty.addOrUpdateResourceItem(em,
                  StaffClassifications.StaffMemberGraderChecksums.toString(),
                  newResourceItem,
                  "" + staff.getStaffId(),
                  staff.getStaffId().toString(),
                  system, identityToken));

        })
        .chain(newResourceItem -> {
          IRelationshipValue relationship = (IRelationshipValue) newResourceItem;
          // fetch loads the related resource item so its ID can be read before the data is
          // overwritten.
          return em.fetch((IResourceItem) relationship.getSecondary())

              .chain(resourceItem -> resourceItemService.updateResourceData(em, checksumData, resourceItem.getId()));
        })
        .replaceWithVoid();
  }

  /**
   * Adds name types to involved party.
   * NameTypes: First Name, Common Name, Full Name, Preferred Name, Surname
   *
   * @param em           The entity manager
   * @param involvedParty The involved party
   * @param staff        The PackingStaff object
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of void
   */
  private Uni<Void> addStaffNameTypes(Mutiny.Session em, IInvolvedParty<?,?> involvedParty, PackingStaff staff, ISystems<?,?> system, UUID... identityToken) {
    log.trace("📋 Adding name types to involved party for staff member: {} with session: {}",
        staff.getFullName(), em.hashCode());

    // The common, full and preferred names all take getFullName(). Only the first name and surname
    // store the separate parts.
    return involvedParty.addOrUpdateInvolvedPartyNameType(em, DefaultClassifications.NoClassification.toString(),
            NameTypes.FirstNameType.toString(), null, staff.getFirstName(), system, identityToken)
        .chain(ignored -> involvedParty.addOrUpdateInvolvedPartyNameType(em, DefaultClassifications.NoClassification.toString(),
            NameTypes.CommonNameType.toString(), null, staff.getFullName(), system,
            identityToken))
        .chain(ignored -> involvedParty.addOrUpdateInvolvedPartyNameType(em, DefaultClassifications.NoClassification.toString(),
            NameTypes.FullNameType.toString(), null, staff.getFullName(), system, identityToken))
        .chain(ignored -> involvedParty.addOrUpdateInvolvedPartyNameType(em, DefaultClassifications.NoClassification.toString(),
            NameTypes.PreferredNameType.toString(), null, staff.getFullName(), system,
            identityToken))
        .chain(ignored -> involvedParty.addOrUpdateInvolvedPartyNameType(em, DefaultClassifications.NoClassification.toString(),
            NameTypes.SurnameType.toString(), null, staff.getLastName(), system, identityToken))
        .onItem().invoke(ignored -> log.trace("✅ Added all name types to involved party for staff member: {}",
            staff.getFullName()))
        .onFailure().invoke(error -> log.error("❌ Error adding name types to involved party for staff member: {}",
            staff.getFullName(), error))
        .replaceWithVoid();
  }

  /**
   * Adds a staff member to a farm.
   *
   * @param em           The entity manager
   * @param farm     The farm
   * @param staffInvolvedParty The staff involved party
   * @param system       The system
   * @param identityToken The identity token
   * @return A uniset of void
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Uni<Void> addStaffToFarm(Mutiny.Session em, Farm<?> farm, IInvolvedParty<?,?> staffInvolvedParty, ISystems<?,?> system, UUID... identityToken) {
    log.debug("📋 Adding staff member to farm: {} with session: {}", farm.getName(), em.hashCode());

    return farm.getInvolvedParty(em)
        .chain(farmInvolvedParty -> {
          log.debug("✅ Retrieved farm involved party for farm: {}", farm.getName());
          // loadStaffIds finds staff by this parent link together with the classification
          // description 'StaffMemberClassifications'. This link is what lets a database reload see
          // the new member.
          return farmInvolvedParty.addChild(em, (IWarehouseTable) staffInvolvedParty,
              StaffClassifications.StaffMemberClassifications.toString(), "StaffMember", system, identityToken);
        })
        .onFailure().invoke(error -> log.error("❌ Error adding staff member to farm: {}", farm.getName(), error))
        .onItem().invoke(ignored -> log.debug("✅ Added staff member to farm: {}", farm.getName()))
        .replaceWithVoid();
  }

  /**
   * Exports staff data to Excel.
   *
   * @param em The entity manager
   * @return An array of bytes containing the Excel data
   */
  @Override
  public Uni<byte[]> exportStaff(Mutiny.Session em) {
    log.debug("📋 Exporting staff data with session: {}", em.hashCode());

    // Only enabled members present in the cache are exported. Nothing is read from the database
    // here.
    return getStaffEnabled(em)
        .chain(enabledStaff -> {
          log.debug("✅ Retrieved {} enabled staff members for export", enabledStaff.size());

          try {
            // Create a new workbook and sheet
            XSSFWorkbook workbook = new XSSFWorkbook();
            XSSFSheet sheet = workbook.createSheet("Sheet1");

            // Prepare data for the spreadsheet
            Map<String, Object[]> data = new TreeMap<>();

            // Add header row
            data.put("-1", new Object[]{
                "staffId", "lastName", "firstName", "rfid", "startingStationNumber",
                "contactNumber", "emergencyContactNumber", "title", "gender", "username", "enabled"});

            // Convert staff list to a list and sort by staff ID
            List<PackingStaff> staffList = new ArrayList<>(enabledStaff);
            // Comparator.comparing throws NullPointerException on a null staff ID. That fails the
            // export for any enabled cached member without one.
            staffList.sort(Comparator.comparing(PackingStaff::getStaffId));

            // Add staff data rows
            for (PackingStaff packingStaff : staffList) {
              data.put("" + packingStaff.getStaffId(), new Object[]{
                  packingStaff.getStaffId(),
                  packingStaff.getLastName(),
                  packingStaff.getFirstName(),
                  packingStaff.getRfid(),
                  packingStaff.getStartingStationNumber(),
                  packingStaff.getContactNumber(),
                  packingStaff.getEmergencyContactNumber(),
                  packingStaff.getTitle(),
                  packingStaff.getGender(),
                  packingStaff.getUserName(),
                  packingStaff.getEnabled()
              });
            }

            // Write data to the sheet
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
              Set<String> keyset = data.keySet();
              int rownum = 0;

              for (String key : keyset) {
                XSSFRow row = sheet.createRow(rownum++);
                Object[] objArr = data.get(key);
                int cellnum = 0;

                for (Object obj : objArr) {
                  Cell cell = row.createCell(cellnum++);
                  // Only String, Integer and Boolean values are written. Nulls and other types
                  // leave the created cell blank, so columns stay aligned.
                  if (obj instanceof String) {
                    cell.setCellValue((String) obj);
                  } else if (obj instanceof Integer) {
                    cell.setCellValue(((Integer) obj).intValue());
                  } else if (obj instanceof Boolean) {
                    cell.setCellValue(((Boolean) obj).booleanValue());
                  }
                }
              }

              workbook.write(bos);

              byte[] output = bos.toByteArray();
              log.info("✅ Exported staff data to Excel, size: {} bytes", output.length);

              return Uni.createFrom().item(output);
            }
          } catch (IOException e) {
            log.error("❌ Error generating Excel data", e);
            return Uni.createFrom().failure(new RuntimeException(e));
          }
        })
        .onFailure().invoke(error -> log.error("❌ Error exporting staff data", error));
  }

  /**
   * Every Throwable is caught, so a publish failure is logged and never fails the cache update
   * that triggered it.
   */
  private void publishLoadStaffToWeb() {
    try {
      UWEServerMessage message = new UWEServerMessage();
      message.setFarmId(getSystemFarmId());
      loadStaffToWebPublisher.publish(message);
      log.debug("📤 Published LoadStaffToWeb after staff cache update");
    } catch (Throwable t) {
      log.error("❌ Failed to publish LoadStaffToWeb after staff cache update", t);
    }
  }
}
