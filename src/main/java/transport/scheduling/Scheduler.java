package transport.scheduling;

import runtime.EventInternal;
import runtime.TransportContext;

import transport.ScheduleCallback;

/**
 * Accepts an event for a transport context; the outcome arrives through the callback rather than
 * as a return value.
 */
public interface Scheduler {
    void schedule(TransportContext transportContext, EventInternal eventInternal, ScheduleCallback callback);
}
