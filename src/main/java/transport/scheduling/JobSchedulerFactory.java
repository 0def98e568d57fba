/*
 * Builds a WorkScheduler from four injected dependencies, with the static create and
 * provideJobScheduler open to callers that hold providers or ready values instead of a factory
 * instance. Whatever JobSchedulerModule returns is checked for null before it leaves this class.
 */
package transport.scheduling;

import android.content.Context;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Factory for JobScheduler. Each get() looks up the context, event store, config and clock,
 * then has JobSchedulerModule build the scheduler.
 */
public final class JobSchedulerFactory implements Factory<WorkScheduler> {
    /**
     * Providers are only read inside get(), one value from each per call.
     */
    private final Provider<Context> contextProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<SchedulerConfig> configProvider;
    private final Provider<Clock> clockProvider;

    public JobSchedulerFactory(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> configProvider, Provider<Clock> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.configProvider = configProvider;
        this.clockProvider = clockProvider;
    }

    public static JobSchedulerFactory create(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider, Provider<SchedulerConfig> configProvider, Provider<Clock> clockProvider) {
        return new JobSchedulerFactory(contextProvider, eventStoreProvider, configProvider, clockProvider);
    }

    public static WorkScheduler provideJobScheduler(Context context, EventStore eventStore, SchedulerConfig schedulerConfig, Clock clock) {
        // A null result from JobSchedulerModule is not passed on: checkNotNull throws with this
        // message, so callers of get() never receive null.
        return Preconditions.checkNotNull(JobSchedulerModule.provideJobScheduler(context, eventStore, schedulerConfig, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public WorkScheduler get() {
        // Values must follow provideJobScheduler's parameter order: context, event store, config,
        // clock.
        return provideJobScheduler(this.contextProvider.get(), this.eventStoreProvider.get(), this.configProvider.get(), this.clockProvider.get());
    }
}
