/*
 * Command payload whose sole extra field is a mac string.
 */
package de.fentelix.android.rmbridge.api;

public class FreqScanStatus extends BasicCommand {

	public String mac;
	
}
