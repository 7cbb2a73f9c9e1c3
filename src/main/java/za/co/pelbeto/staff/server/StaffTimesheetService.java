/*
 * Keeps each packing session's staff timesheets, which record staff number, station number, start
 * and end times. They are stored as a JSON array in a resource item linked from the session and
 * mirrored in an in-memory map keyed by session id. getSessionTimeSheetsMap reloads that array
 * under a PostgreSQL transaction-scoped advisory lock, creates the resource when it is missing,
 * and refreshes the map; updateCache replaces the map entry and can write the list back. Create,
 * update and remove read through the lock, change a copy and persist it, while the lookup
 * overloads filter the cached list by staff, station and time. toTimesheets rebuilds a list from
 * stored JSON or from timesheet arrangements.
 */
package za.co.pelbeto.staff.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.IArrangementsService;
import com.guicedee.activitymaster.fsdm.client.services.IEnterpriseService;
import com.guicedee.activitymaster.fsdm.client.services.IResourceItemService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangement;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.arrangements.IArrangementQueryBuilder;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.party.IInvolvedParty;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.interfaces.ObjectBinderKeys;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import jakarta.persistence.NoResultException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.session.totals.BarcodeTotalsType;
import za.co.pelbeto.client.session.totals.ScaleTotalsType;
import za.co.pelbeto.client.session.totals.WasteTotalsType;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.client.staff.SessionPackingStaffTimesheets;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.server.dbfields.StaffClassifications;
import za.co.pelbeto.server.services.IPackingSessionService;
import za.co.pelbeto.server.services.IStaffTimesheetService;

/**
 * A single instance in the injector, so the map in sessionTimeSheets is shared by every caller of
 * this service, and concurrent requests for the same packing session read and replace the same
 * entry.
 */
@Singleton
public class StaffTimesheetService implements IStaffTimesheetService<StaffTimesheetService>, IUWESystem {

    private static final Logger log = LogManager.getLogger(StaffTimesheetService.class);


    /**
     * Loads packing sessions by id. Each read and write path calls getSession to learn the
     * session's timesheet resource id, farm, packshed and stations before touching the list.
     */
    @Inject
    private IPackingSessionService<?> packingSessionService;

    /**
     * Creates and finds the arrangement records that sit behind each timesheet; createTimesheet,
     * updateTimesheet and removeTimesheet all go through it before they change the JSON list.
     */
    @Inject
    private IArrangementsService<?> arrangementsService;

    /**
     * Reads and overwrites the resource item holding the session's timesheet JSON array. A
     * NoResultException from findByUUID is the one failure that getSessionTimeSheetsMap answers by
     * creating the item again.
     */
    @Inject
    private IResourceItemService<?> resourceItemService;

    /**
     * Maps a packing session id to the last list loaded or written for it. Entries are replaced
     * whole and never edited in place here: writers copy the list, change the copy and hand it to
     * updateCache. getSessionTimeSheetsForSession returns the stored list object itself, so a
     * caller that changes the returned list changes the cache too. An entry holding an empty list
     * counts as a miss for readers and causes a reload.
     */
    private Map<UUID, SessionPackingStaffTimesheets> sessionTimeSheets;

    @Inject
    void setup() {
        sessionTimeSheets = new ConcurrentHashMap<>();
        log.trace("Created the staff timesheets shared lookup instance");
    }

    /**
     * Read path used by every lookup overload. A non-empty cached list is returned at once, with
     * no database work and no lock. A missing entry, a null list or an empty list falls through to
     * getSessionTimeSheetsMap. Failures on that path are logged and turned into an empty list, so
     * callers cannot tell "no timesheets" from "could not load". Because an empty list never
     * counts as a hit, a session that has no timesheets is reloaded on every call.
     */
    public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsForSession(Mutiny.Session session, UUID packingSessionId) {
        log.trace("\ud83d\udd0d Getting session timesheets for session: {} with session: {}", packingSessionId, session.hashCode());

        // Check if we have cached timesheets
        SessionPackingStaffTimesheets cached = sessionTimeSheets.get(packingSessionId);
        if (cached != null && cached.getTimesheetList() != null && !cached.getTimesheetList().isEmpty()) {
            List<PackingStaffTimesheet> list = cached.getTimesheetList();
            log.trace("\ud83e\udde0 Returning {} cached timesheets for session: {} (no DB)", list.size(), packingSessionId);
            // The cached list goes out without a copy. The lookup methods only stream over it and
            // collect new lists, which leaves the cached one unchanged.
            return Uni.createFrom().item(list);
        }

        // Cache miss - load from resource
        log.trace("\ud83e\uddea No cached timesheets for session: {}, fetching from resource/DB", packingSessionId);
        // The reload takes the session's advisory lock even though this is only a read, so a
        // lookup on a cold cache waits for any write already in progress on the same session.
        return getSessionTimeSheetsMap(session, packingSessionId)
                .onFailure()
                .recoverWithItem(err -> {
                    // recoverWithItem only reacts to failures; an empty list from the load passes
                    // through untouched. The error is logged here and also by the invoke at the
                    // end of getSessionTimeSheetsMap.
                    log.error("\u274c Failed to fetch timesheets on cache miss for session: {}", packingSessionId, err);
                    return new ArrayList<>();
                });
    }

    /**
     * Always goes to the database, even with a cached entry, because it is the read step of every
     * read-change-write. Create, update and both remove methods call it, change a copy and pass
     * the copy to updateCache. Every successful branch stores its result in sessionTimeSheets
     * before returning it, so a call here also refreshes the cache that the lookup methods serve
     * from.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getSessionTimeSheetsMap(Mutiny.Session session, UUID packingSessionId) {
        // pg_advisory_xact_lock returns void, so the query casts its result to text to fit the
        // String result type. hashtext turns the id's text into an integer lock key, so two
        // session ids whose hashes happen to match also wait on each other.
        log.trace("\ud83d\udd0d Getting session timesheets map for session: {} with session: {}", packingSessionId, session.hashCode());

        // Check if we have cached timesheets
        SessionPackingStaffTimesheets cached = sessionTimeSheets.get(packingSessionId);
        // The cached entry is only reported in the log; it never becomes the result.
        if (cached != null && cached.getTimesheetList() != null) {
            log.trace("\u23f3 Ignoring cached timesheets ({} items) to ensure fresh data at call time for session: {}", cached.getTimesheetList().size(), packingSessionId);
        }

        // A lock held until the transaction ends: each read-change-write of the session's timesheets waits for the one before
        return session.createNativeQuery("select cast(pg_advisory_xact_lock(hashtext(:id)) as text)", String.class)
                .setParameter("id", String.valueOf(packingSessionId))
                .getSingleResult()
                .chain(() -> packingSessionService.getSession(session, packingSessionId))
                .chain(packingSession -> {
                    // A session that already names a timesheet resource reads it, and recreates it
                    // only if the lookup fails with NoResultException. A session with no resource
                    // id creates one first. Both branches parse the bytes the same way but differ
                    // on a parse error: this branch fails the Uni, while the other returns an
                    // empty list.
                    if (packingSession.getTimeSheetsResourceId() != null) {
                        log.trace("\ud83d\udccb Loading Time Sheets from resource for session: {}", packingSessionId);
                        // Try to get the resource item
                        return resourceItemService.findByUUID(session, packingSession.getTimeSheetsResourceId())
                                .onFailure(NoResultException.class)
                                .recoverWithUni(error -> {
                                    // Recovery fetches the enterprise, the token from
                                    // getISystemToken and the system, and asks
                                    // packingSessionService to create the timesheet resource. It
                                    // then looks the item up again, reading the id from the same
                                    // packingSession object, so the retry can only find the new
                                    // item if the create call stored its id there. If creation
                                    // fails, the error is logged and the failure carries on down
                                    // the chain.
                                    log.warn("\u26a0\ufe0f Resource item not found for timesheet resource ID: {}", packingSession.getTimeSheetsResourceId());
                                    // Create a new timesheet resource if not found
                                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                                    // The token is fetched before the system and then passed as a
                                    // one-element UUID array, the form in which
                                    // createNewSessionAssignedTimesheets takes it.
                                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                            .chain(enterprise -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                    .chain(identityToken -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                            .chain(system -> packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, new UUID[]{identityToken})
                                                                    .onFailure().invoke(err -> log.error("\u274c Failed to create missing timesheet resource item for session: {}", packingSessionId, err))
                                                                    .chain(() -> resourceItemService.findByUUID(session, packingSession.getTimeSheetsResourceId())))));
                                })
                                .chain(resourceItem -> resourceItem.getData(session)
                                        .chain(data -> {
                                            try {
                                                // If no data exists, initialize with empty list
                                                if (data == null || data.length == 0) {
                                                    // Null or zero-length data is treated as an empty
                                                    // JSON array, so a freshly created resource yields
                                                    // an empty list instead of a Jackson error on empty
                                                    // input.
                                                    data = "[]".getBytes(StandardCharsets.UTF_8);
                                                }

                                                // The shared default object mapper reads the bytes.
                                                // The diamond TypeReference infers its element type
                                                // from the assignment target,
                                                // List<PackingStaffTimesheet>.
                                                List<PackingStaffTimesheet> timesheets = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                        .readValue(data, new TypeReference<>() {
                                                        });

                                                // Cache the loaded timesheets
                                                sessionTimeSheets.put(packingSessionId,
                                                        new SessionPackingStaffTimesheets()
                                                                .setSessionId(packingSessionId)
                                                                .setTimesheetList(timesheets)
                                                );

                                                log.debug("\u2705 Loaded {} Timesheet entries for session: {}", timesheets.size(), packingSessionId);
                                                return Uni.createFrom().item(timesheets);
                                            } catch (Exception e) {
                                                log.warn("\u26a0\ufe0f Error parsing timesheet data for session: {}", packingSessionId, e);
                                                // On a parse error the session is cached with an
                                                // empty list before the call fails. The next
                                                // getSessionTimeSheetsForSession treats that empty
                                                // entry as a miss and reloads, so the bad bytes are
                                                // read again rather than served from memory.
                                                List<PackingStaffTimesheet> emptyList = new ArrayList<>();

                                                sessionTimeSheets.put(packingSessionId,
                                                        new SessionPackingStaffTimesheets()
                                                                .setSessionId(packingSessionId)
                                                                .setTimesheetList(emptyList)
                                                );

                                                UWEServerMessage serverMessage = new UWEServerMessage();
                                                serverMessage.setFarmId(packingSession.getFarmId());
                                                serverMessage.setPackshedId(packingSession.getPackshedId());
                                                serverMessage.setPackingSessionId(packingSessionId);
                                                // The parse exception itself becomes the failure.
                                                // Direct callers of getSessionTimeSheetsMap see it,
                                                // while getSessionTimeSheetsForSession turns it into
                                                // an empty list.
                                                return Uni.createFrom().failure(e);
                                            }
                                        }));
                    } else {
                        // No timesheet resource ID - create a new one automatically
                        log.info("\ud83d\udccb No timesheet resource ID found, creating new timesheet resource for session: {}", packingSessionId);

                        // With no resource id, the same enterprise, token and system lookup runs
                        // before creation. Nothing recovers from a failure here: it is logged and
                        // fails the whole load.
                        IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                        .chain(identityToken -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                .chain(system -> packingSessionService.createNewSessionAssignedTimesheets(session, packingSession, system, new UUID[]{identityToken})
                                                        .onFailure().invoke(err -> log.error("\u274c Failed to create timesheet resource item for session: {}", packingSessionId, err))
                                                        .chain(() -> {
                                                            // After creating, reload the timesheets
                                                            if (packingSession.getTimeSheetsResourceId() != null) {
                                                                // Taken when creation stored a resource id on the
                                                                // packingSession object. The new item is read and
                                                                // parsed the same way as in the branch above.
                                                                return resourceItemService.findByUUID(session, packingSession.getTimeSheetsResourceId())
                                                                        .chain(resourceItem -> resourceItem.getData(session)
                                                                                .chain(data -> {
                                                                                    try {
                                                                                        // If no data exists, initialize with empty list
                                                                                        if (data == null || data.length == 0) {
                                                                                            data = "[]".getBytes(StandardCharsets.UTF_8);
                                                                                        }

                                                                                        List<PackingStaffTimesheet> timesheets = IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper)
                                                                                                .readValue(data, new TypeReference<>() {
                                                                                                });

                                                                                        // Cache the loaded timesheets
                                                                                        sessionTimeSheets.put(packingSessionId,
                                                                                                new SessionPackingStaffTimesheets()
                                                                                                        .setSessionId(packingSessionId)
                                                                                                        .setTimesheetList(timesheets)
                                                                                        );

                                                                                        log.info("\u2705 Loaded {} Timesheet entries for newly created resource on session: {}", timesheets.size(), packingSessionId);
                                                                                        return Uni.createFrom().item(timesheets);
                                                                                    } catch (Exception e) {
                                                                                        log.warn("\u26a0\ufe0f Error parsing newly created timesheet resource data for session: {}", packingSessionId, e);
                                                                                        // A parse error after creation caches and returns an
                                                                                        // empty list instead of failing, so the caller gets
                                                                                        // a successful empty result.
                                                                                        List<PackingStaffTimesheet> emptyList = new ArrayList<>();

                                                                                        sessionTimeSheets.put(packingSessionId,
                                                                                                new SessionPackingStaffTimesheets()
                                                                                                        .setSessionId(packingSessionId)
                                                                                                        .setTimesheetList(emptyList)
                                                                                        );

                                                                                        return Uni.createFrom().item(emptyList);
                                                                                    }
                                                                                }));
                                                            } else {
                                                                // If the id is still missing after creation, an
                                                                // empty list is cached and returned. Later writes
                                                                // through updateCache stay in memory for as long as
                                                                // the session it loads has no resource id.
                                                                log.warn("\u26a0\ufe0f Timesheet resource ID still null after creation attempt for session: {}", packingSessionId);
                                                                List<PackingStaffTimesheet> emptyList = new ArrayList<>();

                                                                sessionTimeSheets.put(packingSessionId,
                                                                        new SessionPackingStaffTimesheets()
                                                                                .setSessionId(packingSessionId)
                                                                                .setTimesheetList(emptyList)
                                                                );

                                                                return Uni.createFrom().item(emptyList);
                                                            }
                                                        }))));
                    }
                })
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to load timesheets for session: {}", packingSessionId, err));
    }

    /**
     * Replaces the cache entry with the given list first; only when update is true does it
     * serialise the list and overwrite the session's resource data. Because the cache is set
     * before the write, a failed write still leaves the new list in memory, and readers see it
     * until the next getSessionTimeSheetsMap reloads. The list is stored as passed, not copied,
     * and the same object is returned.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> updateCache(Mutiny.Session session, boolean update, UUID packingSessionId, List<PackingStaffTimesheet> timeSheets) {
        log.debug("\ud83d\udd04 Updating cache for session: {} with session: {}", packingSessionId, session.hashCode());

        sessionTimeSheets.put(packingSessionId,
                new SessionPackingStaffTimesheets()
                        .setSessionId(packingSessionId)
                        .setTimesheetList(timeSheets));

        // Only update resource if explicitly requested
        if (!update) {
            // With update false the change is memory only: no session lookup and no database work.
            return Uni.createFrom().item(timeSheets);
        }

        // Update the resource
        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession -> {
                    // The session is loaded here rather than taken from the caller, so a resource
                    // id set earlier in the same flow is seen if getSession returns it. With no id
                    // the write stays in memory and the call still succeeds with the list.
                    if (packingSession.getTimeSheetsResourceId() == null) {
                        log.warn("\u26a0\ufe0f No timesheets resource ID on session {}, cache updated only", packingSessionId);
                        return Uni.createFrom().item(timeSheets);
                    }

                    // writeValueAsBytes serialises the full list and the whole resource is
                    // overwritten. The list passed in must therefore already hold every entry that
                    // is to be kept.
                    var bytes = writeValueAsBytes(timeSheets);
                    return resourceItemService.updateResourceData(session, bytes, packingSession.getTimeSheetsResourceId())
                            .replaceWith(timeSheets);
                });
    }

    /**
     * Removes every entry matching both criteria, where a null criterion matches anything. Staff 7
     * with station null removes staff 7's entries at all stations, and both null removes the whole
     * list. Returns false with no write when the list is empty or nothing matched. Returns true
     * after the filtered list has been handed to updateCache.
     */
    @Override
    public Uni<Boolean> removeTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber) {
        log.debug("\ud83d\uddd1\ufe0f Removing timesheets for session: {}, staff: {}, station: {} with session: {}",
                packingSessionId, packingStaffNumber, stationNumber, session.hashCode());

        return getSessionTimeSheetsMap(session, packingSessionId)
                .chain(timesheets -> {
                    if (timesheets == null || timesheets.isEmpty()) {
                        log.warn("\u26a0\ufe0f No timesheets found for session: {}", packingSessionId);
                        return Uni.createFrom().item(false);
                    }

                    // The filter keeps the entries that do not match. An entry is dropped only
                    // when each non-null criterion equals its value. Example: entries (staff 3,
                    // station 1), (staff 3, station 2) and (staff 4, station 1), filtered with
                    // staff 3 and station 1, keep the last two.
                    List<PackingStaffTimesheet> filteredTimesheets = timesheets.stream()
                            .filter(timesheet -> !(
                                    (packingStaffNumber == null || timesheet.getStaffMemberNumber().equals(packingStaffNumber)) &&
                                            (stationNumber == null || timesheet.getStationNumber().equals(stationNumber))))
                            .collect(Collectors.toList());

                    // Comparing sizes detects that nothing was removed without tracking matches:
                    // equal sizes mean no entry met the criteria.
                    if (filteredTimesheets.size() == timesheets.size()) {
                        log.debug("\u2705 No timesheets matched removal criteria for session: {}", packingSessionId);
                        return Uni.createFrom().item(false);
                    }

                    // Persisting goes through updateCache with update true, which writes the
                    // resource only when the session it loads has a resource id. Either way the
                    // result is true.
                    return updateCache(session, true, packingSessionId, filteredTimesheets)
                            .map(updated -> {
                                log.info("\u2705 Removed timesheets for session: {}, staff: {}, station: {}",
                                        packingSessionId, packingStaffNumber, stationNumber);
                                return true;
                            });
                })
                .onFailure()
                .invoke(err -> log.error("\u274c Error removing timesheets for session: {}, staff: {}, station: {}",
                        packingSessionId, packingStaffNumber, stationNumber, err));
    }

    /**
     * Work runs in this order: complete the timesheet's fields, create its arrangement and
     * classifications, then append it to the session list and persist it. The arrangement is
     * created before the list is read, so a failure there leaves the list untouched. station may
     * be null. The passed timesheet object is changed in place and returned.
     */
    @Override
    public Uni<PackingStaffTimesheet> createTimesheet(Mutiny.Session session,
                                                      Farm<?> farm,
                                                      PackingStaff packingStaff,
                                                      Station<?> station,
                                                      PackingSession<?> packingSession,
                                                      PackingStaffTimesheet timesheet,
                                                      IInvolvedParty<?, ?> createdBy,
                                                      ISystems<?, ?> system,
                                                      UUID... identityToken) {
        log.debug("\ud83d\udcdd Creating timesheet for staff: {}, station: {}, session: {} with session: {}",
                packingStaff.getStaffId(), station == null ? null : station.getId(), packingSession.getId(), session.hashCode());

        // An existing id is kept; otherwise a random UUID is made. Either way the value passes
        // through its string form and back, so a null id becomes a fresh random UUID and an id X
        // stays X.
        String key = timesheet.getId() == null ? UUID.randomUUID().toString() : timesheet.getId().toString();

        timesheet.setId(UUID.fromString(key));
        // Session id, staff name and staff number always come from packingSession and
        // packingStaff, overriding anything the caller set on the timesheet.
        timesheet.setPackingSessionId(packingSession.getId());
        timesheet.setPackingStaffName(packingStaff.getFullName());
        timesheet.setStaffMemberNumber(packingStaff.getStaffId());

        // A station number the caller set wins. The station argument only fills a missing number,
        // and with both null the number stays null.
        if (timesheet.getStationNumber() == null && station != null) {
            timesheet.setStationNumber(station.getStationNumber());
        }

        // A missing end time is set one year ahead of now, which keeps the entry open for the
        // at-time checks until it is closed. Those checks require the end to be after the check
        // time, so an entry started at 08:00 today counts as logged in at any later moment within
        // that year.
        if (timesheet.getEndDateTime() == null) {
            timesheet.setEndDateTime(OffsetDateTime.now().plusYears(1));
        }

        // The arrangement is created with the type name "PackingStaffTimesheet", the type
        // loadTimeSheets searches for. It is given the timesheet's id, the same id that
        // updateTimesheet and removeTimesheet later use to look arrangements up.
        return arrangementsService.create(
                        session,
                        "PackingStaffTimesheet",
                        timesheet.getId(),
                        "Grader",
                        timesheet.toArrangementTypeValue(packingSession),
                        system,
                        identityToken
                )
                // persist timesheet details as arrangement classifications
                .chain(arrangement ->
                        arrangement.addOrUpdateClassification(
                                        session,
                                        StaffClassifications.StaffTimesheetName.toString(),
                                        packingStaff.getFullName(),
                                        system,
                                        identityToken)
                                .chain(() ->
                                        arrangement.addOrUpdateClassification(
                                                session,
                                                StaffClassifications.StaffTimesheetPackingSessionId.toString(),
                                                packingSession.getId().toString(),
                                                system,
                                                identityToken
                                        )
                                )
                                .chain(() ->
                                        arrangement.addOrUpdateClassification(
                                                session,
                                                StaffClassifications.StaffTimesheetStaffMemberNumber.toString(),
                                                String.valueOf(packingStaff.getStaffId()),
                                                system,
                                                identityToken
                                        )
                                )
                                .chain(() ->
                                        arrangement.addOrUpdateClassification(
                                                session,
                                                StaffClassifications.StaffTimesheetStationNumber.toString(),
                                                String.valueOf(timesheet.getStationNumber()),
                                                system,
                                                identityToken
                                        )
                                )
                                .chain(() -> {
                                    // Start and end are stored through OffsetDateTime.toString, an
                                    // ISO-8601 form that toTimesheets reads back with
                                    // OffsetDateTime.parse. A missing start writes no
                                    // classification.
                                    if (timesheet.getStartDateTime() != null) {
                                        return arrangement.addOrUpdateClassification(
                                                session,
                                                StaffClassifications.StaffTimesheetStartDate.toString(),
                                                timesheet.getStartDateTime().toString(),
                                                system,
                                                identityToken
                                        );
                                    }
                                    // voidItem lets the chain continue when the optional step is
                                    // skipped. Each classification waits for the one before,
                                    // because a Mutiny.Session may not run two operations at once.
                                    return Uni.createFrom().voidItem();
                                })
                                .chain(() -> {
                                    // The end time is always set by this point, since a missing
                                    // one was filled in above.
                                    if (timesheet.getEndDateTime() != null) {
                                        return arrangement.addOrUpdateClassification(
                                                session,
                                                StaffClassifications.StaffTimesheetEndDate.toString(),
                                                timesheet.getEndDateTime().toString(),
                                                system,
                                                identityToken
                                        );
                                    }
                                    return Uni.createFrom().voidItem();
                                })
                                .replaceWith(arrangement)
                )
                .onFailure()
                .invoke(e -> log.warn("\u26a0\ufe0f Failed to create or classify timesheet arrangement for {}", timesheet.getId(), e))

                .chain(_arr -> getSessionTimeSheetsMap(session, packingSession.getId())
                        .chain(packingStaffTimesheets -> {
                            // The list comes from getSessionTimeSheetsMap, so it is read under the
                            // session's advisory lock from the stored resource rather than from
                            // the cache. It is copied before the add, so the cached list object is
                            // not changed. No check is made for an entry with the same id, so
                            // repeating the call appends a second copy; the JSON branch of
                            // toTimesheets keeps only the last of such duplicates.
                            List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(packingStaffTimesheets);
                            updatedTimesheets.add(timesheet);
                            // Both branches hand the list to updateCache with update true; it
                            // reloads the session and decides for itself whether a resource write
                            // happens.
                            if (packingSession.getTimeSheetsResourceId() == null) {
                                log.warn("\u26a0\ufe0f No timesheets resource ID on session {}, cache updated only", packingSession.getId());
                                return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                        .replaceWith(timesheet);
                            }
                            var bytes = writeValueAsBytes(updatedTimesheets);
                            return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                    .replaceWith(timesheet);
                        }));
    }

    /**
     * Replaces the stored entry that has the timesheet's id with the passed object, after checking
     * that an arrangement with that id can be found. Only the JSON list changes; the arrangement's
     * classifications keep the values createTimesheet wrote. station must be non-null, since its
     * id is read for logging. packingSession must have a timesheet resource id, or the call fails
     * with IllegalStateException.
     */
    @Override
    public Uni<PackingStaffTimesheet> updateTimesheet(Mutiny.Session session,
                                                      Farm<?> farm,
                                                      PackingStaff packingStaff,
                                                      Station<?> station,
                                                      PackingSession<?> packingSession,
                                                      PackingStaffTimesheet timesheet,
                                                      IInvolvedParty<?, ?> createdBy,
                                                      ISystems<?, ?> system,
                                                      UUID... identityToken) {
        log.trace("\ud83d\udd04 Updating timesheet for staff: {}, station: {}, session: {} with session: {}",
                packingStaff.getStaffId(), station.getId(), packingSession.getId(), session.hashCode());
        return arrangementsService.find(session, timesheet.getId())
                .chain(arrangement -> {
                    // Name and staff number are refreshed from packingStaff, so the staff member
                    // given here wins. Station number, start and end come from the passed
                    // timesheet unchanged.
                    timesheet.setPackingStaffName(packingStaff.getFullName());
                    timesheet.setStaffMemberNumber(packingStaff.getStaffId());

                    return getSessionTimeSheetsMap(session, packingSession.getId())
                            .chain(packingStaffTimesheets -> {
                                List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(packingStaffTimesheets);
                                // Removing by id and then appending replaces the entry even when
                                // the passed object is a different instance, and moves it to the
                                // end of the list. Example: [A, B, C] updated with a new B becomes
                                // [A, C, B]. Readers that need time order sort for themselves.
                                updatedTimesheets.removeIf(ts -> ts.getId().equals(timesheet.getId()));
                                updatedTimesheets.add(timesheet);
                                // Thrown inside chain, so it becomes a failed Uni. The check runs
                                // after the copy is built but before updateCache, so a session
                                // without a resource id gets no cache change either.
                                if (packingSession.getTimeSheetsResourceId() == null)
                                    throw new IllegalStateException("No timesheets resourceId for timesheet " + timesheet);
                                return updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                        .replaceWith(timesheet);
                            });
                })
                .onItem()
                .invoke(() -> log.trace("\u2705 Updated timesheet for staff: {}, station: {}", packingStaff.getStaffId(), station.getId()))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to update timesheet for staff: {}, station: {}", packingStaff.getStaffId(), station.getId(), err));
    }

    /**
     * Drops the passed timesheet from the session list and persists the list, after confirming
     * that the timesheet's arrangement exists. The arrangement itself is kept. The result is the
     * passed timesheet, whether or not it was in the list.
     */
    @Override
    public Uni<PackingStaffTimesheet> removeTimesheet(Mutiny.Session session,
                                                      Farm<?> farm,
                                                      PackingSession<?> packingSession,
                                                      PackingStaffTimesheet timesheet) {
        log.trace("\ud83d\uddd1\ufe0f Removing timesheet ID: {} for session: {} with session: {}",
                timesheet.getId(), packingSession.getId(), session.hashCode());

        return getSessionTimeSheetsMap(session, packingSession.getId())
                .chain(packingStaffTimesheets -> {
                    List<PackingStaffTimesheet> updatedTimesheets = new ArrayList<>(packingStaffTimesheets);
                    // List.remove(Object) relies on PackingStaffTimesheet.equals, so an entry goes
                    // only if it compares equal to the passed object. If none does, the list is
                    // written back unchanged. updateTimesheet, by contrast, matches on id.
                    updatedTimesheets.remove(timesheet);

                    // The arrangement lookup gates the write: if find fails, the chain fails and
                    // the list is not persisted.
                    return arrangementsService.find(session, timesheet.getId())
                            .chain(arrangement -> updateCache(session, true, packingSession.getId(), updatedTimesheets)
                                    .map(updated -> timesheet));
                })
                .onItem()
                .invoke(() -> log.trace("\u2705 Removed timesheet ID: {} for session: {}", timesheet.getId(), packingSession.getId()))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to remove timesheet ID: {} for session: {}",
                        timesheet.getId(), packingSession.getId(), err));
    }

    /**
     * Counts as logged in when at least one timesheet for this staff member at this station in
     * this session starts at or before atTime and ends after it, with zero-length entries
     * excluded. station and packingStaff must be non-null, since both are read for logging before
     * any lookup.
     */
    public Uni<Boolean> isStaffLoggedIn(Mutiny.Session session,
                                        PackingStaff packingStaff,
                                        PackingSession<?> packingSession,
                                        Station<?> station,
                                        OffsetDateTime atTime) {
        log.trace("\ud83d\udd0d Checking if staff: {} is logged in at station: {} for session: {} at time: {} with session: {}",
                packingStaff.getStaffId(), station.getStationNumber(), packingSession.getId(), atTime, session.hashCode());

        return getStationStaffTimeSheets(session, packingSession.getId(), station.getStationNumber(),
                packingStaff.getStaffId(), atTime)
                .map(timesheets -> !timesheets.isEmpty())
                .onItem()
                .invoke(isLoggedIn -> log.trace("\u2705 Staff: {} is {} logged in at station: {} for session: {}",
                        packingStaff.getStaffId(), isLoggedIn ? "" : "not", station.getStationNumber(), packingSession.getId()))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to check if staff: {} is logged in at station: {} for session: {}",
                        packingStaff.getStaffId(), station.getStationNumber(), packingSession.getId(), err));
    }

    /**
     * Returns the first timesheet of the staff member that is open at atTime at any station, or
     * null when none is open. "First" means first in the order of the session's JSON array, not
     * the earliest start.
     */
    @Override
    public Uni<PackingStaffTimesheet> isLoggedIn(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime atTime) {
        log.trace("\ud83d\udd0d Checking if staff: {} is logged in for session: {} at time: {} with session: {}",
                packingStaffNumber, packingSessionId, atTime, session.hashCode());

        return getStaffTimeSheets(session, packingSessionId, packingStaffNumber, atTime)
                .map(timesheets -> timesheets.isEmpty() ? null : timesheets.get(0));
    }

    /**
     * Returns the timesheets open at atTime at the station, copied and sorted by start time so
     * that the earliest clock-in comes first.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session,
                                                                               PackingSession<?> packingSession,
                                                                               Station<?> station,
                                                                               OffsetDateTime atTime) {
        log.trace("\ud83d\udd0d Getting ordered station staff logged in list for station: {} at time: {} with session: {}",
                station.getStationNumber(), atTime, session.hashCode());
        return getStationTimeSheets(session, packingSession.getId(), station.getStationNumber(), atTime)
                .map(timesheets -> {
                    List<PackingStaffTimesheet> sortedTimesheets = new ArrayList<>(timesheets);
                    sortedTimesheets.sort(Comparator.comparing(PackingStaffTimesheet::getStartDateTime));
                    return sortedTimesheets;
                });
    }
    /**
     * Applies the same ordering to the timesheets that overlap the window from startTime to
     * endTime, using the overlap rule of the five-argument getStationTimeSheets. Example: with a
     * 10:00 to 12:00 window, entries 08:00–11:00 and 11:30–13:00 come back in that order.
     */
    public Uni<List<PackingStaffTimesheet>> getOrderedStationStaffLoggedInList(Mutiny.Session session,
                                                                  PackingSession<?> packingSession,
                                                                  Station<?> station,
                                                                  OffsetDateTime startTime,
                                                                  OffsetDateTime endTime) {
        log.trace("\ud83d\udd0d Getting ordered station staff logged in list for station: {} between: {} and {} with session: {}",
                station.getStationNumber(), startTime, endTime, session.hashCode());

        return getStationTimeSheets(session, packingSession.getId(), station.getStationNumber(), startTime, endTime)
                .map(timesheets -> {
                    List<PackingStaffTimesheet> sortedTimesheets = new ArrayList<>(timesheets);
                    sortedTimesheets.sort(Comparator.comparing(PackingStaffTimesheet::getStartDateTime));
                    return sortedTimesheets;
                })
                .onItem()
                .invoke(timesheets -> log.trace("\u2705 Retrieved {} staff logged in for station: {} between: {} and {}",
                        timesheets.size(), station.getStationNumber(), startTime, endTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get ordered station staff logged in list for station: {}",
                        station.getStationNumber(), err));
    }

    /**
     * Returns, as text, the ids of every timesheet arrangement reached from the given packing
     * session through its arrangements. A timesheet is a child of a PackingSessionGrader
     * arrangement, which is a child of a PackingSessionLine arrangement, which is a child of the
     * PackingSession arrangement whose id is the parameter. distinct drops repeats that extra type
     * rows or parents would produce. The session id is bound as a string.
     */
    private Uni<List<String>> loadTimeSheets(Mutiny.Session session, UUID packingSessionId) {
        log.trace("Fetching the session time sheet arrangements");
        String sqlString = """
                            select distinct ar.arrangementid
                            from arrangement.arrangement ar
                                     inner join arrangement.arrangementxarrangementtype arxat
                                                on ar.arrangementid = arxat.arrangementid
                                     inner join arrangement.arrangementtype at
                                                on arxat.arrangementtypeid = at.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_grader
                                                on ar.arrangementid = arxa_grader.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_grader
                                                on arxa_grader.parentarrangementid = arxat_grader.arrangementid
                                     inner join arrangement.arrangementtype at_grader
                                                on arxat_grader.arrangementtypeid = at_grader.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_line
                                                on arxat_grader.arrangementid = arxa_line.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_line
                                                on arxa_line.parentarrangementid = arxat_line.arrangementid
                                     inner join arrangement.arrangementtype at_line
                                                on arxat_line.arrangementtypeid = at_line.arrangementtypeid
                                     inner join arrangement.arrangementxarrangement arxa_session
                                                on arxat_line.arrangementid = arxa_session.childarrangementid
                                     inner join arrangement.arrangementxarrangementtype arxat_session
                                                on arxa_session.parentarrangementid = arxat_session.arrangementid
                                     inner join arrangement.arrangementtype at_session
                                                on arxat_session.arrangementtypeid = at_session.arrangementtypeid
                                     inner join arrangement.arrangement a_sesion
                                                on arxat_session.arrangementid = a_sesion.arrangementid
                                     inner join arrangement.arrangementxarrangementtype a_session_x_type
                                                on a_sesion.arrangementid = a_session_x_type.arrangementid
                            where at.arrangementtypedescription = 'PackingStaffTimesheet'
                              and at_grader.arrangementtypedescription = 'PackingSessionGrader'
                              and at_line.arrangementtypedescription = 'PackingSessionLine'
                              and at_session.arrangementtypedescription = 'PackingSession'
                              and arxat_session.arrangementid = :sessionId
                """;
        return session.createNativeQuery(sqlString, String.class)
                .setParameter("sessionId", packingSessionId.toString())
                .getResultList();
    }

    /**
     * Rebuilds a session's timesheets without the cache or the lock. With a resource id, the
     * stored JSON is read and deduplicated by id. Otherwise the timesheet arrangements found by
     * loadTimeSheets are mapped from their classifications and their attached scale, barcode and
     * waste resources. The result is not stored in sessionTimeSheets. The enterprise, token and
     * system are fetched first because both branches pass them on.
     */
    public Uni<List<PackingStaffTimesheet>> toTimesheets(Mutiny.Session session, UUID sessionId) {
        log.trace("To timesheet refresh for session {} with session {}", sessionId, session.hashCode());

        return packingSessionService.getSession(session, sessionId)
                .chain(packingSession -> {
                    // Looked up from the injector, this local shadows the injected field of the
                    // same name and supplies the arrangement builder used below.
                    IArrangementsService<?> arrangementsService = IGuiceContext.get(IArrangementsService.class);
                    IEnterpriseService<?> enterpriseService = IGuiceContext.get(IEnterpriseService.class);
                    return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                            .chain(enterprise -> IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                    .chain(identityToken -> IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                            .chain(system -> {

                                                // The JSON branch returns early, so loadTimeSheets
                                                // is reached only for sessions with no timesheet
                                                // resource id.
                                                if (packingSession.getTimeSheetsResourceId() != null) {
                                                    return resourceItemService.findByUUID(session, packingSession.getTimeSheetsResourceId())
                                                            .onFailure().invoke(e -> log.fatal("Failed to get the resource item for timesheets", e))
                                                            .chain(ri -> ri.getData(session, identityToken))
                                                            .map(data -> {
                                                                try {
                                                                    com.fasterxml.jackson.databind.ObjectMapper mapper =
                                                                            IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper);

                                                                    // An IOException from readTree is rethrown as a
                                                                    // RuntimeException inside map, which fails the Uni.
                                                                    JsonNode root = mapper.readTree(data);

                                                                    // Keep one timesheet per UUID id; a later duplicate replaces the earlier one
                                                                    var dedup = new java.util.LinkedHashMap<UUID, JsonNode>();
                                                                    // Counts array elements skipped for a missing, null,
                                                                    // empty or unparsable id; the count is used only in
                                                                    // the warning below.
                                                                    int nullIdCount = 0;

                                                                    // Anything other than a JSON array, such as a single
                                                                    // object, gives an empty result without a warning.
                                                                    if (root != null && root.isArray()) {
                                                                        for (JsonNode node : root) {
                                                                            JsonNode idNode = node.get("id");

                                                                            // asText on a non-text node returns its text form,
                                                                            // so a numeric id becomes digits that then fail UUID
                                                                            // parsing and are counted as invalid.
                                                                            if (idNode == null || idNode.isNull() || idNode.asText().isEmpty()) {
                                                                                nullIdCount++;
                                                                                continue;
                                                                            }

                                                                            try {
                                                                                UUID id = UUID.fromString(idNode.asText());
                                                                                // put on an existing key replaces the value but
                                                                                // keeps the key's first position, so order follows
                                                                                // first appearance while content follows the last
                                                                                // appearance. Example: ids A, B, A and one missing
                                                                                // give [A from the third node, B], with nullIdCount
                                                                                // 1.
                                                                                dedup.put(id, node);
                                                                            } catch (IllegalArgumentException ex) {
                                                                                nullIdCount++;
                                                                                // invalid uuid, ignore
                                                                            }
                                                                        }
                                                                    }

                                                                    // Map only valid ones
                                                                    var out = new ArrayList<PackingStaffTimesheet>();
                                                                    // A node with a valid id that cannot be bound makes
                                                                    // treeToValue throw a JsonProcessingException, an
                                                                    // IOException, which the catch below turns into a
                                                                    // failure of the whole read.
                                                                    for (JsonNode node : dedup.values()) {
                                                                        out.add(mapper.treeToValue(node, PackingStaffTimesheet.class));
                                                                    }

                                                                    // Warns only when at least one valid entry survived
                                                                    // and something was dropped. Example: an input of 4
                                                                    // with 2 kept and 1 invalid logs 4, 2 and 1. An
                                                                    // array whose entries are all invalid yields an
                                                                    // empty list silently.
                                                                    if (!dedup.isEmpty() && (dedup.size() != (root == null ? 0 : root.size()) || nullIdCount > 0)) {
                                                                        log.warn("Removed duplicate/invalid ID timesheets from cache read. inputSize={}, dedupedSize={}, nullOrInvalidIds={}",
                                                                                root == null ? 0 : root.size(),
                                                                                dedup.size(),
                                                                                nullIdCount
                                                                        );
                                                                    }

                                                                    return out;
                                                                } catch (IOException e) {
                                                                    throw new RuntimeException(e);
                                                                }
                                                            });
                                                }

                                                // An empty or null id list ends with an empty list
                                                // before any classification query runs.
                                                return loadTimeSheets(session, packingSession.getId())
                                                        .chain(timesheetIds -> {
                                                            if (timesheetIds == null || timesheetIds.isEmpty()) {
                                                                log.warn("No timesheets found for session: {}", packingSession.getId());
                                                                return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                                                            }

                                                            // The arrangement from get() only supplies a query
                                                            // builder. The raw cast lets
                                                            // getClassificationsValuePivot be called without
                                                            // resolving its wildcard generics.
                                                            IArrangement<? extends IArrangement<?, ? extends IArrangementQueryBuilder<?, ?>>, ? extends IArrangementQueryBuilder<?, ? extends IArrangement<?, ?>>> arrangement = arrangementsService.get();

                                                            // The classifications after the token are requested
                                                            // in the same order as the row indexes read below,
                                                            // with StaffTimesheetName as the named column.
                                                            return ((IArrangementQueryBuilder) arrangement.builder(session))
                                                                    .getClassificationsValuePivot(
                                                                            session,
                                                                            StaffClassifications.StaffTimesheetName.toString(),
                                                                            new LinkedHashSet<>(timesheetIds),
                                                                            system,
                                                                            new UUID[]{identityToken},
                                                                            StaffClassifications.StaffTimesheetPackingSessionId.toString(),
                                                                            StaffClassifications.StaffTimesheetStaffMemberNumber.toString(),
                                                                            StaffClassifications.StaffTimesheetStationNumber.toString(),
                                                                            StaffClassifications.StaffTimesheetDescription.toString(),
                                                                            StaffClassifications.StaffTimesheetDate.toString(),
                                                                            StaffClassifications.StaffTimesheetStartDate.toString(),
                                                                            StaffClassifications.StaffTimesheetEndDate.toString()
                                                                    )
                                                                    .chain(values -> {
                                                                        if (values.isEmpty()) {
                                                                            return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                                                                        }

                                                                        // transformToUniAndConcatenate handles the rows one
                                                                        // at a time and keeps their order. Each row makes
                                                                        // several database calls on the same Mutiny.Session,
                                                                        // which does not allow concurrent operations.
                                                                        return Multi.createFrom().iterable(values)
                                                                                .onItem()
                                                                                .transformToUniAndConcatenate(row -> {
                                                                                    // The try covers only the building of the row's
                                                                                    // chain. A bad UUID in column 0, a non-numeric staff
                                                                                    // or station number, or an unparsable date throws
                                                                                    // here, and the row becomes a null item that is
                                                                                    // filtered out at the end. Failures emitted later by
                                                                                    // find or findResourceItem are outside it and fail
                                                                                    // the whole list.
                                                                                    try {
                                                                                        // row layout from the classification pivot:
                                                                                        // [timesheetArrId, timesheetName, packingSessionId,
                                                                                        //  staffMemberNumber, stationNumber, description, date, startDate, endDate]
                                                                                        PackingStaffTimesheet pst = new PackingStaffTimesheet();
                                                                                        // Column 0 must be a UUID string; the same value is
                                                                                        // used below as the arrangement id to look up.
                                                                                        pst.setId(UUID.fromString(row[0].toString()));
                                                                                        pst.setPackingStaffName(Objects.toString(row[1], null));
                                                                                        // The session id comes from the method argument, not
                                                                                        // from the row.
                                                                                        pst.setPackingSessionId(sessionId);

                                                                                        // Blank or null numbers are left unset rather than
                                                                                        // failing the row. "12" becomes 12, while text that
                                                                                        // is not a number throws NumberFormatException and
                                                                                        // drops the row.
                                                                                        if (row[3] != null && !Strings.isNullOrEmpty(row[3].toString())) {
                                                                                            pst.setStaffMemberNumber(Integer.valueOf(row[3].toString()));
                                                                                        }

                                                                                        if (row[4] != null && !Strings.isNullOrEmpty(row[4].toString())) {
                                                                                            pst.setStationNumber(Integer.valueOf(row[4].toString()));
                                                                                        }

                                                                                        // Dates must be in the form OffsetDateTime.parse
                                                                                        // accepts, which is the form createTimesheet writes
                                                                                        // through toString.
                                                                                        if (row[7] != null) {
                                                                                            pst.setStartDateTime(OffsetDateTime.parse(row[7].toString()));
                                                                                        }

                                                                                        if (row[8] != null) {
                                                                                            pst.setEndDateTime(OffsetDateTime.parse(row[8].toString()));
                                                                                        }

                                                                                        IArrangementsService<?> arrangementsService1 = IGuiceContext.get(IArrangementsService.class);

                                                                                        // The arrangement is loaded with system and token,
                                                                                        // and its scale, barcode and waste resources are
                                                                                        // then read in sequence, each step waiting for the
                                                                                        // one before. Their data is parsed into maps keyed
                                                                                        // by UUID and set on pst.
                                                                                        return arrangementsService1.find(session, pst.getId(), system, identityToken)
                                                                                                .chain(timesheetArrangement ->
                                                                                                        timesheetArrangement.findResourceItem(session, StaffClassifications.StaffTimesheetScaleResults.toString(), null, system, true, true, identityToken)
                                                                                                                .chain(resourceRelationship ->
                                                                                                                        resourceRelationship.getSecondary().getData(session)
                                                                                                                                .invoke(data -> {
                                                                                                                                    try {
                                                                                                                                        // A parse error is only logged and leaves
                                                                                                                                        // scaleResults unset, so a row with bad result data
                                                                                                                                        // still maps to a timesheet.
                                                                                                                                        pst.setScaleResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, ScaleTotalsType>>() {
                                                                                                                                        }));
                                                                                                                                    } catch (Exception e) {
                                                                                                                                        log.fatal("Cannot read scale result information", e);
                                                                                                                                    }
                                                                                                                                })
                                                                                                                )
                                                                                                                .chain(v ->
                                                                                                                        timesheetArrangement.findResourceItem(session, StaffClassifications.StaffTimesheetBarcodeResults.toString(), null, system, true, true, identityToken)
                                                                                                                                .chain(re -> re.getSecondary().getData(session)
                                                                                                                                        .invoke(data -> {
                                                                                                                                            try {
                                                                                                                                                // Barcode totals follow the same rule: a bad payload
                                                                                                                                                // leaves barcodeResults unset and the row is kept.
                                                                                                                                                pst.setBarcodeResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, BarcodeTotalsType>>() {
                                                                                                                                                }));
                                                                                                                                            } catch (Exception e) {
                                                                                                                                                log.fatal("Cannot read barcode result information", e);
                                                                                                                                            }
                                                                                                                                        }))
                                                                                                                )
                                                                                                                .chain(w ->
                                                                                                                        timesheetArrangement.findResourceItem(session, StaffClassifications.StaffTimesheetWasteResults.toString(), null, system, true, true, identityToken)
                                                                                                                                .chain(re -> re.getSecondary().getData(session)
                                                                                                                                        .invoke(data -> {
                                                                                                                                            try {
                                                                                                                                                // Waste totals likewise; after this step replaceWith
                                                                                                                                                // returns the filled-in pst.
                                                                                                                                                pst.setWasteResults(IGuiceContext.get(ObjectBinderKeys.DefaultObjectMapper).readValue(data, new TypeReference<Map<UUID, WasteTotalsType>>() {
                                                                                                                                                }));
                                                                                                                                            } catch (Exception e) {
                                                                                                                                                log.fatal("Cannot read waste result information", e);
                                                                                                                                            }
                                                                                                                                        }))
                                                                                                                )
                                                                                                )
                                                                                                .replaceWith(pst);


                                                                                    } catch (Throwable t) {
                                                                                        log.error("Failed to map timesheet row", t);
                                                                                        // Only synchronous errors reach this catch.
                                                                                        // Returning a null item instead of failing keeps the
                                                                                        // other rows, and the filter after collect removes
                                                                                        // it, so a bad row vanishes apart from this log.
                                                                                        return Uni.createFrom().nullItem();
                                                                                    }
                                                                                })
                                                                                .collect().asList()
                                                                                .map(list -> list.stream().filter(Objects::nonNull).collect(Collectors.toList()));
                                                                    });

                                                        });

                                            })));
                });

    }


    /**
     * Checks that the packing session and the station exist before filtering. An unknown session,
     * or a station number the session does not contain, returns an empty list. Unlike the
     * time-based overloads, zero-length entries are kept.
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber) {
        log.debug("\ud83d\udd0d Getting station timesheets for session: {}, station: {} with session: {}",
                packingSessionId, stationNumber, session.hashCode());

        return packingSessionService.getSession(session, packingSessionId)
                .chain(packingSession -> {
                    if (packingSession == null) {
                        log.warn("\u26a0\ufe0f Invalid session: {}", packingSessionId);
                        return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                    }

                    // getStation looks the number up on the loaded session; a null result means
                    // the session has no such station.
                    Station<?> station = packingSession.getStation(stationNumber);
                    if (station == null) {
                        log.warn("\u26a0\ufe0f Station: {} not found in session: {}", stationNumber, packingSessionId);
                        return Uni.createFrom().item(new ArrayList<PackingStaffTimesheet>());
                    }

                    return getSessionTimeSheetsForSession(session, packingSessionId)
                            .map(timesheets -> {
                                // Integer.equals compares values, so station 5 matches 5, and
                                // every entry must carry a station number because its equals is
                                // the one called.
                                return timesheets.stream()
                                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                                        .collect(Collectors.toList());
                            });
                })
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for station: {} in session: {}",
                        timesheets.size(), stationNumber, packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for station: {} in session: {}",
                        stationNumber, packingSessionId, err));
    }

    /**
     * An entry is open when its start is at or before atTime, its end is strictly after atTime,
     * and its start differs from its end. Example: 08:00 to 10:00 is open at 08:00 and 09:59 but
     * not at 10:00, and 08:00 to 08:00 is never open. Unlike the three-argument overload, the
     * session and station are not checked first.
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime atTime) {
        log.debug("\ud83d\udd0d Getting station timesheets for session: {}, station: {} at time: {} with session: {}",
                packingSessionId, stationNumber, atTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().equals(atTime) ||
                                timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for station: {} in session: {} at time: {}",
                        timesheets.size(), stationNumber, packingSessionId, atTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for station: {} in session: {} at time: {}",
                        stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Keeps the entries at the station that overlap the window. Example with a 10:00 to 12:00
     * window: 08:00–11:00, 11:30–13:00 and 09:00–13:00 are kept. Entries 09:00–10:00 and
     * 12:00–13:00 are dropped because touching an edge of the window is not overlap, and
     * 07:00–09:00 is dropped as well.
     */
    public Uni<List<PackingStaffTimesheet>> getStationTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime startTime, OffsetDateTime endTime) {
        log.debug("\ud83d\udd0d Getting station timesheets for session: {}, station: {} between: {} and {} with session: {}",
                packingSessionId, stationNumber, startTime, endTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> (timesheet.getStationNumber().equals(stationNumber)))
                        .filter(timesheet -> ((timesheet.getStartDateTime().equals(startTime)
                                || timesheet.getStartDateTime().isAfter(startTime)
                                || timesheet.getStartDateTime().isBefore(startTime) && timesheet.getEndDateTime().isAfter(startTime)))
                                && ((timesheet.getEndDateTime().equals(endTime) || timesheet.getEndDateTime().isBefore(endTime)) ||
                                (timesheet.getEndDateTime().isAfter(endTime) && timesheet.getStartDateTime().isBefore(endTime))))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for station: {} in session: {} between: {} and {}",
                        timesheets.size(), stationNumber, packingSessionId, startTime, endTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for station: {} in session: {} between: {} and {}",
                        stationNumber, packingSessionId, startTime, endTime, err));
    }

    /**
     * Returns one staff member's entries at one station at any time, zero-length ones included.
     */
    public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, Integer packingStaffNumber) {
        log.debug("\ud83d\udd0d Getting station staff timesheets for session: {}, station: {}, staff: {} with session: {}",
                packingSessionId, stationNumber, packingStaffNumber, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for staff: {} at station: {} in session: {}",
                        timesheets.size(), packingStaffNumber, stationNumber, packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} at station: {} in session: {}",
                        packingStaffNumber, stationNumber, packingSessionId, err));
    }

    /**
     * Applies the same open-at-atTime rule as getStationTimeSheets with atTime, narrowed to one
     * staff member; isStaffLoggedIn relies on this overload.
     */
    public Uni<List<PackingStaffTimesheet>> getStationStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, Integer packingStaffNumber, OffsetDateTime atTime) {
        log.debug("\ud83d\udd0d Getting station staff timesheets for session: {}, station: {}, staff: {} at time: {} with session: {}",
                packingSessionId, stationNumber, packingStaffNumber, atTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().equals(atTime) ||
                                timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for staff: {} at station: {} in session: {} at time: {}",
                        timesheets.size(), packingStaffNumber, stationNumber, packingSessionId, atTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} at station: {} in session: {} at time: {}",
                        packingStaffNumber, stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Returns every entry for one staff member, across stations and times, zero-length ones
     * included.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber) {
        log.debug("\ud83d\udd0d Getting staff timesheets for session: {}, staff: {} with session: {}",
                packingSessionId, packingStaffNumber, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.trace("\u2705 Retrieved {} timesheets for staff: {} in session: {}",
                        timesheets.size(), packingStaffNumber, packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} in session: {}",
                        packingStaffNumber, packingSessionId, err));
    }

    /**
     * Returns the staff member's entries that are open at atTime at any station; isLoggedIn takes
     * the first of these.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime atTime) {
        log.trace("\ud83d\udd0d Getting staff timesheets for session: {}, staff: {} at time: {} with session: {}",
                packingSessionId, packingStaffNumber, atTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().equals(atTime) ||
                                timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for staff: {} in session: {} at time: {}",
                        timesheets.size(), packingStaffNumber, packingSessionId, atTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} in session: {} at time: {}",
                        packingStaffNumber, packingSessionId, atTime, err));
    }

    /**
     * staff and forSession appear only in the log messages; the result is the same as from the
     * three-argument getStaffTimeSheets.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, boolean staff, boolean forSession) {
        log.trace("\ud83d\udd0d Getting staff timesheets for session: {}, staff: {}, staff flag: {}, forSession flag: {} with session: {}",
                packingSessionId, packingStaffNumber, staff, forSession, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.trace("\u2705 Retrieved {} timesheets from staff level for staff: {} in session: {} with staff flag: {}, forSession flag: {}",
                        timesheets.size(), packingStaffNumber, packingSessionId, staff, forSession))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} in session: {} with staff flag: {}, forSession flag: {}",
                        packingStaffNumber, packingSessionId, staff, forSession, err));
    }

    /**
     * Filters by station number, not by staff, and the station flag is only logged. Zero-length
     * entries are dropped, but time is otherwise ignored.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, boolean station) {
        log.debug("\ud83d\udd0d Getting staff timesheets for session: {}, station: {}, station flag: {} with session: {}",
                packingSessionId, stationNumber, station, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for station: {} in session: {} with station flag: {}",
                        timesheets.size(), stationNumber, packingSessionId, station))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for station: {} in session: {} with station flag: {}",
                        stationNumber, packingSessionId, station, err));
    }

    /**
     * Gives the same entries as getStationTimeSheets with atTime; the flag appears only in the
     * logs.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer stationNumber, OffsetDateTime atTime, boolean station) {
        log.debug("\ud83d\udd0d Getting staff timesheets for session: {}, station: {}, at time: {}, station flag: {} with session: {}",
                packingSessionId, stationNumber, atTime, station, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().equals(atTime) ||
                                timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for station: {} in session: {} at time: {} with station flag: {}",
                        timesheets.size(), stationNumber, packingSessionId, atTime, station))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for station: {} in session: {} at time: {} with station flag: {}",
                        stationNumber, packingSessionId, atTime, station, err));
    }

    /**
     * Filters by staff and station at any time, with zero-length entries excluded. That exclusion
     * is the only difference from the four-argument getStationStaffTimeSheets.
     */
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber) {
        log.debug("\ud83d\udd0d Getting staff timesheets for session: {}, staff: {}, station: {} with session: {}",
                packingSessionId, packingStaffNumber, stationNumber, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for staff: {} at station: {} in session: {}",
                        timesheets.size(), packingStaffNumber, stationNumber, packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} at station: {} in session: {}",
                        packingStaffNumber, stationNumber, packingSessionId, err));
    }

    /**
     * Filters by staff, station and open-at-atTime together. It returns the same entries as
     * getStationStaffTimeSheets with atTime, with the filters applied in another order.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffTimeSheets(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, Integer stationNumber, OffsetDateTime atTime) {
        log.debug("\ud83d\udd0d Getting staff timesheets for session: {}, staff: {}, station: {}, at time: {} with session: {}",
                packingSessionId, packingStaffNumber, stationNumber, atTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> !timesheet.getStartDateTime().equals(timesheet.getEndDateTime()))
                        .filter(timesheet -> timesheet.getStationNumber().equals(stationNumber))
                        .filter(timesheet -> (timesheet.getStartDateTime().equals(atTime) ||
                                timesheet.getStartDateTime().isBefore(atTime)) &&
                                timesheet.getEndDateTime().isAfter(atTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(timesheets -> log.debug("\u2705 Retrieved {} timesheets for staff: {} at station: {} in session: {} at time: {}",
                        timesheets.size(), packingStaffNumber, stationNumber, packingSessionId, atTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheets for staff: {} at station: {} in session: {} at time: {}",
                        packingStaffNumber, stationNumber, packingSessionId, atTime, err));
    }

    /**
     * Looks the id up in the cached list and returns null when it is absent, including when
     * loading failed and the list came back empty.
     */
    @Override
    public Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionId, UUID timeSheetId) {
        log.debug("\ud83d\udd0d Getting staff timesheet for session: {}, timesheet ID: {} with session: {}",
                packingSessionId, timeSheetId, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getId().equals(timeSheetId))
                        .findFirst()
                        .orElse(null))
                .onItem()
                .invoke(timesheet -> log.debug("\u2705 Retrieved timesheet: {} for session: {}",
                        timesheet != null ? timesheet.getId() : "null", packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheet: {} for session: {}",
                        timeSheetId, packingSessionId, err));
    }

    /**
     * Same lookup, but the entry must also belong to the staff member, so a matching id under
     * another staff number gives null.
     */
    @Override
    public Uni<PackingStaffTimesheet> getStaffTimeSheet(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, UUID timeSheetId) {
        log.debug("\ud83d\udd0d Getting staff timesheet for session: {}, staff: {}, timesheet ID: {} with session: {}",
                packingSessionId, packingStaffNumber, timeSheetId, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(timesheet -> timesheet.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(timesheet -> timesheet.getId().equals(timeSheetId))
                        .findFirst()
                        .orElse(null))
                .onItem()
                .invoke(timesheet -> log.debug("\u2705 Retrieved timesheet: {} for staff: {} in session: {}",
                        timesheet != null ? timesheet.getId() : "null", packingStaffNumber, packingSessionId))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get timesheet: {} for staff: {} in session: {}",
                        timeSheetId, packingStaffNumber, packingSessionId, err));
    }

    /**
     * Returns every timesheet of the staff member that is open at fromTime (start at or before it,
     * end after it), across all stations, in list order and unsorted. Unlike the other filters,
     * entries with a null staff number, start or end are skipped. The start comparison uses
     * isEqual, which compares instants, so a start written with another offset still counts as
     * equal.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffEarliestClockInAtAnotherStation(Mutiny.Session session,
                                                                                    UUID packingSessionId,
                                                                                    Integer packingStaffNumber,
                                                                                    OffsetDateTime fromTime) {
        log.debug("\ud83d\udd0d Getting open timesheets at event time for session: {}, staff: {}, at time: {} (checking all stations) with session: {}",
                packingSessionId, packingStaffNumber, fromTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> {
                    var result = timesheets.stream()
                            .filter(ts -> ts.getStaffMemberNumber() != null
                                    && ts.getStaffMemberNumber().equals(packingStaffNumber))
                            .filter(ts -> ts.getStartDateTime() != null
                                    && ts.getEndDateTime() != null
                                    && !ts.getStartDateTime().equals(ts.getEndDateTime()))
                            .filter(ts -> (ts.getStartDateTime().isBefore(fromTime) || ts.getStartDateTime().isEqual(fromTime))
                                    && ts.getEndDateTime().isAfter(fromTime))
                            .toList();

                    log.debug("\u2139\ufe0f Found {} open timesheet(s) across stations for staff {} at {}",
                            result.size(), packingStaffNumber, fromTime);
                    return result;
                })
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get open timesheets for staff {} at {} in session {}: {}",
                        packingStaffNumber, fromTime, packingSessionId, err.getMessage(), err));
    }

    /**
     * Returns the staff member's entries at any station that start strictly after afterTime,
     * skipping nulls as the method above does, sorted by start ascending. Example: with afterTime
     * 09:00 and entries starting at 09:00, 11:00 and 10:00, the result is 10:00 then 11:00.
     */
    @Override
    public Uni<List<PackingStaffTimesheet>> getStaffNewerClockInAfterTime(Mutiny.Session session, UUID packingSessionId, Integer packingStaffNumber, OffsetDateTime afterTime) {
        log.debug("\ud83d\udd0d Getting newer timesheets after time for session: {}, staff: {}, after: {} with session: {}",
                packingSessionId, packingStaffNumber, afterTime, session.hashCode());

        return getSessionTimeSheetsForSession(session, packingSessionId)
                .map(timesheets -> timesheets.stream()
                        .filter(ts -> ts.getStaffMemberNumber() != null && ts.getStaffMemberNumber().equals(packingStaffNumber))
                        .filter(ts -> ts.getStartDateTime() != null && ts.getEndDateTime() != null && !ts.getStartDateTime().equals(ts.getEndDateTime()))
                        .filter(ts -> ts.getStartDateTime().isAfter(afterTime))
                        .sorted(java.util.Comparator.comparing(PackingStaffTimesheet::getStartDateTime))
                        .collect(Collectors.toList()))
                .onItem()
                .invoke(list -> log.debug("\u2139\ufe0f Found {} newer timesheet(s) for staff {} after {}", list.size(), packingStaffNumber, afterTime))
                .onFailure()
                .invoke(err -> log.error("\u274c Failed to get newer timesheets for staff {} after {} in session {}: {}",
                        packingStaffNumber, afterTime, packingSessionId, err.getMessage(), err));
    }

}
