package transport.scheduling;

import inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import jobs.JobScheduler;

import persistence.EventStore;

import synchronization.WorkerRunner;

import backends.BackendRegistry;

import java.util.concurrent.Executor;

/**
 * Injection factory for EventScheduler. Every get() builds a new instance from fresh provider
 * lookups and caches nothing.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler> {
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendsProvider;
    private final Provider<JobScheduler> jobSchedulerProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<WorkerRunner> runnerProvider;

    public EventSchedulerFactory(Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<JobScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<WorkerRunner> runnerProvider) {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.runnerProvider = runnerProvider;
    }

    public static EventSchedulerFactory create(Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<JobScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<WorkerRunner> runnerProvider) {
        // Only wraps the providers; no dependency is looked up until get().
        return new EventSchedulerFactory(executorProvider, backendsProvider, jobSchedulerProvider, eventStoreProvider, runnerProvider);
    }

    /**
     * Builds the scheduler directly from ready instances, bypassing providers.
     */
    public static EventScheduler newEventScheduler(Executor executor, BackendRegistry backendRegistry, JobScheduler jobScheduler, EventStore eventStore, WorkerRunner workerRunner) {
        return new EventScheduler(executor, backendRegistry, jobScheduler, eventStore, workerRunner);
    }

    @Override
    public EventScheduler get() {
        // Providers are queried in the constructor's parameter order: executor, backends, job
        // scheduler, event store, runner.
        return newEventScheduler(this.executorProvider.get(), this.backendsProvider.get(), this.jobSchedulerProvider.get(), this.eventStoreProvider.get(), this.runnerProvider.get());
    }
}
