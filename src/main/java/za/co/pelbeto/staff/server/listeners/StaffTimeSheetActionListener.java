/*
 * Dispatches staff timesheet actions from the event bus to concrete action classes found by a
 * classpath scan. When the class loads, every class annotated with StaffActionable is expanded to
 * its concrete types and grouped by the StaffAction in its annotation. Each StaffUpdate message
 * opens one reactive transaction. Inside it, consume gets a fresh Guice instance of each class
 * bound to the message's action and copies the incoming action's fields onto it. The instances
 * then run in order, each through performTransactional and then performAfter, in the same session.
 * The caller gets "success" or a 500 failure once the transaction ends.
 */
package za.co.pelbeto.staff.server.listeners;

import com.google.inject.Inject;
import com.guicedee.client.IGuiceContext;
import com.guicedee.guicedinjection.GuiceContext;
import com.guicedee.vertx.VertxEventDefinition;
import com.guicedee.vertx.VertxEventOptions;

import io.github.classgraph.ClassInfo;
import io.smallrye.mutiny.Uni;
import io.vertx.core.eventbus.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.hibernate.reactive.mutiny.Mutiny;

import za.co.pelbeto.config.IUWESystem;
import za.co.pelbeto.constants.actions.StaffIdentifiableAction;
import za.co.pelbeto.constants.actions.UWEServerMessage;
import za.co.pelbeto.constants.enumerations.StaffAction;
import za.co.pelbeto.staff.server.StaffActionable;
import za.co.pelbeto.staff.server.actions.DefaultStaffAction;

/**
 * Listener responsible for converting timesheet-related staff actions into domain operations and
 * applying them transactionally. This class scans configured action implementations via the
 * {@link StaffActionable} annotation, binds them by {@link StaffAction}, and then routes incoming
 * {@link StaffIdentifiableAction} messages.
 */
@Log4j2
public class StaffTimeSheetActionListener implements IUWESystem {
    /**
     * The Actions.
     */
    protected static final Map<StaffAction, Set<Class<? extends StaffIdentifiableAction<?>>>> actions = new HashMap<>();

    static {
        // Runs once, when the class is first loaded, so the Guice scan result must already exist
        // by then; the map is filled here and only read afterwards.
        var sr = GuiceContext.instance()
                .getScanResult();
        var classesWithAnnotation = sr.getClassesWithAnnotation(StaffActionable.class);

        for (ClassInfo classInfo : classesWithAnnotation) {
            // An annotated interface or abstract class is replaced by its concrete
            // implementations, and each one's own StaffActionable value decides its action.
            var classes = getAllValidClasses(classInfo);

            for (Class<?> aClass : classes) {
                var fa = aClass.getAnnotation(StaffActionable.class);
                addActionClass(fa.value(), (Class<? extends StaffIdentifiableAction<?>>) aClass);
            }
        }
        // Logs each action-to-class binding at trace level so the final routing table can be
        // checked.
        actions.forEach((key, value) -> value.forEach(aClass -> log.trace("🔧 Action [ {}", key + "] configured to STIA [" + aClass.getCanonicalName() + "]")));
    }

    /**
     * Injection hook; performs no configuration.
     */
    @Inject
    void configure() {
    }

    /**
     * Gets all valid classes.
     *
     * @param classInfo the class info
     * @return the all valid classes
     */
    public static Set<Class<?>> getAllValidClasses(ClassInfo classInfo) {
        // A concrete class gives a set holding only itself. An abstract class gives its concrete
        // subclasses, and an interface gives its concrete implementers. A HashSet is used, so the
        // returned order is not defined.
        Set<Class<?>> classes = new HashSet<>();
        if (!classInfo.isInterface() && !classInfo.isAbstract()) {
            Class<?> aClass = classInfo.loadClass();
            classes.add(aClass);
        } else for (var subclass : !classInfo.isInterface() ? classInfo.getSubclasses() : classInfo.getClassesImplementing()) {
            if (!subclass.isAbstract() && !subclass.isInterface()) {
                classes.add(subclass.loadClass());
            }
        }
        return classes;
    }

    /**
     * Add action class.
     *
     * @param action the action
     * @param clazz  the clazz
     */
    @SuppressWarnings("unchecked")
    public static void addActionClass(StaffAction action, Class<? extends StaffIdentifiableAction<?>> clazz) {
        // The LinkedHashSet keeps classes in the order they were added and ignores the same class
        // added twice. Consume later runs the classes in exactly this order.
        actions.putIfAbsent(action, new LinkedHashSet<>());
        actions.get(action)
                .add(clazz);
    }

    /**
     * Handles a staff update event.
     *
     * @param message The server message
     */
    @VertxEventDefinition(value = "StaffUpdate",
            options = @VertxEventOptions(workerPool = "staff-timesheet-update-pool",
                    worker = true,
                    workerPoolSize = 1,
                    batchMax = 10))
    public Uni<Void> handleStaffUpdate(Message<StaffIdentifiableAction<?>> message) {
        log.trace("📋 Processing staff update event");
        // The body is the generic action as sent. It only carries the data; the concrete classes
        // in the map do the work.
        var fia = message.body();
        UWEServerMessage serverMessage = fia.getServerMessage();
        // A message without a server message fails at once with code 500 and never opens a
        // transaction. The returned Uni still completes normally.
        if (serverMessage == null) {
            log.error("❌ Null Server Message on StaffIdentifiableAction");
            message.fail(500, "Null Server Message on StaffIdentifiableAction");
            return Uni.createFrom().voidItem();
        }
        
        Mutiny.SessionFactory sessionFactory = IGuiceContext.get(Mutiny.SessionFactory.class);
        
        // All configured actions for this message share this one session and transaction.
        Uni<Void> task = sessionFactory.withTransaction((session) -> {
            try {
                // eventually runs its step after success or failure and keeps the original
                // outcome, so failures still reach withTransaction and roll it back.
                return consume(session, fia, serverMessage)
                        .onItem().invoke(() -> log.trace("✅ Successfully processed staff update event"))
                        .onFailure().invoke(error -> log.error("❌ Unable to process action", error))
                        .eventually(() -> Uni.createFrom().voidItem());
            } catch (Throwable e) {
                // A synchronous throw while building the pipeline is logged and turned into an
                // empty result, so the transaction completes and the reply below is "success".
                log.error("❌ Unable to process action", e);
                return Uni.createFrom()
                        .voidItem();
            }
        });
        
        // The reply is sent only after the transaction has finished, so the caller never sees
        // success for an uncommitted change.
        return task.onItem()
                .invoke(() -> message.reply("success"))
                .onFailure().invoke(err -> {
                    log.error("❌ Failed to process staff update event", err);
                    message.fail(500, "StaffUpdate - " + err.getMessage());
                });
    }

    /**
     * Consume a staff action.
     *
     * @param session the session
     * @param fia     the staff action
     * @param message the UWE server message
     */
    public Uni<Void> consume(Mutiny.Session session, StaffIdentifiableAction<?> fia, UWEServerMessage message) {
        log.trace("📋 Consuming staff action: {} with session: {}", fia.getStaffAction(), session.hashCode());

        try {
            var staffAction = fia.getStaffAction();
            // An action with no bound classes fails the whole pipeline, and the failure propagates
            // to the handler's 500 reply.
            var configured = actions.get(staffAction);
            if (configured == null || configured.isEmpty()) {
                log.error("❌ Action sent without a configured action specified for {}", staffAction);
                return Uni.createFrom().failure(new IllegalStateException("Action sent without a configured action specified for " + staffAction));
            }
            
            List<Uni<Void>> actionOperations = new ArrayList<>();
            
            for (Class<? extends StaffIdentifiableAction<?>> aClass : configured) {
                if (aClass == null) {
                    log.error("❌ Action sent without a configured action specified");
                    continue;
                }
                
                // Delegate to specific action implementation via Guice
                try {
                    // Guice gives a separate instance per class, and the incoming action's state
                    // is copied onto it field by field. The shared body object is never passed to
                    // the implementations.
                    var actualFia = IGuiceContext.get(aClass);
                    
                    actualFia.setStaffAction(fia.getStaffAction());
                    actualFia.setId(fia.getId());
                    actualFia.setDatafile(fia.getDatafile());
                    actualFia.setProperties(fia.getProperties());
                    actualFia.setServerMessage(fia.getServerMessage());
                    actualFia.setActionDateTime(fia.getActionDateTime());
                    
                    // Adding to the list only builds lazy Unis; nothing runs until the chain below
                    // is subscribed.
                    actionOperations.add(performTransactional(session, actualFia, message)
                            .chain(() ->{
                                actualFia.performAfter(session);
                                return Uni.createFrom().voidItem();
                            }));
                } catch (Throwable T) {
                    log.error("❌ Cannot execute action on class: {}", aClass.getCanonicalName(), T);
                    // If any class can't be created or set up, no action runs, because the
                    // operations built so far were never subscribed.
                    return Uni.createFrom().failure(T);
                }
            }
            
            if (actionOperations.isEmpty()) {
                return Uni.createFrom().voidItem();
            }
            
            // The list is folded into a sequence, so each operation starts only after the previous
            // one succeeds, and the first failure skips the rest. For classes A and B the order is
            // A perform, A performAfter, B perform, B performAfter.
            Uni<Void> chain = Uni.createFrom().voidItem();
            for (Uni<Void> op : actionOperations) {
                chain = chain.chain(() -> op);
            }
            
            return chain;
        } catch (Throwable T) {
            log.error("❌ Cannot execute action message: {}", message, T);
            return Uni.createFrom().failure(T);
        }
    }

    /**
     * Performs the action reactively within the given session.
     */
    Uni<Void> performTransactional(Mutiny.Session session, StaffIdentifiableAction<?> actualFia, UWEServerMessage message) throws Exception {
        log.trace("📋 Performing transactional operation for action: {} with session: {}",
                actualFia.getStaffAction(), session.hashCode());
        
        // Only DefaultStaffAction subclasses can run, because only they supply performReactive.
        // Any other type makes the pipeline fail with UnsupportedOperationException.
        if (actualFia instanceof DefaultStaffAction<?> dsa) {
            // Ensure the action has a server message
            if (dsa.getServerMessage() == null) {
                log.warn("⚠️ Action {} has no server message set; setting a default empty message and continuing",
                        actualFia.getClass().getSimpleName());
                // The missing server message is replaced with an empty one so performReactive can
                // run. This differs from the handler, which fails when the incoming message has
                // none.
                dsa.setServerMessage(new UWEServerMessage());
            }

            return dsa.performReactive(session)
                    .onItem().invoke(() -> log.debug("✅ Action performed successfully: {}", actualFia.getClass().getSimpleName()))
                    .onFailure().invoke(err -> log.error("❌ Failed to perform action: {}", actualFia.getClass().getSimpleName(), err));
        }
        
        return Uni.createFrom().failure(
                new UnsupportedOperationException("Only reactive DefaultStaffAction is supported by StaffTimeSheetActionListener")
        );
    }

    private UWEServerMessage serverMessage;

    /**
     * Gets server message.
     *
     * @return the server message
     */
    public UWEServerMessage getServerMessage() {
        return serverMessage;
    }

    /**
     * Sets server message.
     *
     * @param serverMessage the server message
     * @return this listener
     */
    public StaffTimeSheetActionListener setServerMessage(UWEServerMessage serverMessage) {
        this.serverMessage = serverMessage;
        return this;
    }
}
