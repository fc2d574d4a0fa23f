/*
 * Result payload with a numeric code and message; the empty constructor leaves both unset.
 */
package de.fentelix.android.rmbridge.api;

public class CommandResult {

	public int code;
	public String msg;

	public CommandResult() {
	}
	
	public CommandResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
	
}
