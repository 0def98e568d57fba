package measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.q2_2;

/**
 * Wrapper for measurement classes.
 */
public class MeasurementBridge {
    /**
     * Every method forwards its arguments unchanged to this wrapped object; nothing is checked or
     * stored here.
     */
    private final q2_2 bridge;

    public MeasurementBridge(q2_2 bridge) {
        this.bridge = bridge;
    }

    public void logEvent(String origin, String name, Bundle params) {
        bridge.F(origin, name, params);
    }

    public void setUserProperty(String origin, String name, Object value) {
        // The last argument is always true.
        bridge.e(origin, name, value, true);
    }

    public final void setCollectionEnabled(boolean enabled) {
        bridge.d(enabled);
    }
}
