/*
 * Holds a code's name, mac and data, all set by the constructor.
 */
package de.fentelix.android.rmbridge.api;

public class CodeShortcut {

	public String name, mac, data;

	public CodeShortcut(String name, String mac, String data) {
		this.name = name;
		this.mac = mac;
		this.data = data;
	}
	
}
