/*
 * Dependency-injection factory that turns a clock provider into a SchedulerConfig, with create and
 * provideSchedulerConfig as static entry points.
 */
package transport.scheduling;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Supplies the SchedulerConfig that SchedulerConfigModule builds from the clock obtained on
 * each get().
 */
public final class SchedulerConfigFactory implements Factory<SchedulerConfig> {
    private final Provider<Clock> clockProvider;

    public SchedulerConfigFactory(Provider<Clock> clockProvider) {
        this.clockProvider = clockProvider;
    }

    public static SchedulerConfig provideSchedulerConfig(Clock clock) {
        // checkNotNull turns a null config from the module into an immediate exception with this
        // message, so get() never returns null.
        return Preconditions.checkNotNull(SchedulerConfigModule.provideSchedulerConfig(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchedulerConfigFactory create(Provider<Clock> clockProvider) {
        return new SchedulerConfigFactory(clockProvider);
    }

    @Override
    public SchedulerConfig get() {
        // A fresh clock value is requested from the provider on every call; nothing is cached
        // here.
        return provideSchedulerConfig(this.clockProvider.get());
    }
}
