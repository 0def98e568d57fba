package transport.scheduling;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.time.Clock;

/**
 * Stand-in for datatransport's SchedulingModule, whose provider method is package-private in the
 * served transport-runtime: the work scheduler is the runtime's own JobInfoScheduler.
 */
final class JobSchedulerModule {
    private JobSchedulerModule() {
    }

    static WorkScheduler provideJobScheduler(Context context, EventStore eventStore, SchedulerConfig config, Clock clock) {
        return new JobInfoScheduler(context, eventStore, config);
    }
}
