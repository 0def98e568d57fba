package gms.cert;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' default status converter: a status that has a resolution
 * gives a ResolvableApiException, any other an ApiException (ApiExceptionFactory).
 */
public class ImmediateScheduler implements Scheduler {

    @Override
    public ApiException convert(Status status) {
        return ApiExceptionFactory.fromStatus(status);
    }
}
