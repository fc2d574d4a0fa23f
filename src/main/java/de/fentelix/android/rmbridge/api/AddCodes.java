/*
 * Command payload carrying a list of code shortcuts to add.
 */
package de.fentelix.android.rmbridge.api;

import java.util.List;

public class AddCodes extends BasicCommand {

	public List<CodeShortcut> list;
	
}
