/*
 * Schedules transport events off the caller's path: schedule hands each event to the executor,
 * whose task looks up the backend named by the event's context, lets that backend decorate the
 * event, then stores it and schedules work for its context inside the synchronization guard's
 * critical section. The outcome goes to the callback, as null on success or as the exception
 * otherwise.
 */
package transport.scheduling;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements Scheduler {
    private final Executor executor;
    private final BackendRegistry backends;
    private final WorkScheduler jobScheduler;
    private final EventStore eventStore;
    private final SynchronizationGuard runner;

    /**
     * Warnings are logged under the TransportRuntime class name, not this class.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    public EventScheduler(Executor executor, BackendRegistry backends, WorkScheduler jobScheduler, EventStore eventStore, SynchronizationGuard runner) {
        this.executor = executor;
        this.backends = backends;
        this.jobScheduler = jobScheduler;
        this.eventStore = eventStore;
        this.runner = runner;
    }

    /**
     * Stores the event, then schedules work for its context; it returns null only so it can serve
     * as the value-returning body passed to runCriticalSection.
     */
    private Object persistAndSchedule(TransportContext transportContext, EventInternal eventInternal) {
        this.eventStore.persist(transportContext, eventInternal);
        this.jobScheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(final TransportContext transportContext, final TransportScheduleCallback callback, final EventInternal eventInternal) {
        try {
            TransportBackend backend = this.backends.get(transportContext.getBackendName());
            // An unknown backend name is not thrown; it is logged and handed to the callback as an
            // IllegalArgumentException naming the backend.
            if (backend == null) {
                String template = "Transport backend '%s' is not registered";
                Object[] args = new Object[1];
                args[0] = transportContext.getBackendName();
                String message = String.format(template, args);
                logger.warning(message);
                callback.onSchedule(new IllegalArgumentException(message));
                return;
            }
            // The event returned by the backend's decorate, not the one passed in, is what gets
            // persisted.
            final EventInternal decorated = backend.decorate(eventInternal);
            runner.runCriticalSection(() -> persistAndSchedule(transportContext, decorated));
            // Success is reported only after runCriticalSection returns normally. Any exception from
            // lookup, decoration or persistence goes to the callback instead.
            callback.onSchedule(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void schedule(final TransportContext transportContext, final EventInternal eventInternal, final TransportScheduleCallback callback) {
        // Only submits the work; lookup, decoration and storage all happen inside the executor's
        // task.
        this.executor.execute(() -> scheduleEvent(transportContext, callback, eventInternal));
    }
}
