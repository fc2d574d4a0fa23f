/*
 * Command payload that adds one mac string to the command fields.
 */
package de.fentelix.android.rmbridge.api;

public class LearnCode extends BasicCommand {

	public String mac;
	
}
