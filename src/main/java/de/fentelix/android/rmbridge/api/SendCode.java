/*
 * Command payload with name, mac and data strings plus command fields.
 */
package de.fentelix.android.rmbridge.api;

public class SendCode extends BasicCommand {

	public String name, mac, data;
	
}
