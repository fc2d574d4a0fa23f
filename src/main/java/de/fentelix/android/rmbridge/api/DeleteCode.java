/*
 * Command payload naming a code to delete, besides inherited command fields.
 */
package de.fentelix.android.rmbridge.api;

public class DeleteCode extends BasicCommand {

	public String name;
	
}
