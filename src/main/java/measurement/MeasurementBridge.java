/*
 * Forwards event logging, user-property and collection-enable calls unchanged to the object passed
 * to the constructor; setUserProperty always passes true as the extra fourth argument.
 */
package measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdv;

/**
 * Wrapper for measurement classes.
 */
public class MeasurementBridge {
    private final zzdv bridge;

    public MeasurementBridge(zzdv bridge) {
        this.bridge = bridge;
    }

    public void logEvent(String origin, String name, Bundle params) {
        bridge.zzb(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        bridge.zza(origin, name, value, true);
    }

    public final void setCollectionEnabled(boolean enabled) {
        bridge.zza(enabled);
    }
}
