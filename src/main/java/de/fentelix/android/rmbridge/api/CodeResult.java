/*
 * Command result that also carries a code's data string.
 */
package de.fentelix.android.rmbridge.api;

public class CodeResult extends CommandResult {

	public String data;
	
}
