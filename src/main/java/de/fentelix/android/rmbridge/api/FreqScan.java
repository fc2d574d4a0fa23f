/*
 * Command payload with a mac; duration defaults to 10 * 1000 = 10000.
 */
package de.fentelix.android.rmbridge.api;

public class FreqScan extends BasicCommand {

	public String mac;
	public int duration = 10 * 1000;
	
}
