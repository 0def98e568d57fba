package gms.cert;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' status converter that TaskUtils hands to ResultCallback:
 * it turns a failed Status into the exception that fails the task.
 */
public interface Scheduler {

    ApiException convert(Status status);
}
