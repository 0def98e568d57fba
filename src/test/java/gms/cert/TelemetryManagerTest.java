/*
 * Checks the shared TelemetryManager: updateConfig keeps the held configuration unless the new
 * one's version is higher, and null puts back a configuration of version 0.
 */
package gms.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import org.junit.Test;

public class TelemetryManagerTest {

	@Test
	public void onlyANewerVersionReplacesTheConfigAndNullResetsIt() {
		TelemetryManager manager = TelemetryManager.getInstance();
		// getInstance hands out one manager for the whole JVM, so the test first resets it with
		// null.
		manager.updateConfig(null);
		assertEquals(0, manager.getConfig().getVersion());

		RootTelemetryConfiguration second = new RootTelemetryConfiguration(2, true, false, 0, 0);
		manager.updateConfig(second);
		// Neither an equal version 2 nor a lower version 1 replaces the first version-2 object;
		// assertSame checks that object's identity, not its fields.
		manager.updateConfig(new RootTelemetryConfiguration(2, false, true, 0, 0));
		manager.updateConfig(new RootTelemetryConfiguration(1, false, false, 0, 0));
		assertSame(second, manager.getConfig());

		RootTelemetryConfiguration third = new RootTelemetryConfiguration(3, false, false, 0, 0);
		manager.updateConfig(third);
		assertSame(third, manager.getConfig());
		manager.updateConfig(null);
		assertEquals(0, manager.getConfig().getVersion());
	}
}
