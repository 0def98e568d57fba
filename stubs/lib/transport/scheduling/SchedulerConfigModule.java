package transport.scheduling;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Stand-in for datatransport's SchedulingConfigModule, whose provider method is package-private
 * in the served transport-runtime: the runtime's default scheduler config on the given clock.
 */
final class SchedulerConfigModule {
    private SchedulerConfigModule() {
    }

    static SchedulerConfig provideSchedulerConfig(Clock clock) {
        return SchedulerConfig.getDefault(clock);
    }
}
