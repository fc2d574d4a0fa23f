/*
 * Command result extended with a single integer status field.
 */
package de.fentelix.android.rmbridge.api;

public class FreqScanStatusResult extends CommandResult {

	public int status;
	
}
