/*
 * Base command payload; Gson writes apiId under the JSON key api_id.
 */
package de.fentelix.android.rmbridge.api;

import com.google.gson.annotations.SerializedName;

public class BasicCommand {

	public String command;

	@SerializedName("api_id")
	public int apiId;
	
}
