/*
 * Checks BootReceiver under Robolectric. A boot broadcast must start RMBridgeService only when
 * startOnBoot is true. With no active network, the receiver must wait for connectivity broadcasts
 * and start the service on the first one that finds a connected network, and not again after that.
 */
package de.fentelix.android.rmbridge.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.fentelix.android.rmbridge.RMBridgeService;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so it is run until idle before reading the
		// next started service; null means none was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	private Intent boot(boolean startOnBoot) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", startOnBoot).commit();
		return broadcast(Intent.ACTION_BOOT_COMPLETED);
	}

	@Test
	public void bootStartsTheServiceWhenAsked() {
		assertNull(boot(false));
		assertEquals(RMBridgeService.class.getName(), boot(true).getComponent().getClassName());
	}

	@Test
	public void bootWaitsForTheNetworkThenStartsOnce() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startOnBoot", true).commit();
		// The system hands a boot receiver a context that refuses registerReceiver.
		Constructor<?> restricted = Class.forName("android.app.ReceiverRestrictedContext").getDeclaredConstructor(Context.class);
		restricted.setAccessible(true);
		// onReceive is called directly with the restricted context, not through sendBroadcast, so
		// the waiting must work without registering a receiver on that context.
		new BootReceiver().onReceive((Context) restricted.newInstance(app), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
		// Without a network, a connectivity broadcast still starts nothing.
		assertNull(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(RMBridgeService.class.getName(),
				broadcast(ConnectivityManager.CONNECTIVITY_ACTION).getComponent().getClassName());
		// A further connectivity broadcast starts nothing, so the service is started only once.
		assertNull(broadcast(ConnectivityManager.CONNECTIVITY_ACTION));
	}

}
