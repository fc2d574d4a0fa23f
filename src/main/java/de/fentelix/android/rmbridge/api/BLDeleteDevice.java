/*
 * Device payload that fixes command to device_delete and api_id to 14.
 */
package de.fentelix.android.rmbridge.api;

public class BLDeleteDevice extends BLDevice {

	public String command = "device_delete";

	public int api_id = 14;
	
}
