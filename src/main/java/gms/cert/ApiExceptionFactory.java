/*
 * Picks ResolvableApiException when the status carries a resolution, and a plain ApiException
 * otherwise.
 */
package gms.cert;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;

public class ApiExceptionFactory
{
    public static ApiException fromStatus(@RecentlyNonNull Status status)
    {
        if (status.hasResolution()) {
            return new ResolvableApiException(status);
        }
        return new ApiException(status);
    }
}
