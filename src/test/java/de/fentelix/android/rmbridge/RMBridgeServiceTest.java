/*
 * Drives the whole bridge end to end. Before each test the service is started as the launcher
 * would start it, and it is destroyed afterwards so the port and the static device list are free
 * for the next test. Tests talk to it over real HTTP on Constants.PORT. api posts a JSON command
 * whose api_id selects the operation, while get and open use the cmd query parameter or path forms
 * such as /code/name and /mac/temperature. Tests that need devices first send api_id 1001, after
 * which they expect three registered devices; storedDevices counts rows in the Device table
 * directly.
 */
package de.fentelix.android.rmbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.dao.DaoManager;

import de.fentelix.android.rmbridge.entity.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The bridge started as the launcher starts it, asked over HTTP on its port, with the BLNetwork
 * stand-in and its devices (stubs/devices.json) behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class RMBridgeServiceTest {

	/**
	 * Must be a device known to the network, since device_add with it is expected to succeed.
	 */
	private static final String MAC = "b4:43:0d:00:00:02";
	private static final String LIST_CODES = "{\"api_id\":1006}";

	static {
		// Persistent connections are turned off so that no request reuses a socket left open by an
		// earlier request or an earlier service.
		System.setProperty("http.keepAlive", "false");
	}

	private ServiceController<RMBridgeService> service;

	@Before
	public void start() {
		service = StartBridge.start();
	}

	@After
	public void stop() {
		service.destroy();
	}

	private HttpURLConnection open(String path) throws IOException {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + Constants.PORT + path).openConnection();
	}

	private String read(HttpURLConnection conn) throws IOException {
		// For codes of 400 and above, HttpURLConnection puts the body on the error stream, and
		// getInputStream would throw.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	private JsonObject get(String path) throws IOException {
		return JsonParser.parseString(read(open(path))).getAsJsonObject();
	}

	private String post(String contentType, String body) throws IOException {
		HttpURLConnection conn = open("/");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", contentType);
		conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return read(conn);
	}

	private JsonObject api(String cmd) throws IOException {
		return JsonParser.parseString(post("application/json", cmd)).getAsJsonObject();
	}

	private int code(JsonObject answer) {
		return answer.get("code").getAsInt();
	}

	private JsonArray registered() throws IOException {
		return api("{\"api_id\":1000}").getAsJsonArray("list");
	}

	private long storedDevices() throws SQLException {
		return DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class).countOf();
	}

	private String withMac(String cmd) {
		// Every closing brace gets the mac, nested ones included: {"api_id":1009} becomes
		// {"api_id":1009,"mac":"b4:43:0d:00:00:02"}, and each entry of a 1007 list gets the mac
		// too.
		return cmd.replace("}", ",\"mac\":\"" + MAC + "\"}");
	}

	private String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	@Test
	public void launcherShowsAndStoresSettingsAndStartsService() throws Exception {
		// setup takes the activity through create, start and resume, so its onCreate has already
		// asked for the service.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(RMBridgeService.class.getName(),
				shadowOf(settings.getApplication()).getNextStartedService().getComponent().getClassName());
		((CheckBoxPreference) settings.findPreference("startOnBoot")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("enableAuth")).setChecked(false);
		((EditTextPreference) settings.findPreference("authUser")).setText("ann");
		((EditTextPreference) settings.findPreference("authPasswd")).setText("pw");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Changing the preference widgets writes the default shared preferences at once; the
		// values are checked as one joined string.
		assertEquals("true false ann pw", prefs.getBoolean("startOnBoot", false) + " " + prefs.getBoolean("enableAuth", false)
				+ " " + prefs.getString("authUser", null) + " " + prefs.getString("authPasswd", null));
		assertEquals(0, code(get("/?cmd=" + encode(LIST_CODES))));
	}

	@Test
	public void restartRegistersPersistedDevicesAgain() throws Exception {
		api("{\"api_id\":1001}");
		service.destroy();
		// The destroyed service has closed its socket, so the connection is refused.
		assertThrows(IOException.class, () -> get("/?cmd=" + encode(LIST_CODES)));
		// The service is created without startCommand. onCreate alone brings back the three
		// devices stored by 1001, with no new probe, and @After destroys this instance.
		service = Robolectric.buildService(RMBridgeService.class).create();
		assertEquals(3, registered().size());
	}

	@Test
	public void basicAuth() throws Exception {
		// commit rather than apply, so the values are written before the request is sent. authUser
		// stays unset, so the login is the default user admin with the password set here.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("enableAuth", true).putString("authPasswd", "secret").commit();
		HttpURLConnection anonymous = open("/");
		assertEquals(401, anonymous.getResponseCode());
		assertEquals("basic realm=\"RM Bridge\"", anonymous.getHeaderField("WWW-Authenticate"));
		for (String login : new String[] {"admin:wrong", "admin:secret"}) {
			HttpURLConnection conn = open("/?cmd=" + encode(LIST_CODES));
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(login.getBytes()));
			// Each login uses a fresh connection; only the right password gives 200.
			assertEquals(login.endsWith("secret") ? 200 : 401, conn.getResponseCode());
		}
	}

	@Test
	public void devicesProbeAddDeleteClear() throws Exception {
		api("{\"api_id\":1001}");
		assertEquals(3, registered().size());
		// 1010 empties both the registered list and the stored rows.
		assertEquals(0, code(api("{\"api_id\":1010}")));
		assertEquals(0, registered().size());
		assertEquals(0, storedDevices());

		// Adds one device by hand through api_id 12. It must show up both in the registry and as
		// one stored row, and device_delete must remove it from both.
		assertEquals(0, code(api(withMac("{\"api_id\":12,\"command\":\"device_add\",\"name\":\"Bedroom\",\"id\":2,"
				+ "\"lock\":0,\"key\":\"7a1f93c0d2b4e658\",\"subdevice\":0,\"password\":\"0\",\"type\":\"10002\"}"))));
		assertEquals(MAC, registered().get(0).getAsJsonObject().get("mac").getAsString());
		assertEquals(1, storedDevices());
		assertEquals(0, code(api(withMac("{\"api_id\":14,\"command\":\"device_delete\"}"))));
		assertEquals(0, registered().size());
		assertEquals(0, storedDevices());
	}

	@Test
	public void learnStoresTheCodeUnderItsName() throws Exception {
		api("{\"api_id\":1001}");
		// The data answered by 1003 must equal the data stored under the name tv for this mac.
		assertEquals(0, code(api(withMac("{\"api_id\":1002}"))));
		String data = api(withMac("{\"api_id\":1003,\"name\":\"tv\"}")).get("data").getAsString();
		JsonObject stored = api(LIST_CODES).getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals("tv " + MAC + " " + data, stored.get("name").getAsString() + " "
				+ stored.get("mac").getAsString() + " " + stored.get("data").getAsString());
		// A mac that is not registered is rejected with code 400 before any device call.
		JsonObject unknown = api("{\"api_id\":1002,\"mac\":\"00:00:00:00:00:00\"}");
		assertEquals("400 Invalid device", code(unknown) + " " + unknown.get("msg").getAsString());
	}

	@Test
	public void sendReachesTheDevice() throws Exception {
		// Imports one code; through withMac both the command and the list entry carry the mac.
		api(withMac("{\"api_id\":1007,\"list\":[{\"name\":\"tv on\",\"data\":\"0a1b\"}]}"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Sent codes are printed to System.out, so the output is captured to count the sends.
		System.setOut(new PrintStream(printed, true));
		try {
			assertEquals(0, code(api("{\"api_id\":1004,\"name\":\"tv on\"}")));
			assertEquals(0, code(get("/code/tv%20on")));
			// The path form with the mac, with a callback parameter that wraps the JSON in
			// cb(...).
			assertTrue(read(open("/" + MAC + "/code/tv%20on?callback=cb")).startsWith("cb({\"code\":0,"));
		} finally {
			System.setOut(out);
		}
		// split gives one more piece than there are matches, so 4 pieces means exactly three
		// sends, one for each request form above.
		assertEquals(4, printed.toString().split("sent to " + MAC + ": 0a1b").length);
		// An unknown code name gives 400 in both the JSON and the path form.
		assertEquals(400, code(api("{\"api_id\":1004,\"name\":\"radio\"}")));
		assertEquals(400, code(get("/code/radio")));
	}

	@Test
	public void codeCollection() throws Exception {
		api(withMac("{\"api_id\":1007,\"list\":[{\"name\":\"a\",\"data\":\"01\"},{\"name\":\"b\",\"data\":\"02\"}]}"));
		assertEquals(2, api(LIST_CODES).getAsJsonArray("list").size());
		assertEquals(0, code(api("{\"api_id\":1005,\"name\":\"a\"}")));
		JsonArray left = api(LIST_CODES).getAsJsonArray("list");
		assertEquals("b", left.get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(1, left.size());
		// Deleting a name that is gone, or giving no name, gives 400; the name "*" deletes every
		// code.
		assertEquals(400, code(api("{\"api_id\":1005,\"name\":\"a\"}")));
		assertEquals(400, code(api("{\"api_id\":1005}")));
		assertEquals(0, code(api("{\"api_id\":1005,\"name\":\"*\"}")));
		assertEquals(0, api(LIST_CODES).getAsJsonArray("list").size());
	}

	@Test
	public void frequencyScan() throws Exception {
		api("{\"api_id\":1001}");
		// A 50 ms scan runs to its end and reports success.
		assertEquals("Frequency scan ok", api(withMac("{\"api_id\":1008,\"duration\":50}")).get("msg").getAsString());
		// A 1500 ms scan runs on another thread. 500 ms later, 1009 ends it from a second
		// connection, and the scan's own answer must then carry code 415.
		Future<JsonObject> scan = Executors.newSingleThreadExecutor()
				.submit(() -> api(withMac("{\"api_id\":1008,\"duration\":1500}")));
		Thread.sleep(500);
		assertEquals(0, code(api(withMac("{\"api_id\":1009}"))));
		assertEquals(415, code(scan.get()));
	}

	@Test
	public void temperature() throws Exception {
		api("{\"api_id\":1001}");
		// The same temperature must come back through api_id 1011 and through the /mac/temperature
		// path.
		assertEquals(21.5, api(withMac("{\"api_id\":1011}")).get("temperature").getAsDouble(), 0);
		assertEquals(21.5, get("/" + MAC + "/temperature").get("temperature").getAsDouble(), 0);
		assertTrue(read(open("/" + MAC + "/temperature?callback=cb")).startsWith("cb({\"code\":0,"));
	}

	@Test
	public void requestForms() throws Exception {
		// api_id 11 is not a bridge command here but still answers with the three devices.
		assertEquals(3, api("{\"api_id\":11}").getAsJsonArray("list").size());
		assertEquals(0, code(JsonParser.parseString(post("application/x-www-form-urlencoded",
				"cmd=" + encode(LIST_CODES))).getAsJsonObject()));
		// A callback name containing a dot is used as given.
		assertTrue(read(open("/?cmd=" + encode(LIST_CODES) + "&callback=show.codes")).startsWith("show.codes({"));
		// The parameter jsonp=1x does not wrap the answer, which starts with a plain brace.
		assertTrue(read(open("/?cmd=" + encode(LIST_CODES) + "&jsonp=1x")).startsWith("{"));
		HttpURLConnection none = open("/");
		// A request without cmd gets status 400 and a plain-text body.
		assertEquals("400 Invalid request", none.getResponseCode() + " " + read(none));
		// Malformed JSON is answered as JSON with code 500.
		assertEquals(500, code(api("{broken")));
	}

}
