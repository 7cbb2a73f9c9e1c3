/*
 * Handles a request to clock a staff member in at a grader station. It closes any timesheets the
 * requested start conflicts with, builds log-in and log-out grader messages (LIOs), and either
 * publishes one merged message per station or hands them back to the caller. perform parses the
 * request and snapshots which staff each station held. It then runs processClockInRequest, which
 * either closes timesheets superseded by a newer clock-in, or clocks the staff out elsewhere
 * through processClockOut and then adds the clock-in LIO. perform groups the results per station,
 * merges them, rewrites their state masks, fills names by staff lookups and publishes or defers
 * each station in turn. The returnLIOs field and the message data map are shared by every step;
 * perform resets the field at its start.
 */
package za.co.pelbeto.staff.server.actions.clockin;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Multi;
import io.smallrye.mutiny.Uni;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaff;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.messaging.client.graders.LogInOutGraderMessage;
import za.co.pelbeto.server.scoping.internal.StationLIOs;
import za.co.pelbeto.server.services.IStaffService;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Each instance carries per-call state in returnLIOs, which perform replaces with a new list at
 * its start.
 */
@StaffActionable(value = StaffAction.RequestClockIn)
@Log4j2
public class RequestClockInAction extends DefaultStaffAction<RequestClockInAction>
{
    /**
     * Reactive entry point: a synchronous exception thrown while perform parses the request or
     * builds its chain becomes a failed Uni, so callers get a single error path.
     */
    @Override
    public Uni<Void> performReactive(Mutiny.Session session)
    {
        // The data map of this message is replaced with a HashMap copy inside perform before any
        // key is changed.
        var serverMessage = ensureServerMessage(null);
        try
        {
            return perform(session, serverMessage);
        }
        catch (Exception e)
        {
            return Uni.createFrom().failure(e);
        }
    }

    /**
     * Receives every outgoing per-station message with comPort and txMessage in its data; the
     * result of publish is not awaited, so perform's Uni does not wait for delivery.
     */
    @Inject
    @Named(value = "AddPriorityMessage")
    private VertxEventPublisher<UWEServerMessage> addPriorityMessagePublisher;
    /**
     * Collects LIOs for a caller that asked for returnLIOs. processClockOut appends each log-out
     * LIO here and resolves to this same list, and the deferred branch in perform appends each
     * merged per-station message. Read it only after perform's Uni completes, because perform
     * replaces it at the start.
     */
    @Getter
    @Setter
    @Accessors(chain = true)
    private List<LogInOutGraderMessage> returnLIOs = new ArrayList<>();

    /**
     * Needs staffNumber, stationNumber and startTime in the data map. A missing key throws
     * NullPointerException from toString and a non-numeric number throws NumberFormatException,
     * both before any Uni exists, so performReactive reports them as a failure.
     */
    public Uni<Void> perform(Mutiny.Session session, UWEServerMessage message) throws Exception
    {
        log.info("\ud83d\udd04 Processing request clock in action");
        // Capture the caller's original preference for returning LIOs.
        // If the caller requested returnLIOs=true, defer per-station publishing until all nested work completes.
        // Make the incoming message data mutable
        message.setData(new HashMap<>(message.getData()));

        // String.valueOf lets a Boolean true or the text true in any case count as true; a missing
        // key or any other value gives false. It is read before the next step overwrites the key
        // and later decides between publishing and deferring.
        final boolean initialReturnLIOs = Boolean.parseBoolean(String.valueOf(message.getData().getOrDefault("returnLIOs", "false")));
        // Ensure nested calls collect LIOs instead of publishing them directly.
        message.getData().put("returnLIOs", true);
        // Track any LIOs returned and compute merged results at the end
        returnLIOs = new ArrayList<>();

        // Works on the text form, so both 42 and "42" give 42; setStaffMemberNumber keeps it for
        // the log line in processClockInRequest.
        Integer staffId = Integer.valueOf(message.getData().get("staffNumber")
                .toString());
        setStaffMemberNumber(staffId);

        Integer stationNumber = Integer.parseInt(message.getData().get("stationNumber")
                .toString());
        // Accepts an offset date-time, a local date-time or a bare clock time, as
        // parseFlexibleOffsetDateTime explains; blank text gives null.
        OffsetDateTime atTime = parseFlexibleOffsetDateTime(message.getData().get("startTime")
                .toString());
        // atTime becomes the endTime of the base clock-out message, while originalStartTime drives
        // the timesheet queries and the clock-out-elsewhere endTime.
        OffsetDateTime originalStartTime = atTime;
        OffsetDateTime endTime = OffsetDateTime.now().plusYears(2);
        boolean endTimeWasSet = false;
        // The enterprise, the GraderSystem system and its identity token are resolved in sequence,
        // because each lookup needs the previous result. The system and token are passed down to
        // the farm lookup and to every nested action. This packing session comes from
        // getSystemPackingSessionId and feeds only the snapshot; processClockInRequest reloads one
        // by the message's own packing session id.
        return enterpriseService.getEnterprise(session, BootConfigServer.applicationName)
                                .chain(enterprise ->
                                               IActivityMasterService.getISystem(session, "GraderSystem", enterprise)
                                                                     .chain(system ->
                                                                                    IActivityMasterService.getISystemToken(session, "GraderSystem", enterprise)
                                                                                                          .chain(identityToken ->
                                                                                                                         packingSessionService.getSession(session, getSystemPackingSessionId())
                                                                                                                                              .chain(packingSession -> {
                      // Snapshot only stations which existed on the packing session when we started so that
                      // sparse maps (only present stations) do not produce placeholder entries.
                      Map<Integer, Integer[]> originalStationStates = new HashMap<>();
                      // One catch covers the whole loop, so an exception on a later station keeps
                      // the stations recorded so far and drops the rest.
                      try
                      {
                          for (za.co.pelbeto.client.graders.Station<?> st : packingSession.getStations())
                          {
                              // The array index is the slot (0..4); downstream code treats a
                              // positive value as the staff number holding that slot at this
                              // session.
                              Integer[] arr = st.getStaffLoggedIn(packingSession.getId());
                              Integer[] copy;
                              // A station with no slot array is recorded as five -1 entries, which
                              // every later check treats as empty.
                              if (arr == null)
                              {
                                  copy = new Integer[]{-1, -1, -1, -1, -1};
                              }
                              else
                              {
                                  // Works on a new array padded to at least five slots, so later
                                  // mask handling never touches the station's own array;
                                  // Arrays.copyOf pads an Integer array with null, e.g. [7, 3]
                                  // becomes [7, 3, null, null, null].
                                  copy = Arrays.copyOf(arr, Math.max(5, arr.length));
                              }
                              // Keyed by station number, the same key the destination branch uses
                              // with getOrDefault when it composes masks.
                              originalStationStates.put(st.getStationNumber(), copy);
                          }
                      } catch (Throwable ignored)
                      {
                          // defensive: if snapshot fails, leave empty and downstream logic will rely on maps
                          log.warn("Could not snapshot station states: {}", ignored.getMessage());
                      }
                      // Make the snapshot available to downstream actions via the message data for correct per-slot origin
                      try
                    {
                        // Stored as the live map so processClockInRequest can find each staff
                        // member's original slot and the publish step can refill names; those
                        // readers also accept a List per station instead of an Integer array.
                        message.getData().put("originalStationStates", originalStationStates);
                    } catch (Throwable ignored)
                    {
                    }

                      // lioMessages holds every LIO from the nested clock-out and clock-in work in
                      // the order produced, with clock-outs ahead of the clock-in.
                      return processClockInRequest(session, message, staffId, stationNumber, atTime, originalStartTime, endTime, endTimeWasSet, system, identityToken)
                              .chain(lioMessages -> {
                                  // Compose all LIOs coming back from nested actions into per-station combined messages and publish them once
                                  final za.co.pelbeto.server.scoping.internal.StationLIOs stationLIOs = new za.co.pelbeto.server.scoping.internal.StationLIOs();
                                  for (LogInOutGraderMessage lioMessage : lioMessages)
                                  {
                                      // Groups by graderNumber minus one, so grader 1 is filed
                                      // under key 0; that key is compared with the requested
                                      // stationNumber and, plus one, is the fallback grader number
                                      // when publishing.
                                      stationLIOs.addMessage(lioMessage.getGraderNumber() - 1, lioMessage);
                                  }
                                  // Build a single Uni chain that publishes all station messages sequentially so
                                  // the publish happens after any work produced by nested actions.
                                  java.util.List<Integer> stations = stationLIOs.getAffectedStations();
                                  // Starts from a completed Uni and appends one step per station,
                                  // so stations publish one after another and each waits for the
                                  // previous station's lookups and publish.
                                  io.smallrye.mutiny.Uni<Void> publishChain = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                  for (final Integer stn : stations) {
                                      java.util.List<LogInOutGraderMessage> stationLIO = stationLIOs.getMessages(stn);
                                      // A station key without messages adds no step at all.
                                      if (stationLIO == null || stationLIO.isEmpty()) continue;

                                      // Everything inside runs only when the chain is subscribed,
                                      // so the override lists below see the message data as
                                      // processClockInRequest left it, including any
                                      // forceSourceMaskStations it added.
                                      publishChain = publishChain.chain(() -> {
                                          // A station counts as source when its grader key equals
                                          // the requested stationNumber; the two caller lists
                                          // below can override that.
                                          boolean sourceStation = stn.equals(stationNumber);
                                          // allow caller-provided lists of station numbers to force non-source or source masking
                                          try {
                                              // Entries may be numbers or numeric strings; a parse
                                              // failure silently abandons the rest of this list.
                                              Object fns = message.getData().get("forceNonSourceMaskStations");
                                              if (fns instanceof java.util.Collection<?>) {
                                                  for (Object o2 : (java.util.Collection<?>) fns) {
                                                      int v = (o2 instanceof Number) ? ((Number)o2).intValue() : Integer.parseInt(String.valueOf(o2));
                                                      if (v == stn) { sourceStation = false; break; }
                                                  }
                                              }
                                          } catch (Throwable ignored) {}
                                          try {
                                              // Checked after the non-source list, so a station
                                              // named in both ends up as source.
                                              // processClockInRequest adds the requested station
                                              // here when it closes timesheets for a newer
                                              // clock-in.
                                              Object fss = message.getData().get("forceSourceMaskStations");
                                              if (fss instanceof java.util.Collection<?>) {
                                                  for (Object o2 : (java.util.Collection<?>) fss) {
                                                      int v = (o2 instanceof Number) ? ((Number)o2).intValue() : Integer.parseInt(String.valueOf(o2));
                                                      if (v == stn) { sourceStation = true; break; }
                                                  }
                                              }
                                          } catch (Throwable ignored) {}

                                          // sort by uid position and merge
                                          java.util.List<LogInOutGraderMessage> ordered = new java.util.ArrayList<>(stationLIO);
                                          // Sorts by uidPosition ascending with null positions
                                          // last, e.g. positions [2, null, 0] sort to [0, 2,
                                          // null]; the first message becomes the base the others
                                          // merge into.
                                          ordered.sort((a, b) -> {
                                              Integer ua = a.getUidPosition();
                                              Integer ub = b.getUidPosition();
                                              if (ua == null && ub == null) return 0;
                                              if (ua == null) return 1;
                                              if (ub == null) return -1;
                                              return Integer.compare(ua, ub);
                                          });
                                          // combined is the first message object itself, so the
                                          // merge, mask rewrites and name setters below change
                                          // that instance, which is also still an element of
                                          // lioMessages.
                                          LogInOutGraderMessage combined = ordered.get(0);
                                          for (int idx = 1; idx < ordered.size(); idx++) {
                                              try {
                                                  // merge receives the source flag, so its result can
                                                  // differ between source and destination stations; a
                                                  // merge that throws leaves that message out of
                                                  // combined and the loop continues.
                                                  combined.merge(ordered.get(idx), sourceStation);
                                              } catch (Exception e) {
                                                  // best effort
                                              }
                                          }

                                          // Stays a completed Uni unless the source branch assigns
                                          // its name-lookup chain.
                                          io.smallrye.mutiny.Uni<Void> finalFill = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                          if (sourceStation) {
                                              // Any per-slot 2 in the merged mask marks this as a logout operation.
                                              boolean logoutOperation = false;
                                              // Scans only the first five slots for an absolute
                                              // value of 2. One such slot makes the whole source
                                              // message a logout, which turns off the 3/4
                                              // normalisation below and makes refilled slots 3
                                              // instead of 1.
                                              try {
                                                  Integer[] mk = combined.getStateMask();
                                                  if (mk != null) {
                                                      for (int i = 0; i < Math.min(5, mk.length); i++) {
                                                          int v = (mk[i] == null) ? 0 : Math.abs(mk[i]);
                                                          if (v == 2) { logoutOperation = true; break; }
                                                      }
                                                  }
                                              } catch (Throwable ignored) {}

                                              // Every slot becomes non-negative and nulls become
                                              // 0. Login example: [3, 0, -1, null, 4] has no 2, so
                                              // it becomes [1, 0, 1, 0, 2]. Logout example: [2, 3,
                                              // 0, 0, 0] keeps its values.
                                              Integer[] mask = combined.getStateMask();
                                              if (mask != null) {
                                                  for (int i = 0; i < mask.length; i++) {
                                                      Integer v = mask[i];
                                                      if (v == null) mask[i] = 0;
                                                      else {
                                                          int val = Math.abs(v);
                                                          if (!logoutOperation) {
                                                              // For login operations, normalise internal markers (3 -> 1, 4 -> 2)
                                                              if (val == 3) val = 1;
                                                              else if (val == 4) val = 2;
                                                          }
                                                          mask[i] = val;
                                                      }
                                                  }
                                                  combined.setStateMask(mask);
                                              }

                                              // A caller-supplied uidPosition replaces the one
                                              // taken from the first sorted message; an unparsable
                                              // value is ignored and the merged value kept.
                                              try {
                                                  Object up = message.getData().get("uidPosition");
                                                  if (up != null) {
                                                      combined.setUidPosition(Integer.parseInt(up.toString()));
                                                  }
                                              } catch (Exception ignored) {}

                                              // PRE-FILL original names (from originalStationStates) into combined before publish,
                                              // but only for slots which are currently empty (mask == 0).
                                              io.smallrye.mutiny.Uni<Void> fillRemainingNames = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                              try {
                                                  // Reads the snapshot back from message data, so
                                                  // either an Integer array or a List of values per
                                                  // station is handled.
                                                  Object ossObj = message.getData().get("originalStationStates");
                                                  if (ossObj instanceof java.util.Map<?, ?>) {
                                                      java.util.Map<?, ?> ossMap = (java.util.Map<?, ?>) ossObj;
                                                      Object arrObj = ossMap.get(stn);
                                                      if (arrObj == null) arrObj = ossMap.get(stn.intValue());
                                                      Integer[] orig = null;
                                                      if (arrObj instanceof Integer[]) orig = (Integer[]) arrObj;
                                                      else if (arrObj instanceof java.util.List<?>) {
                                                          java.util.List<?> list = (java.util.List<?>) arrObj;
                                                          // A List is converted to at least five slots, with
                                                          // non-numeric or missing entries as -1 so they count
                                                          // as empty, e.g. [4, "x"] becomes [4, -1, -1, -1,
                                                          // -1].
                                                          orig = new Integer[Math.max(5, list.size())];
                                                          for (int i = 0; i < orig.length; i++) {
                                                              Object v = i < list.size() ? list.get(i) : null;
                                                              orig[i] = v instanceof Number ? ((Number)v).intValue() : -1;
                                                          }
                                                      }
                                                      if (orig != null) {
                                                          // Fetched from the injector here because the lookups
                                                          // run later, inside the Uni chain.
                                                          za.co.pelbeto.server.services.IStaffService<?> staffService = IGuiceContext.get(za.co.pelbeto.server.services.IStaffService.class);
                                                          // ensure combined mask exists
                                                          if (combined.getStateMask() == null || combined.getStateMask().length < 5) combined.setStateMask(new Integer[]{0,0,0,0,0});
                                                          // A mask that was absent or shorter than five has
                                                          // just been replaced by five zeros, dropping its old
                                                          // values, so every slot 0..4 can be indexed.
                                                          for (int i = 0; i < Math.min(5, orig.length); i++) {
                                                              final int slotIdx = i; // slot index 0..4
                                                              try {
                                                                  Integer curMask = combined.getStateMask()[slotIdx];
                                                                  if (curMask != null && curMask != 0) continue; // already present in the incoming message
                                                                  Integer staffNum = orig[slotIdx];
                                                                  // Only a positive original staff number is refilled;
                                                                  // slots holding -1 or null stay 0.
                                                                  if (staffNum == null || staffNum <= 0) continue;
                                                                  // Update only the combined in-memory message/mask.
                                                                  Integer[] cm = combined.getStateMask();
                                                                  if (cm != null) {
                                                                      // Recomputed on the already normalised mask, so a
                                                                      // login mask whose 4 became 2 counts as logout here.
                                                                      // Example: [4, 0, 0, 0, 0] normalises to [2, 0, 0,
                                                                      // 0, 0], and a refilled slot 1 is then set to 3.
                                                                      boolean logoutOpLocal = false;
                                                                      try {
                                                                          for (int mi = 0; mi < Math.min(5, cm.length); mi++) {
                                                                              int mv = cm[mi] == null ? 0 : Math.abs(cm[mi]);
                                                                              if (mv == 2) { logoutOpLocal = true; break; }
                                                                          }
                                                                      } catch (Throwable ignored) {}
                                                                      cm[slotIdx] = (logoutOpLocal) ? 3 : 1;
                                                                  }
                                                                  final Integer sid = staffNum;
                                                                  // The mask change above happens at once, but each
                                                                  // name lookup is only appended to
                                                                  // fillRemainingNames. The lookups run one at a time
                                                                  // in slot order when finalFill is subscribed, and a
                                                                  // null staff result leaves that person unset.
                                                                  fillRemainingNames = fillRemainingNames.chain(() -> staffService.getStaff(session, sid).invoke(resolved -> {
                                                                      if (resolved != null) {
                                                                          switch (slotIdx) {
                                                                              case 0: combined.setPerson1(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                              case 1: combined.setPerson2(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                              case 2: combined.setPerson3(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                              case 3: combined.setPerson4(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                              case 4: combined.setPerson5(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                              default: break;
                                                                          }
                                                                      }
                                                                  }).replaceWithVoid());
                                                              } catch (Throwable ignored) {}
                                                          }
                                                      }
                                                  }
                                              } catch (Throwable ignored) {}

                                              // Additional behaviour: for any slots that were marked as logout (value 2)
                                              // on the combined mask, try to populate the original names.
                                              io.smallrye.mutiny.Uni<Void> fillLogoutNamesSrc = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                              try {
                                                  // Same snapshot parsing as the empty-slot pass, read
                                                  // again for the logout pass.
                                                  Object ossObj2 = message.getData().get("originalStationStates");
                                                  if (ossObj2 instanceof java.util.Map<?, ?>) {
                                                      java.util.Map<?, ?> ossMap2 = (java.util.Map<?, ?>) ossObj2;
                                                      Object arrObj2 = ossMap2.get(stn);
                                                      if (arrObj2 == null) arrObj2 = ossMap2.get(stn.intValue());
                                                      Integer[] orig2 = null;
                                                      if (arrObj2 instanceof Integer[]) orig2 = (Integer[]) arrObj2;
                                                      else if (arrObj2 instanceof java.util.List<?>) {
                                                          java.util.List<?> list2 = (java.util.List<?>) arrObj2;
                                                          orig2 = new Integer[Math.max(5, list2.size())];
                                                          for (int i = 0; i < orig2.length; i++) {
                                                              Object v = i < list2.size() ? list2.get(i) : null;
                                                              orig2[i] = v instanceof Number ? ((Number)v).intValue() : -1;
                                                          }
                                                      }
                                                      if (orig2 != null) {
                                                          za.co.pelbeto.server.services.IStaffService<?> staffService = IGuiceContext.get(za.co.pelbeto.server.services.IStaffService.class);
                                                          if (combined.getStateMask() == null || combined.getStateMask().length < 5) combined.setStateMask(new Integer[]{0,0,0,0,0});
                                                          for (int i = 0; i < Math.min(5, orig2.length); i++) {
                                                              final int slotIdx = i;
                                                              try {
                                                                  Integer curMask2 = combined.getStateMask()[slotIdx];
                                                                  // The empty-slot loop has already run and only
                                                                  // writes 1 or 3 into slots that were 0, so the slots
                                                                  // picked here are exactly those left at 2 after
                                                                  // normalisation.
                                                                  if (curMask2 == null || Math.abs(curMask2) != 2) continue; // only do for logout slots
                                                                  Integer staffNum2 = orig2[slotIdx];
                                                                  if (staffNum2 == null || staffNum2 <= 0) continue;
                                                                  final Integer sid2 = staffNum2;
                                                                  // Puts the original occupant's short name and RFID
                                                                  // on a logout slot; the mask value stays 2.
                                                                  fillLogoutNamesSrc = fillLogoutNamesSrc.chain(() -> staffService.getStaff(session, sid2).invoke(resolved2 -> {
                                                                      if (resolved2 != null) {
                                                                          switch (slotIdx) {
                                                                              case 0: combined.setPerson1(resolved2.getShortName(), resolved2.getRFIDHex(), false); break;
                                                                              case 1: combined.setPerson2(resolved2.getShortName(), resolved2.getRFIDHex(), false); break;
                                                                              case 2: combined.setPerson3(resolved2.getShortName(), resolved2.getRFIDHex(), false); break;
                                                                              case 3: combined.setPerson4(resolved2.getShortName(), resolved2.getRFIDHex(), false); break;
                                                                              case 4: combined.setPerson5(resolved2.getShortName(), resolved2.getRFIDHex(), false); break;
                                                                              default: break;
                                                                          }
                                                                      }
                                                                  }).replaceWithVoid());
                                                              } catch (Throwable ignored) {}
                                                          }
                                                      }
                                                  }
                                              } catch (Throwable ignored) {}
                                              // final chain: run the empty-slot fill, then the logout-slot fill
                                              io.smallrye.mutiny.Uni<Void> fillLogoutNamesSrcFinal = fillLogoutNamesSrc;
                                              // Neither chain has run yet; composing them here
                                              // makes all empty-slot lookups finish before any
                                              // logout-slot lookup starts.
                                              finalFill = fillRemainingNames.chain(() -> fillLogoutNamesSrcFinal);
                                          } else {
                                              // For destination stations, compose the mask so unchanged present slots become a plain "3" (present/unchanged)
                                              // Use the snapshot captured at the start of processing to decide presence. If any slot was flagged as logged-out (4),
                                              // preserve that logout in the combined mask and try to fill the corresponding original person's names.
                                              Integer[] original = originalStationStates.getOrDefault(stn, new Integer[]{-1,-1,-1,-1,-1});
                                              // The snapshot used here is the local map, not
                                              // message data. A station missing from it counts as
                                              // all empty, so only slots flagged 2 or 4 survive
                                              // composition.
                                              Integer[] current = combined.getStateMask();
                                              // Always exactly five slots, whatever the length of
                                              // the merged mask.
                                              Integer[] composed = new Integer[5];
                                              for (int i = 0; i < 5; i++) {
                                                  // A missing, short or null mask slot counts as 0,
                                                  // and signs are dropped.
                                                  int cur = (current == null || i >= current.length || current[i] == null) ? 0 : Math.abs(current[i]);
                                                  boolean wasLoggedIn = (original != null && i < original.length && original[i] != null && original[i] > 0);
                                                  // Example: snapshot [5, -1, 9, -1, -1] and current
                                                  // mask [0, 0, 2, 0, 1] give [3, 0, 4, 0, 0]; the 1
                                                  // in slot 4 is dropped because nobody held that slot
                                                  // at the start.
                                                  if (cur == 2 || cur == 4) {
                                                      // preserve logged-out flag
                                                      composed[i] = 4;
                                                  } else if (wasLoggedIn) {
                                                      composed[i] = 3;
                                                  } else {
                                                      composed[i] = 0;
                                                  }
                                              }
                                              combined.setStateMask(composed);
                                              // Per-station logout policy: when a slot is marked logged-out (4), resolve original names asynchronously
                                              try {
                                                  za.co.pelbeto.server.services.IStaffService<?> staffService = IGuiceContext.get(za.co.pelbeto.server.services.IStaffService.class);
                                                  io.smallrye.mutiny.Uni<Void> fillLogoutNames = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                                  for (int i = 0; i < 5; i++) {
                                                      if (composed[i] != null && composed[i] == 4) {
                                                          Integer staffNum = original != null && i < original.length ? original[i] : null;
                                                          final int slotIdx = i;
                                                          if (staffNum != null && staffNum > 0) {
                                                              fillLogoutNames = fillLogoutNames.chain(() -> staffService.getStaff(session, staffNum).invoke(resolved -> {
                                                                  if (resolved != null) {
                                                                      switch (slotIdx) {
                                                                          case 0: combined.setPerson1(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                          case 1: combined.setPerson2(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                          case 2: combined.setPerson3(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                          case 3: combined.setPerson4(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                          case 4: combined.setPerson5(resolved.getShortName(), resolved.getRFIDHex(), false); break;
                                                                          default: break;
                                                                      }
                                                                  }
                                                              }).replaceWithVoid());
                                                          }
                                                      }
                                                  }
                                                  finalFill = fillLogoutNames;
                                              } catch (Throwable ignored) {
                                              }
                                          }

                                          // non-source stations skip the name lookups
                                          if (!sourceStation) {
                                              finalFill = io.smallrye.mutiny.Uni.createFrom().voidItem();
                                          }

                                          // Publishing or deferral waits for the name lookups, so
                                          // the message carries the resolved names. A failed
                                          // lookup fails this station's step, and no later station
                                          // in publishChain runs.
                                          return finalFill.chain(() -> {
                                              // publish per-station combined message: if caller requested returnLIOs, defer publishing until outermost
                                              boolean defer = initialReturnLIOs;

                                              // Deferral depends only on the caller's original
                                              // flag, not on the true value perform wrote into the
                                              // data map; deferred messages join the shared
                                              // returnLIOs list.
                                              if (defer) {
                                                  // Instead of publishing here, collect the combined message for the caller.
                                                  returnLIOs.add(combined);
                                                  return io.smallrye.mutiny.Uni.createFrom().voidItem();
                                              }

                                              // A new outgoing message takes the request's fields
                                              // through populate with SET_IF_ABSENT; comPort and
                                              // txMessage are added to its data below.
                                              UWEServerMessage pm = new UWEServerMessage();
                                              UweServerMessagePropagation.populate(message, pm, PropagationPolicy.SET_IF_ABSENT);

                                              // Prefer a ComPort present on the combined message or on original message payloads.
                                              Object existingComPort = combined.getComPort() != null ? combined.getComPort() : (message.getData() != null ? message.getData().get("comPort") : null);
                                              // A comPort on the merged message wins over one in
                                              // the request data. With either present the message
                                              // is published at once and no farm lookup happens.
                                              if (existingComPort != null) {
                                                  pm.getData().put("comPort", existingComPort);
                                                  pm.getData().put("txMessage", combined);
                                                  // Publish without blocking on potentially slow farm/server lookups.
                                                  addPriorityMessagePublisher.publish(pm);
                                                  return io.smallrye.mutiny.Uni.createFrom().voidItem();
                                              }

                                              // Best-effort: try to resolve a server connection for this grader. If none found, publish the combined message anyway.
                                              final int graderNumber = combined.getGraderNumber() != null ? combined.getGraderNumber() : stn + 1;
                                              // Otherwise the farm and packing shed named in the
                                              // request are searched for the server owning this
                                              // grader, to find a comPort. graderNumber falls back
                                              // to the station key plus one, e.g. key 2 means
                                              // grader 3.
                                              return farmService.getFarm(session, message.getFarmId(), system, identityToken)
                                                                .invoke(farm2 -> {
                                                                    // A missing farm or packing shed skips only the
                                                                    // comPort search; the publish step after it still
                                                                    // runs.
                                                                    if (farm2 == null) return;
                                                                    za.co.pelbeto.client.packshed.PackingShed<?> ps2 = farm2.getPackingShed(message.getPackshedId());
                                                                    if (ps2 == null) return;
                                                                    za.co.pelbeto.client.graders.Server target = null;
                                                                    // Takes the first server in list order that owns a
                                                                    // grader with this number; later servers are not
                                                                    // searched.
                                                                    for (za.co.pelbeto.client.graders.Server srv : ps2.getServers()) {
                                                                        for (za.co.pelbeto.client.graders.Grader g : srv.getGraders()) {
                                                                            if (g.getGraderNumber() != null && g.getGraderNumber() == graderNumber) {
                                                                                target = srv;
                                                                                break;
                                                                            }
                                                                        }
                                                                        if (target != null) break;
                                                                    }
                                                                    // The comPort is written both onto the merged
                                                                    // message and into the outgoing data; without a
                                                                    // connection neither is set and the message goes out
                                                                    // without one.
                                                                    if (target != null && target.getConnection() != null) {
                                                                        int cp = target.getConnection().getComPort();
                                                                        combined.setComPort(cp);
                                                                        pm.getData().put("comPort", cp);
                                                                    }
                                                                })
                                                                .invoke(() -> {
                                                                    // Runs after the search even when no comPort was
                                                                    // found; if getFarm fails, this step is skipped and
                                                                    // nothing is published for this station.
                                                                    pm.getData().put("txMessage", combined);
                                                                    addPriorityMessagePublisher.publish(pm);
                                                                })
                                                                .replaceWithVoid();
                                          });
                                      });
                                  }
                                  // Emits the original lioMessages once every station step
                                  // finishes; perform then drops them with replaceWithVoid, so a
                                  // deferring caller reads results from returnLIOs.
                                  return publishChain.replaceWith(lioMessages);
                               });
                                                                              })))).replaceWithVoid();

    }

    /**
     * Tries three formats in order and returns the first that parses; the last two are read in the
     * JVM default zone and converted to a UTC offset.
     */
    private OffsetDateTime parseFlexibleOffsetDateTime(String input)
    {
        final String trimmed = input == null
                ? null
                : input.trim();
        // Null or blank input yields null instead of an exception.
        if (trimmed == null || trimmed.isEmpty()) return null;
        try
        {
            // An ISO offset date-time keeps its own offset, with no conversion to UTC.
            return OffsetDateTime.parse(trimmed);
        }
        catch (Exception e1)
        {
            try
            {
                // An ISO local date-time without an offset is read as wall time in the system
                // default zone, then shifted to the same instant at UTC.
                final LocalDateTime ldt = LocalDateTime.parse(trimmed);
                final ZonedDateTime zdt = ldt.atZone(ZoneId.systemDefault());
                return zdt.withZoneSameInstant(ZoneId.of("UTC"))
                          .toOffsetDateTime();
            }
            catch (Exception e2)
            {
                try
                {
                    // A bare time such as 7:05 or 07:05:30 (one or two hour digits, seconds
                    // optional) is placed on today's date in the default zone. With a +02:00 zone,
                    // 7:05 becomes 05:05 at offset Z.
                    final DateTimeFormatter fmt = DateTimeFormatter.ofPattern("H:mm[:ss]");
                    final LocalTime lt = LocalTime.parse(trimmed, fmt);
                    final java.time.LocalDate today = java.time.LocalDate.now(ZoneId.systemDefault());
                    return ZonedDateTime.of(today, lt, ZoneId.systemDefault())
                                        .withZoneSameInstant(ZoneId.of("UTC"))
                                        .toOffsetDateTime();
                }
                catch (Exception e3)
                {
                    // When all three parses fail, this reports error index 0 with the trimmed
                    // text; the earlier parse exceptions are not attached.
                    throw new DateTimeParseException("Unparseable date/time", trimmed, 0);
                }
            }
        }
    }

    /**
     * Has two outcomes. If the staff member already has a clock-in newer than the requested start,
     * only this station's timesheets from that start are closed at the newer start, and their
     * log-out LIOs are returned without any clock-in LIO. Otherwise open timesheets at other
     * stations are clocked out, and the clock-in LIO is appended after their LIOs.
     */
    private Uni<List<LogInOutGraderMessage>> processClockInRequest(Mutiny.Session session, UWEServerMessage message, Integer staffId, Integer stationNumber, OffsetDateTime atTime, OffsetDateTime originalStartTime, OffsetDateTime endTime, boolean endTimeWasSet, ISystems<?, ?> system, UUID... identityToken)
    {
        // Reloads the packing session by the message's packing session id; its id scopes every
        // timesheet query below.
        return packingSessionService.getSession(session, message.getPackingSessionId())
                                    .chain(packingSession -> {
                   IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                   // getStaffEnabled must complete before the staff lookup starts, and its result
                   // is discarded.
                   return staffService.getStaffEnabled(session).chain(_ignore -> resolvePackingStaff(session, staffService, staffId)).chain(packingStaff -> {

                       log.info("\ud83d\udd0d Checking logged in for staff [{}] on session [{}]", getStaffMemberNumber(), packingSession);

                       // Use a temp message for the base clock-out when prior sessions are found.

                       UWEServerMessage baseMsg = new UWEServerMessage();

                       // baseMsg is the template for every clock-out below. It takes the request's
                       // fields and gets its staff number from the resolved record, which is
                       // -10111 for the fallback placeholder.
                       UweServerMessagePropagation.populate(message, baseMsg, PropagationPolicy.SET_IF_ABSENT);

                       baseMsg.getData()
                              .put("stationNumber", stationNumber);

                       baseMsg.getData()
                              .put("staffNumber", packingStaff.getStaffId());

                       baseMsg.setStaffNumber(packingStaff.getStaffId());

                       // endTime is the requested start, so a clock-out elsewhere ends where the
                       // new clock-in begins; the newer-clock-in path replaces it for each
                       // timesheet.
                       baseMsg.getData()
                              .put("endTime", atTime.format(DateTimeFormatter.ISO_DATE_TIME));

                       // If a newer clock-in exists after the requested time, close this session's timesheets
                       // at that point; otherwise check other stations.

                       return timesheetService.getStaffNewerClockInAfterTime(session, packingSession.getId(), staffId, originalStartTime)
                                              .chain(newerList -> {

                                                  // A null or empty result means no newer clock-in and
                                                  // falls through to the clock-out-elsewhere path.
                                                  if (newerList != null && !newerList.isEmpty())
                                                  {

                                                      // Only the first result is used, and its start
                                                      // becomes the end of every closed timesheet, so the
                                                      // query's ordering decides which newer clock-in
                                                      // counts.
                                                      PackingStaffTimesheet newer = newerList.get(0);

                                                      OffsetDateTime newerStart = newer.getStartDateTime();

                                                      // Fetches this station's timesheets for the staff
                                                      // member from the requested start; with none, this
                                                      // branch resolves to an empty list and still
                                                      // produces no clock-in.
                                                      return timesheetService.getStaffTimeSheets(session, packingSession.getId(), staffId, stationNumber, originalStartTime)
                                                                             .chain(tsList -> {

                                                                                 if (tsList != null && !tsList.isEmpty())
                                                                                 {

                                                                                     // Collect affected stations (from our own clock-out) and ensure they are
                                                                                     // treated as SOURCE masks so mixed logout(2)/login(3) slots are normalized
                                                                                     try
                                                                                 {
                                                                                         // Existing entries may be numbers or numeric
                                                                                         // strings. The HashSet drops duplicates, so the
                                                                                         // requested station appears once, and the resulting
                                                                                         // list is written back for the publish step in
                                                                                         // perform to read.
                                                                                         Set<Integer> set = new HashSet<>();
                                                                                         Object ex = message.getData().get("forceSourceMaskStations");
                                                                                         if (ex instanceof java.util.Collection<?>)
                                                                                         {
                                                                                             for (Object o3 : (java.util.Collection<?>) ex)
                                                                                             {
                                                                                                 if (o3 instanceof Number) set.add(((Number) o3).intValue());
                                                                                                 else if (o3 != null) set.add(Integer.parseInt(o3.toString()));
                                                                                             }
                                                                                         }
                                                                                         // inject current station so this login scenario receives source masking
                                                                                         set.add(stationNumber);
                                                                                         message.getData().put("forceSourceMaskStations", new java.util.ArrayList<>(set));
                                                                                     } catch (Throwable ignored) {}

                                                                                     // Files clock-out LIOs by grader key, so the
                                                                                     // returned list comes out grouped by station rather
                                                                                     // than in timesheet order.
                                                                                     final StationLIOs collector = new StationLIOs();

                                                                                     // transformToUniAndConcatenate closes the timesheets
                                                                                     // one at a time in list order; one failure stops the
                                                                                     // rest and fails the whole result.
                                                                                     return Multi.createFrom().iterable(tsList)

                                                                                                 .onItem().transformToUniAndConcatenate(ts -> {

                                                                                                     // Close the timesheet by putting the clockout bits at the new in time.

                                                                                                     ts.setEndDateTime(newerStart);

                                                                                                     // Each timesheet gets a new message built from
                                                                                                     // baseMsg, whose endTime is then set to the newer
                                                                                                     // clock-in's start.
                                                                                                     UWEServerMessage m2 = new UWEServerMessage();

                                                                                                     UweServerMessagePropagation.populate(baseMsg, m2, PropagationPolicy.SET_IF_ABSENT);

                                                                                                     m2.getData()
                                                                                                       .put("endTime", newerStart.format(DateTimeFormatter.ISO_DATE_TIME));

                                                                                                     // Removes any clockOutElsewhere key;
                                                                                                     // checkStaffClockedInElsewhere sets that key to true
                                                                                                     // on its own clock-outs.
                                                                                                     m2.getData()
                                                                                                       .remove("clockOutElsewhere");

                                                                                                     // Before clocking out, determine which original slot this staff belonged to at this station

                                                                                                     // and pass that origin uidPosition so the grader LIO structure anchors the change in the correct slot.

                                                                                                     try
                                                                                                 {
                                                                                                         // Finds the timesheet's station in the snapshot
                                                                                                         // taken by perform, and uses the first slot holding
                                                                                                         // this staff number as uidPosition. For example,
                                                                                                         // snapshot [8, 15, -1, -1, -1] and staff 15 give
                                                                                                         // uidPosition 1; no match leaves uidPosition unset.
                                                                                                         Object ossObj = message.getData().get("originalStationStates");
                                                                                                         if (ossObj instanceof java.util.Map<?, ?>) {
                                                                                                             java.util.Map<?, ?> ossMap = (java.util.Map<?, ?>) ossObj;
                                                                                                             Object arrObj = ossMap.get(ts.getStationNumber());
                                                                                                             if (arrObj == null) arrObj = ossMap.get(ts.getStationNumber().intValue());
                                                                                                             Integer[] orig = null;
                                                                                                             if (arrObj instanceof Integer[]) orig = (Integer[]) arrObj;
                                                                                                             else if (arrObj instanceof java.util.List<?>) {
                                                                                                                 java.util.List<?> list = (java.util.List<?>) arrObj;
                                                                                                                 orig = new Integer[Math.max(5, list.size())];
                                                                                                                 for (int i = 0; i < orig.length; i++) {
                                                                                                                     Object v = i < list.size() ? list.get(i) : null;
                                                                                                                     orig[i] = v instanceof Number ? ((Number)v).intValue() : -1;
                                                                                                                 }
                                                                                                             }
                                                                                                             if (orig != null) {
                                                                                                                 int uidPos = -1;
                                                                                                                 for (int i = 0; i < Math.min(5, orig.length); i++) {
                                                                                                                     Integer v = orig[i];
                                                                                                                     if (v != null && v.intValue() == staffId.intValue()) {
                                                                                                                         uidPos = i;
                                                                                                                         break;
                                                                                                                     }
                                                                                                                 }
                                                                                                                 if (uidPos >= 0) m2.getData().put("uidPosition", uidPos);
                                                                                                             }
                                                                                                         }
                                                                                                     } catch (Throwable ignored) {}

                                                                                                     // Propagate the station-level original snapshot to the clock-out message.
                                                                                                     if (message.getData().containsKey("originalStationStates")) m2.getData().put("originalStationStates", message.getData().get("originalStationStates"));

                                                                                                     // Passes the timesheet's own station, its start and
                                                                                                     // the newly set end. lios is what processClockOut
                                                                                                     // resolves to, the shared returnLIOs field; null
                                                                                                     // entries are skipped and each other entry is filed
                                                                                                     // under its grader number minus one.
                                                                                                     return processClockOut(session, m2, staffId, ts, ts.getStationNumber(), ts.getStartDateTime(), ts.getEndDateTime(), system, identityToken)
                                                                                                             .invoke(lios -> {

                                                                                                        if (lios != null) {
                                                                                                            for (LogInOutGraderMessage l : lios) {
                                                                                                                if (l == null) continue;
                                                                                                                collector.addMessage(l.getGraderNumber() - 1, l);
                                                                                                            }
                                                                                                        }
                                                                                                    }).replaceWithVoid();

                                                                                                 })

                                                                                                 .toUni()

                                                                                                 .replaceWith(() -> {

                                                                                                     // Flattens station by station, in the order
                                                                                                     // getAffectedStations reports them.
                                                                                                     List<LogInOutGraderMessage> out = new ArrayList<>();

                                                                                                     for (Integer st : collector.getAffectedStations())

                                                                                                         out.addAll(collector.getMessages(st));

                                                                                                     return out;

                                                                                                 });

                                                                                 }

                                                                                 // Reached when tsList is null or empty.
                                                                                 return Uni.createFrom()

                                                                                           .item(java.util.Collections.<LogInOutGraderMessage>emptyList());

                                                                             })

                                                                             .chain(priorCloseLios -> Uni.createFrom()

                                                                                                         .item(priorCloseLios));

                                                  }

                      // No newer clock-ins for this staff, check other open sessions and perform the
                      // existing clockout+request behavior, then proceed to clock-in at requested time
                      return checkStaffClockedInElsewhere(session, baseMsg, packingSession, staffId, originalStartTime, system, identityToken).chain(lios -> {
                                                                                 // Runs only after every clock-out elsewhere has
                                                                                 // finished, so their LIOs sit ahead of the clock-in
                                                                                 // LIOs in the result.
                                                                                 try
                                                                                     {
                              // A ClockInAction from the injector produces the log-in LIOs, using
                              // a new message that carries the requested station and staff number.
                              var cia = IGuiceContext.get(ClockInAction.class);
                              var lioMsg = new UWEServerMessage();
                              UweServerMessagePropagation.populate(message, lioMsg, PropagationPolicy.SET_IF_ABSENT);
                              lioMsg.getData().put("stationNumber", stationNumber);
                              lioMsg.getData().put("staffNumber", staffId);
                              // Stays null unless the request supplied a parsable uidPosition.
                              Integer uidPos = null;
                              try
                          {
                                  Object up = message.getData()
                                                                                                                        .get("uidPosition");
                                  if (up != null)
                                  {
                                      uidPos = Integer.parseInt(up.toString());
                                  }
                              } catch (Exception ignored)
                              {
                              }
                              cia.setServerMessage(lioMsg);
                              return cia.getLogInLio(session, lioMsg, stationNumber, staffId, uidPos, true, true, system, identityToken)
                                        .map(lll -> {
                                    // Puts the clock-out LIOs first (a null list counts as none),
                                    // then the clock-in LIOs; perform regroups them by station
                                    // afterwards.
                                    final List<LogInOutGraderMessage> all = new ArrayList<>();
                                    if (lios != null)
                                    {
                                        all.addAll(lios);
                                    }
                                    all.addAll(lll);
                                    return all;
                                });
                          } catch (Exception e)
                          {
                              log.error("\u274c Error preparing Clock-In LIO after clock-out: {}", e.getMessage(), e);
                              return Uni.createFrom().failure(e);
                                                          }
                                                      });
                                                  });
                                    });
                });
    }

    /**
     * Resolves in three steps. A record found by getStaff is used as is. For id -10111 only, the
     * service's no-staff member is used, or else a new placeholder named Unallocated. Any other
     * missing id fails with IllegalStateException naming that id.
     */
    private Uni<PackingStaff> resolvePackingStaff(Mutiny.Session session, IStaffService<?> staffService, Integer staffId)
    {
        return staffService.getStaff(session, staffId)
                           .chain(ps -> {
                               if (ps != null)
                               {
                                   return Uni.createFrom()
                                             .item(ps);
                               }
                               // Only allow fallback for the reserved no-staff id (-10111). Any other missing
                               // staff id is treated as an error.
                               if (staffId != null && staffId == -10111)
                               {
                                   return staffService.getNoStaffMember(session)
                                                      .chain(ns -> {
                                                          if (ns != null)
                                                          {
                                                              return Uni.createFrom()
                                                                        .item(ns);
                                                          }
                                                          PackingStaff placeholder = new PackingStaff().setStaffId(-10111)
                                                                                                       .setFirstName("Unallocated")
                                                                                                       .setLastName("");
                                                          return Uni.createFrom().item(placeholder);
                                                      });
                               }
                               return Uni.createFrom().failure(new IllegalStateException("Cannot find staff. ID: " + staffId));
                           });
    }

    /**
     * Clocks one timesheet out through ClockOutAction and then runs RequestClockOutAction for it,
     * strictly in that order. It resolves to the shared returnLIOs field, so the result holds
     * every LIO collected so far in this perform run, not only this timesheet's.
     */
    private Uni<List<LogInOutGraderMessage>> processClockOut(Mutiny.Session session, UWEServerMessage message, Integer staffId, PackingStaffTimesheet staffTimesheet, Integer stationNumber, OffsetDateTime originalStartTime, OffsetDateTime endTime, ISystems<?, ?> system, UUID... identityToken)
    {
        ClockOutAction clockOutAction = IGuiceContext.get(ClockOutAction.class);
        // Overwrites stationNumber in the passed message with the timesheet's station before
        // ClockOutAction reads it; every caller passes a message built for this one timesheet.
        message.getData().put("stationNumber", staffTimesheet.getStationNumber());
        clockOutAction.setServerMessage(message);

        // Decide clock-out behavior based on caller preference. If caller asked for LIO payloads, we request
        // the clock-out action to return LIO messages (via getLogOutLio) and collect them here. Otherwise
        // execute a full clock-out.
        final boolean returnLIOsFlag = Boolean.parseBoolean(message.getData()
                                                                   .getOrDefault("returnLIOs",
                                                                                 "false")
                                                                   .toString());

        // The flag is read from this clock-out message's data and defaults to false when the key
        // is absent, so only a true value present in this message selects the LIO path.
        Uni<Void> clockOutChain;

        // With the flag off, ClockOutAction.perform does the full clock-out and nothing is added
        // to returnLIOs.
        if (!returnLIOsFlag)
        {
            try
            {
                clockOutChain = clockOutAction.perform(session, message);
            } catch (Exception e)
            {
                log.error("\u274c Error performing clock out action: {}", e.getMessage(), e);
                return Uni.createFrom().failure(e);
            }
        }
        else
        {
            try
            {
                // Collect the log-out LIO for the caller.
                clockOutChain = clockOutAction.getLogOutLio(session, message, staffTimesheet.getStationNumber(), staffId, false, true, system, identityToken)
                                              .chain(cla -> {
                                                  // The log-out LIO goes into the shared returnLIOs
                                                  // field, not into a local list.
                                                  returnLIOs.add(cla);
                                                  return Uni.createFrom().voidItem();
                                              });
            } catch (Exception e)
            {
                log.error("\u274c Error getting log out LIO: {}", e.getMessage(), e);
                return Uni.createFrom().failure(e);
            }
        }

        // After producing LIOs (or persisting the clock-out), perform the RequestClockOutAction
        // for this staff member's timesheet.
        return clockOutChain.chain(() -> {
                                // Runs only after the clock-out chain succeeds; its message
                                // carries the timesheet object itself under timeSheet, together
                                // with station and staff number.
                                RequestClockOutAction requestClockOutAction = IGuiceContext.get(RequestClockOutAction.class);
                                UWEServerMessage requestClockOutMessage = new UWEServerMessage();
                                UweServerMessagePropagation.populate(message, requestClockOutMessage, PropagationPolicy.SET_IF_ABSENT);
                                requestClockOutMessage.getData()
                                                      .put("stationNumber", staffTimesheet.getStationNumber());
                                requestClockOutMessage.getData()
                                                      .put("staffNumber", staffId);
                                // Provide the timesheet to the request action
                                requestClockOutMessage.getData()
                                                      .put("timeSheet", staffTimesheet);
                                requestClockOutAction.setServerMessage(requestClockOutMessage);
                                try
                            {
                                    // A synchronous exception from perform becomes a failed Uni,
                                    // so the surrounding chain fails instead of throwing.
                                    return requestClockOutAction.perform(session, requestClockOutMessage);
                                } catch (Exception e)
                                {
                                    log.error("\u274c Error performing request clock out action: {}", e.getMessage(), e);
                                    return Uni.createFrom().failure(e);
                                }
                            })
                            .chain(() -> {
                                UWEServerMessage requestClockOutMessage = new UWEServerMessage();
                                UweServerMessagePropagation.populate(message, requestClockOutMessage, PropagationPolicy.SET_IF_ABSENT);
                                requestClockOutMessage.getData()
                                                      .put("timeSheetId", staffTimesheet.getId());
                                requestClockOutMessage.getData()
                                                      .put("stationNumber", stationNumber);
                                requestClockOutMessage.getData()
                                                      .put("staffNumber", staffId);
                                requestClockOutMessage.getData()
                                                      .put("startTime", originalStartTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                if (endTime != null)
                                {
                                    requestClockOutMessage.getData()
                                                          .put("endTime", endTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                }
                                else
                                {
                                    requestClockOutMessage.getData()
                                                          .remove("endTime");
                                }
                                // Return the collected LIOs.
                                return Uni.createFrom().item(returnLIOs);
                            });
    }

    /**
     * Each timesheet the query returns for this staff member at another station gets its end set
     * to now and is clocked out through processClockOut, one at a time. Each clock-out message
     * carries endTime equal to the requested start and clockOutElsewhere set to true. The results
     * are appended into one ArrayList, and an empty query gives an empty list.
     */
    private Uni<List<LogInOutGraderMessage>> checkStaffClockedInElsewhere(Mutiny.Session session, UWEServerMessage message, PackingSession<?> packingSession, Integer staffId, OffsetDateTime originalStartTime, ISystems<?, ?> system, UUID... identityToken)
    {
        return timesheetService.getStaffEarliestClockInAtAnotherStation(session, packingSession.getId(), staffId, originalStartTime)
                               .chain(staffClockedInSomewhereElse -> {
                                   return Multi.createFrom()
                                               .iterable(staffClockedInSomewhereElse)
                                               .onItem()
                                               .transformToUniAndConcatenate(packingStaffTimesheet -> {
                                                   // The timesheet object's end is the current time,
                                                   // which differs from the endTime placed in the
                                                   // message whenever the requested start is not the
                                                   // present moment.
                                                   packingStaffTimesheet.setEndDateTime(OffsetDateTime.now());
                                                   UWEServerMessage serverMessage = new UWEServerMessage();
                                                   UweServerMessagePropagation.populate(message, serverMessage, PropagationPolicy.SET_IF_ABSENT);
                                                   serverMessage.getData()
                                                                .put("endTime", originalStartTime.format(DateTimeFormatter.ISO_DATE_TIME));
                                                   serverMessage.getData()
                                                                .put("clockOutElsewhere", true);
                                                   // processClockOut resolves to the shared returnLIOs
                                                   // list, and collect appends each of those results
                                                   // with addAll.
                                                   return processClockOut(session, serverMessage, staffId, packingStaffTimesheet, packingStaffTimesheet.getStationNumber(), packingStaffTimesheet.getStartDateTime(), packingStaffTimesheet.getEndDateTime(), system, identityToken);
                                               })
                                               .collect().in(ArrayList<LogInOutGraderMessage>::new, List::addAll);
                               });

    }


}
