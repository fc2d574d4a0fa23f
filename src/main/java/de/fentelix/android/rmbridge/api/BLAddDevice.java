/*
 * Device payload that fixes command to device_add and api_id to 12.
 */
package de.fentelix.android.rmbridge.api;

public class BLAddDevice extends BLDevice {

	public String command = "device_add";

	public int api_id = 12;
	
}
