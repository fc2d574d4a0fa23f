/*
 * Command payload with a name and mac besides inherited command fields.
 */
package de.fentelix.android.rmbridge.api;

public class GetCode extends BasicCommand {

	public String name, mac;
	
}
