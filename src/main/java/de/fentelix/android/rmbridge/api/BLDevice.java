/*
 * Shared device fields that both the add and delete payloads inherit.
 */
package de.fentelix.android.rmbridge.api;

// device_add, device_delete
public class BLDevice {

	public String name;
	public int id;
	public int lock;
	public String key;
	public String mac;
	public int subdevice;
	public String password;
	public String type;

}
