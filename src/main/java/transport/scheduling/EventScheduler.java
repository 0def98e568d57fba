package transport.scheduling;

import jobs.JobScheduler;

import synchronization.WorkerRunner;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import transport.ScheduleCallback;

import runtime.EventInternal;
import runtime.TransportContext;
import runtime.TransportRuntime;

import backends.BackendRegistry;
import backends.TransportBackend;

import persistence.EventStore;

/**
 * Handles scheduling off the caller's thread. On the executor it looks up the backend, decorates
 * the event, persists it, schedules a job, then reports through the callback.
 */
public class EventScheduler implements Scheduler {
    private final Executor executor;
    private final BackendRegistry backends;
    private final JobScheduler jobScheduler;
    private final EventStore eventStore;
    private final WorkerRunner runner;

    /**
     * The logger is named after TransportRuntime, so its output shares that logger.
     */
    private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());

    public EventScheduler(Executor executor, BackendRegistry backends, JobScheduler jobScheduler, EventStore eventStore, WorkerRunner runner) {
        this.executor = executor;
        this.backends = backends;
        this.jobScheduler = jobScheduler;
        this.eventStore = eventStore;
        this.runner = runner;
    }

    /**
     * Work run by the runner: the decorated event is stored, then a job is scheduled for its
     * context.
     */
    private Object persistAndSchedule(TransportContext transportContext, EventInternal eventInternal) {
        this.eventStore.persist(transportContext, eventInternal);
        this.jobScheduler.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(final TransportContext transportContext, final ScheduleCallback callback, final EventInternal eventInternal) {
        try {
            TransportBackend backend = this.backends.get(transportContext.getBackendName());
            // An unregistered backend fails the callback with IllegalArgumentException, and
            // nothing is stored.
            if (backend == null) {
                String template = "Transport backend '%s' is not registered";
                Object[] args = new Object[1];
                args[0] = transportContext.getBackendName();
                String message = String.format(template, args);
                logger.warning(message);
                callback.onResult(new IllegalArgumentException(message));
                return;
            }
            // The backend's decorated event, not the original, is what gets persisted.
            final EventInternal decorated = backend.decorate(eventInternal);
            runner.run(() -> persistAndSchedule(transportContext, decorated));
            // Success is reported only after runner.run returns normally. Any exception from
            // lookup, decoration or persistence goes to the callback instead.
            callback.onResult(null);
        } catch (Exception e) {
            logger.warning("Error scheduling event " + e.getMessage());
            callback.onResult(e);
        }
    }

    @Override
    public void schedule(final TransportContext transportContext, final EventInternal eventInternal, final ScheduleCallback callback) {
        // Returns at once; the callback runs later on the executor's thread.
        this.executor.execute(() -> scheduleEvent(transportContext, callback, eventInternal));
    }
}
