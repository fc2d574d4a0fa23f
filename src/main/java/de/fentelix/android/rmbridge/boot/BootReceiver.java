package de.fentelix.android.rmbridge.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import de.fentelix.android.rmbridge.RMBridgeService;

/**
 * Start RMBridgeService on boot.
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * 
	 * Receive broadcast. Start service on BOOT_COMPLETED, or on CONNECTIVITY_CHANGE
	 * if networking was not yet available at boot.
	 * 
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// check if autostart is enabled
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Autostart stays off when the preference has never been set.
			if(prefs.getBoolean("startOnBoot", false)) {
				if(isNetworkingUp(context)) {
					startService(context);
				} else {
					Log.e("BroadLinkBridge", "Boot Receiver: Waiting for networking ...");
					// Registers this same instance on the application context, as a boot receiver's
					// own context refuses receivers, so a later connectivity broadcast reaches the
					// branch below that unregisters it.
					IntentFilter filter = new IntentFilter();
					filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
					context.getApplicationContext().registerReceiver(this, filter);				
				}
			}
			
		} else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// networking was not available at boot, start the service once it is
			if(isNetworkingUp(context)) {
				// Unregisters before starting, so further connectivity changes don't start the
				// service again.
				context.unregisterReceiver(this);
				Log.i("BroadLinkBridge", "Boot Receiver: Starting service ...");
				startService(context);
			} else {
				// Stays registered here and retries on the next connectivity change.
				Log.e("BroadLinkBridge", "Boot Receiver: Could not start service, no networking!");
			}

		}
	}

	/**
	 * 
	 * Start the service
	 * 
	 * @param context Application context
	 */
	private void startService(Context context) {

		Intent i = new Intent(context, RMBridgeService.class);
		context.startService(i);			
		
	}
	
	/**
	 * 
	 * Return whether networking is currently available.
	 * 
	 * @param context Application context
	 * @return boolean - true if networking is currently available
	 */
	private boolean isNetworkingUp(Context context) {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMan.getActiveNetworkInfo();
		// A connection that is still connecting counts as up, so the service can start before the
		// network is fully connected.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		  return true;
		} else {
		  return false;
		}		
	}

}
