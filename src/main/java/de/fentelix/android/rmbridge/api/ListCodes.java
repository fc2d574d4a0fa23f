/*
 * Command result that returns a list of code shortcuts.
 */
package de.fentelix.android.rmbridge.api;

import java.util.List;

public class ListCodes extends CommandResult {

	public List<CodeShortcut> list;
	
}
