package de.fentelix.android.rmbridge.util;

import android.content.Context;
import android.util.Log;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import de.fentelix.android.rmbridge.api.BLAddDevice;
import de.fentelix.android.rmbridge.api.BLDeleteDevice;
import de.fentelix.android.rmbridge.api.BLDevice;
import de.fentelix.android.rmbridge.api.BasicCommand;

import java.util.List;

/**
 * Helper methods for BLDevice (de-)serialization and access.
 */
public class BLUtil {
	/**
	 * Extract the api id from a generic {@link BasicCommand} JSON string.
	 * 
	 * @param cmd The JSON string
	 * @return The API id, or null if it cannot be read
	 */
	public static Integer getApiId(String cmd) {
		Gson gson = new Gson();
		Integer apiId = null;
		try {
			BasicCommand baseCmd = gson.fromJson(cmd, BasicCommand.class);
			// Gson returns null for null or empty input
			if (baseCmd != null) {
				apiId = baseCmd.apiId;
			}
		}
		catch (JsonSyntaxException e) {
			// Malformed JSON is only logged, so the caller gets null here just as for null or
			// empty input and cannot tell the cases apart.
			Log.e("BroadLinkBridge", e.getMessage());
		}
		return apiId;
	}
	
	/**
	 * Register device(s) with the BroadLink network services.<br>
	 * Device(s) are passed in normalized {@link BLDevice} format.
	 * @param allDevices The device(s) to add
	 * @param context The android context to work in
	 */
	public static void addDevices(List<BLDevice>allDevices, Context context) {
		Gson gson = new Gson();
		BLNetwork bl = BLNetwork.getInstanceBLNetwork(context);
		
		// Each device is sent as its own request, so an empty list dispatches nothing.
		for(BLDevice device:allDevices) {
			BLAddDevice ad = new BLAddDevice();

			ad.id = device.id;
			ad.key = device.key;
			ad.lock = device.lock;
			ad.mac = device.mac;
			ad.name = device.name;
			ad.password = device.password;
			ad.subdevice = device.subdevice;
			ad.type = device.type;

			// The command carries only the fields copied above; anything else on BLDevice is not
			// sent.
			String cmd = gson.toJson(ad);
			
			bl.requestDispatch(cmd);	
		}
	}
	
	/**
	 * Remove/Deregister device(s) from the BroadLink network service.<br>
	 * Device(s) are passed in normalized {@link BLDevice} format.
	 * @param allDevices The device(s) to remove
	 * @param context The android context to work in
	 */
	public static void removeDevices(List<BLDevice>allDevices, Context context) {
		Gson gson = new Gson();
		BLNetwork bl = BLNetwork.getInstanceBLNetwork(context);
		
		for(BLDevice device:allDevices) {
			BLDeleteDevice deleteCommand = new BLDeleteDevice();
			// Removal is keyed by MAC alone, so only that field of each device needs to be set.
			deleteCommand.mac = device.mac;
			String cmd = gson.toJson(deleteCommand);
			bl.requestDispatch(cmd);	
		}
	}
}
