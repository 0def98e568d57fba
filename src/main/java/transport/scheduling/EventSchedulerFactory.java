/*
 * Dependency-injection factory for EventScheduler: it holds one provider per constructor
 * dependency, and each get() asks every provider for its current value and builds a new
 * EventScheduler from them. The static create wraps providers into a factory, while
 * newEventScheduler builds a scheduler straight from ready values.
 */
package transport.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
    /**
     * Providers are read only inside get(), so each call sees whatever they supply at that moment.
     */
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendsProvider;
    private final Provider<WorkScheduler> jobSchedulerProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<SynchronizationGuard> runnerProvider;

    public EventSchedulerFactory(Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> runnerProvider) {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.jobSchedulerProvider = jobSchedulerProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.runnerProvider = runnerProvider;
    }

    public static EventSchedulerFactory create(Provider<Executor> executorProvider, Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> jobSchedulerProvider, Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> runnerProvider) {
        return new EventSchedulerFactory(executorProvider, backendsProvider, jobSchedulerProvider, eventStoreProvider, runnerProvider);
    }

    /**
     * Returns a new scheduler on every call; nothing is cached.
     */
    public static EventScheduler newEventScheduler(Executor executor, BackendRegistry backendRegistry, WorkScheduler jobScheduler, EventStore eventStore, SynchronizationGuard workerRunner) {
        return new EventScheduler(executor, backendRegistry, jobScheduler, eventStore, workerRunner);
    }

    @Override
    public EventScheduler get() {
        // Values follow the constructor's order; since the five types all differ, a swapped
        // argument would fail to compile.
        return newEventScheduler(this.executorProvider.get(), this.backendsProvider.get(), this.jobSchedulerProvider.get(), this.eventStoreProvider.get(), this.runnerProvider.get());
    }
}
