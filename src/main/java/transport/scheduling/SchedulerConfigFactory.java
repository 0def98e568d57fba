package transport.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Supplies the SchedulerConfig that SchedulerConfigModule builds from the settings obtained on
 * each get().
 */
public final class SchedulerConfigFactory implements Factory<SchedulerConfig> {
    private final Provider<Clock> settingsProvider;

    public SchedulerConfigFactory(Provider<Clock> settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    public static SchedulerConfig provideSchedulerConfig(Clock schedulerSettings) {
        // A null from the module throws NullPointerException here instead of reaching injected
        // consumers.
        return Preconditions.checkNotNull(SchedulerConfigModule.provideSchedulerConfig(schedulerSettings), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(Provider<Clock> settingsProvider) {
        return new SchedulerConfigFactory(settingsProvider);
    }

    @Override
    public SchedulerConfig get() {
        return provideSchedulerConfig(this.settingsProvider.get());
    }
}
