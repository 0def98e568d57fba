package gms.cert;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

/**
 * Holds the current root telemetry configuration.
 */
public final class TelemetryManager {
    /**
     * Created lazily on first use, and shared afterwards.
     */
    private static TelemetryManager instance;
    private static final RootTelemetryConfiguration emptyConfig = new RootTelemetryConfiguration(0, false, false, 0, 0);
    private RootTelemetryConfiguration config;

    private TelemetryManager() {
    }

    @RecentlyNonNull
    public static synchronized TelemetryManager getInstance() {
        TelemetryManager telemetryManager;
        synchronized (TelemetryManager.class) {
            if (instance == null) {
                instance = new TelemetryManager();
            }
            telemetryManager = instance;
        }
        return telemetryManager;
    }

    /**
     * @return The current configuration or null if none has been set.
     */
    @RecentlyNullable
    public RootTelemetryConfiguration getConfig() {
        // Stays null until updateConfig is first called. After a null update it holds the
        // all-default config.
        return this.config;
    }

    // A null configuration resets to the empty one; otherwise only a newer version replaces the current one.
    public final synchronized void updateConfig(RootTelemetryConfiguration rootTelemetryConfiguration) {
        if (rootTelemetryConfiguration == null) {
            this.config = emptyConfig;
            return;
        }
        RootTelemetryConfiguration current = this.config;
        // A config with equal getVersion() does not replace the current one. For example, if the
        // current version is 2, an incoming 2 is ignored and an incoming 3 replaces it.
        if (current == null || current.getVersion() < rootTelemetryConfiguration.getVersion()) {
            this.config = rootTelemetryConfiguration;
        }
    }
}
