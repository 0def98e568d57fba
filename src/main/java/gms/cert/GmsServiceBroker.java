package gms.cert;

import android.os.IInterface;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.GetServiceRequest;

/**
 * Remote broker that hands out services; results arrive through {@link ServiceCallbacks}.
 *
 */
public interface GmsServiceBroker extends IInterface {

    /**
     * Results arrive through the callbacks, not through a return value.
     */
    void getService(@RecentlyNonNull ServiceCallbacks serviceCallbacks, GetServiceRequest request);
}
