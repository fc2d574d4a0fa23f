/*
 * Command payload adding only a mac to the inherited command fields.
 */
package de.fentelix.android.rmbridge.api;

public class FreqScanCancel extends BasicCommand {

	public String mac;
	
}
