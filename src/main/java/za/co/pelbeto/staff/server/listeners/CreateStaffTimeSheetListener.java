/*
 * Handles a request to clock up to five staff members in at one station of a packing session. The
 * event handler opens a transaction and runs consume, which resolves the farm, the enterprise, the
 * GraderSystem system and token, and the packing session before processing each staff ID one after
 * another. Staff logged in at a different station are clocked out there and then clocked in here,
 * and each action is recorded in a shared list. When every staff step has finished, a summary of
 * those actions is published, but only if the current time falls inside the requested timesheet
 * window.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.guicedee.activitymaster.fsdm.client.services.IActivityMasterService;
import com.guicedee.activitymaster.fsdm.client.services.builders.warehouse.systems.ISystems;
import com.guicedee.client.IGuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventPublisher;

import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.client.farms.Farm;
import za.co.pelbeto.client.graders.Station;
import za.co.pelbeto.client.session.PackingSession;
import za.co.pelbeto.client.staff.PackingStaffTimesheet;
import za.co.pelbeto.config.BootConfigServer;
import za.co.pelbeto.constants.actions.PropagationPolicy;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.actions.UweServerMessagePropagation;
import za.co.pelbeto.server.services.IStaffService;

/**
 * Listener for creating staff timesheets in the Hibernate Reactive environment.
 * Handles staff clock-in/clock-out operations for packing stations.
 */
@Log4j2
public class CreateStaffTimeSheetListener extends DefaultStaffListener {

  @Inject
  @Named("StaffUpdate")
  private VertxEventPublisher<StaffIdentifiableAction<?>> staffUpdatePublisher;

  /**
   * Receives the summary message built after all staff have been processed; nothing is published
   * when the window check fails or when any earlier step fails.
   */
  @Inject
  @Named("UID.TimesheetProcessed")
  private VertxEventPublisher<UWEServerMessage> uidTimesheetProcessedPublisher;

  /**
   * Replies "success" only after the transaction completes; on any failure it answers with code
   * 500 and the error text prefixed by the event name.
   */
  @VertxEventDefinition("CreateTimesheetRequestListener")
  public Uni<Void> handleCreateTimesheetRequest(Message<UWEServerMessage> event) {
    log.info("\ud83d\udd14 Create timesheet request event received");

    // Get session factory and create session
    Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
    // All reads and writes for one request share this transaction, so a failure in any staff step,
    // a parse error or a missing entity rolls back every timesheet change made earlier in the same
    // request.
    return sessionFactory.withTransaction(session -> {
      UWEServerMessage message = event.body();
      log.debug("\ud83c\udfdb\ufe0f Processing create timesheet request with session: {}", session.hashCode());
      return consume(session, message);
    }).onItem().invoke(() -> event.reply("success"))
        .onFailure().invoke(err -> {
          log.error("\u274c Failed to process create timesheet request event", err);
          event.fail(500, "CreateTimesheetRequestListener - " + err.getMessage());
        });
  }

  /**
   * Consumes a message to create a staff timesheet.
   *
   * @param session The Mutiny session for database operations
   * @param message The message containing timesheet creation request data
   * @return A Uni that completes when the operation is done
   */
  @Override
  public Uni<Void> consume(Mutiny.Session session, UWEServerMessage message) {
    log.debug("\ud83d\udccb Processing timesheet creation for farm ID: {}", message.getFarmId());

    // The farm is looked up first because every timesheet create or update below is tied to it.
    return getFarmWithEnterpriseChain(session, message)
        .chain(farm -> {
          if (farm == null) {
            log.error("\u274c Farm not found for ID: {}", message.getFarmId());
            return Uni.createFrom().failure(new IllegalStateException("Farm not found"));
          }

          return processWithContext(session, message, farm);
        })
        .onItem().invoke(() -> log.trace("\u2705 Successfully processed timesheet creation"))
        .onFailure().invoke(err -> log.error("\u274c Error processing timesheet creation", err))
        .replaceWithVoid();
  }

  /**
   * Processes a staff timesheet creation or update request.
   *
   * @param session The Mutiny session
   * @param message The message containing timesheet data
   * @param farm    The farm associated with the timesheet
   */
  private Uni<Void> processWithContext(Mutiny.Session session,
                                       UWEServerMessage message,
                                       Farm<?> farm) {
    // Get system context and tokens
    return enterpriseService
        .getEnterprise(session, BootConfigServer.applicationName)
        .chain(ent -> IActivityMasterService
                .getISystem(session, "GraderSystem", ent)
                .chain(sys -> IActivityMasterService
                        .getISystemToken(session, "GraderSystem", ent)
                        .chain(tok -> packingSessionService.getSession(session, message.getPackingSessionId())
                                .chain(packingSession -> {
                                  // A missing packing session fails the whole request, because
                                  // stations and existing timesheets are looked up through it.
                                  if (packingSession == null) {
                                    log.error("\u274c Packing session not found for ID: {}", message.getPackingSessionId());
                                    return Uni.createFrom().failure(new IllegalStateException("Packing session not found"));
                                  }
                                  // Get staff selection from message
                                  Map<String, Object> staffMap = message.getData();
                                  List<String> staffIds = (List<String>) staffMap.get("staffIds");
                                  // An absent or empty list ends the request normally with no
                                  // timesheet changes and no summary publish, so the caller still
                                  // receives "success".
                                  if (staffIds == null || staffIds.isEmpty()) {
                                    log.warn("\u26a0\ufe0f No staff IDs provided in the request");
                                    return Uni.createFrom().voidItem();
                                  }
                                  // Enforce max 5 staff
                                  if (staffIds.size() > 5) {
                                    log.warn("\u26a0\ufe0f Staff selection exceeds limit ({}). Trimming to 5.", staffIds.size());
                                    // Only the first five IDs in their given order are kept; for
                                    // example, seven IDs keep indices 0 to 4 and drop the last
                                    // two. The sublist is copied into a new list so the result
                                    // does not depend on the original list.
                                    staffIds = new java.util.ArrayList<>(staffIds.subList(0, 5));
                                  }
                                  // Extract station number from data
                                  Integer stationNumber = Integer.valueOf(message.getData().get("stationNumber").toString());
                                  // The station number must match a station of this packing
                                  // session; otherwise the request fails and nothing is written.
                                  Station<?> station = packingSession.getStation(stationNumber);
                                  if (station == null) {
                                    log.error("\u274c Station not found for number: {}", stationNumber);
                                    return Uni.createFrom().failure(new IllegalStateException("Station not found"));
                                  }
                                  // Prepare timesheet fields
                                  OffsetDateTime[] atHolder = new OffsetDateTime[]{null};
                                  OffsetDateTime[] endAtHolder = new OffsetDateTime[]{null};
                                  Object startStr = message.getData().get("startTime");
                                  Object endStr = message.getData().get("endTime");
                                  // Start and end times must be ISO offset date-time text. A blank
                                  // or missing value leaves the holder null, while unparsable text
                                  // fails the request and rolls back the transaction.
                                  try {
                                    if (startStr != null && !startStr.toString().isBlank()) atHolder[0] = OffsetDateTime.parse(startStr.toString());
                                  } catch (Exception e) {
                                    return Uni.createFrom().failure(e);
                                  }
                                  try {
                                    if (endStr != null && !endStr.toString().isBlank()) endAtHolder[0] = OffsetDateTime.parse(endStr.toString());
                                  } catch (Exception e) {
                                    return Uni.createFrom().failure(e);
                                  }
                                  // A missing start defaults to the moment of processing. A
                                  // missing end stays null, which leaves the new timesheet
                                  // open-ended.
                                  if (atHolder[0] == null) atHolder[0] = OffsetDateTime.now();
                                  // Clock staff out of any other station they are logged in at, then clock them in at this station
                                  java.util.List<java.util.Map<String, Object>> acted = new java.util.ArrayList<>();
                                  IStaffService<?> staffService = IGuiceContext.get(IStaffService.class);
                                  // Each staff step is chained onto this Uni, so the database
                                  // calls for each staff member run strictly one after another on
                                  // the single session instead of concurrently.
                                  Uni<Void> seq = Uni.createFrom().voidItem();
                                  // These final copies exist for the lambdas below; staffIds in
                                  // particular is reassigned when trimmed and so cannot be
                                  // captured directly.
                                  final ISystems<?, ?> sysFinal = sys;
                                  final java.util.UUID tokFinal = tok;
                                  final PackingSession<?> theSession = packingSession;
                                  final java.util.List<String> staffIdsFinal = staffIds;
                                  final OffsetDateTime[] atHolderRef = atHolder;
                                  final OffsetDateTime[] endAtHolderRef = endAtHolder;
                                  final Integer stationNumberFinal = stationNumber;
                                  final Station<?> stationFinal = station;

                                  int idx = 0;
                                  for (String sid : staffIdsFinal) {
                                    // The index is the position in the trimmed list and is
                                    // assigned before the lookup, so unknown staff still use up a
                                    // number; for example, the third ID gets uidIndex 2 even if
                                    // the second was not found.
                                    final int uidIndex = idx++;
                                    final String sidF = sid;
                                    // A malformed ID makes UUID.fromString throw inside the chain,
                                    // which turns into a failure that stops the remaining staff
                                    // and rolls back the transaction.
                                    seq = seq.chain(() -> staffService.getStaff(session, UUID.fromString(sidF))
                                        .chain(staff -> {
                                          // An unknown staff ID is skipped with a warning. It adds
                                          // no entry to the acted list and does not stop the other
                                          // IDs.
                                          if (staff == null) {
                                            log.warn("\u26a0\ufe0f Staff not found for ID: {}", sidF);
                                            return Uni.createFrom().voidItem();
                                          }
                                          // The timesheet found for this staff member in this
                                          // packing session at the start time, or null, decides
                                          // whether a clock-out happens first.
                                          return staffTimesheetService
                                              .isLoggedIn(session, theSession.getId(), staff.getStaffId(), atHolderRef[0])
                                              .chain(ts -> {
                                                Uni<Void> step = Uni.createFrom().voidItem();
                                                // Staff logged in at a different station are clocked
                                                // out there at the new start time. For example, a
                                                // staff member at station 2 who is sent to station 3
                                                // gets the station-2 timesheet ended at the start
                                                // time and a CLOCK_OUT_OTHER entry with station 2.
                                                if (ts != null && ts.getStationNumber() != null && !ts.getStationNumber().equals(stationNumberFinal)) {
                                                  Station<?> priorStation = theSession.getStation(ts.getStationNumber());
                                                  ts.setEndDateTime(atHolderRef[0]);
                                                  step = staffTimesheetService
                                                      .updateTimesheet(session, farm, staff, priorStation, theSession, ts, null, sysFinal, tokFinal)
                                                      .invoke(done -> {
                                                        java.util.Map<String, Object> a = new java.util.HashMap<>();
                                                        a.put("staffId", staff.getStaffId());
                                                        a.put("hex", staff.getRFIDHex());
                                                        a.put("uidIndex", uidIndex);
                                                        a.put("stationNumber", ts.getStationNumber());
                                                        a.put("action", "CLOCK_OUT_OTHER");
                                                        acted.add(a);
                                                      })
                                                      .replaceWithVoid();
                                                }
                                                // The prior timesheet is passed on, even after it
                                                // has been closed, so the next step can tell whether
                                                // the staff member is already at this station.
                                                return step.replaceWith(ts);
                                              })
                                              .chain(prior -> {
                                                // A staff member already logged in at this same
                                                // station gets no new timesheet and no acted entry,
                                                // which avoids a second open timesheet at one
                                                // station.
                                                if (prior != null && stationNumberFinal.equals(prior.getStationNumber())) {
                                                  return Uni.createFrom().voidItem();
                                                }
                                                PackingStaffTimesheet newTs = new PackingStaffTimesheet();
                                                newTs.setStationNumber(stationNumberFinal);
                                                newTs.setStartDateTime(atHolderRef[0]);
                                                // The end time is set only when the request supplied
                                                // one; otherwise the new timesheet stays open.
                                                if (endAtHolderRef[0] != null) {
                                                  newTs.setEndDateTime(endAtHolderRef[0]);
                                                }
                                                return staffTimesheetService
                                                    .createTimesheet(session, farm, staff, stationFinal, theSession, newTs, null, sysFinal, tokFinal)
                                                    .invoke(done -> {
                                                      java.util.Map<String, Object> a = new java.util.HashMap<>();
                                                      a.put("staffId", staff.getStaffId());
                                                      a.put("hex", staff.getRFIDHex());
                                                      a.put("uidIndex", uidIndex);
                                                      a.put("stationNumber", stationNumberFinal);
                                                      a.put("action", "CLOCK_IN_SOURCE");
                                                      acted.add(a);
                                                    })
                                                    .replaceWithVoid();
                                              });
                                        }));
                                  }
                                  // After processing staff, publish the summary if now is within the timesheet window
                                  return seq.invoke(() -> {
                                    // The window is checked against the time this runs, not the
                                    // time the request arrived. Since start was defaulted earlier,
                                    // only an explicit future start or a past end can suppress the
                                    // publish.
                                    java.time.OffsetDateTime now = java.time.OffsetDateTime.now();
                                    java.time.OffsetDateTime start = atHolderRef[0];
                                    java.time.OffsetDateTime end = endAtHolderRef[0];
                                    boolean withinWindow = true;
                                    if (start != null) {
                                      // For example, a start set ten minutes ahead means the
                                      // summary is not published, although the timesheets are
                                      // still written.
                                      if (now.isBefore(start)) withinWindow = false;
                                    }
                                    if (end != null) {
                                      // An end time already in the past means the summary is not
                                      // published, while the closed timesheets are still stored.
                                      if (now.isAfter(end)) withinWindow = false;
                                    }
                                    if (withinWindow) {
                                      UWEServerMessage out = new UWEServerMessage();
                                      // Fields from the incoming message are copied only where the
                                      // new message has no value yet, so the summary carries the
                                      // same identifying context as the request.
                                      UweServerMessagePropagation.populate(message, out, PropagationPolicy.SET_IF_ABSENT);
                                      out.getData().put("handoffType", "UIDTimesheetProcessed");
                                      out.getData().put("stationNumber", stationNumberFinal);
                                      // The list can be empty, for example when every staff member
                                      // was already at this station, and the summary is still
                                      // published in that case.
                                      out.getData().put("acted", acted);
                                      // The publish runs inside the transaction, before it commits
                                      // and before the reply to the original event.
                                      uidTimesheetProcessedPublisher.publish(out);
                                      log.info("\ud83d\udce4 Published UID.TimesheetProcessed for station {} (within timesheet window: start={}, end={})", stationNumberFinal, start, end);
                                    } else {
                                      log.info("\ud83d\udd52 Suppressing LIO publish: current time {} is outside the created timesheet window (start={}, end={}) for station {}", now, start, end, stationNumberFinal);
                                    }
                                  }).replaceWithVoid();
                                })
                        )
                )
        );
  }

  private Uni<Void> processStaffIds(Mutiny.Session session,
                                    UWEServerMessage message,
                                    List<String> staffIds,
                                    Station<?> station) {
    // Currently does nothing
    return Uni.createFrom().voidItem();
  }
}
