package de.fentelix.android.rmbridge;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the bridge as a user starts the app, with Robolectric as the Android host, and serves
 * for the seconds that the system property bridge.seconds gives:
 * mvn -B test -Dtest=StartBridge -Dbridge.seconds=600
 */
@RunWith(RobolectricTestRunner.class)
public class StartBridge {

	/**
	 * Launch the settings screen and create and start the service that it asks for, as Android would.
	 */
	static ServiceController<RMBridgeService> start() {
		Robolectric.buildActivity(SettingsActivity.class).setup();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		return Robolectric.buildService(RMBridgeService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void serve() throws InterruptedException {
		ServiceController<RMBridgeService> service = start();
		System.out.println("RM bridge serving on http://127.0.0.1:" + Constants.PORT + "/");
		Thread.sleep(Long.getLong("bridge.seconds", 60) * 1000);
		service.destroy();
	}

}
