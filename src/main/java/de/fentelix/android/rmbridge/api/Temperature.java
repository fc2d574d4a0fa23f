/*
 * Command payload adding a mac string to the inherited command fields.
 */
package de.fentelix.android.rmbridge.api;

public class Temperature extends BasicCommand {

	public String mac;
	
}
