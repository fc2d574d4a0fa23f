package de.fentelix.android.rmbridge;

/**
 * Settings that the bridge falls back on.
 */
public class Constants {

	/**
	 * The port that RMBridgeService serves the HTTP API on.
	 */
	public static final int PORT = 7474;

	/**
	 * Login for Basic auth while the preferences authUser and authPasswd are unset
	 * (the same defaults as res/xml/preferences.xml).
	 */
	public static final String DEFAULT_AUTH_USER = "admin";
	public static final String DEFAULT_AUTH_PASSWD = "admin";

}
