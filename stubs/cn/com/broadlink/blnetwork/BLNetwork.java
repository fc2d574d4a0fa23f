/*
 * Stand-in for the vendor's device SDK, a native library that talks to the IR/RF remote-control
 * devices on the LAN; no registry serves it. It simulates the SDK and the devices: those on the
 * simulated LAN are read from stubs/devices.json, or from the file that the system property
 * blnetwork.devices names. Learning captures random bytes; a sent code is printed on a line.
 */
package cn.com.broadlink.blnetwork;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BLNetwork {

	private static final List<Integer> DEVICE_APIS = Arrays.asList(14, 102, 103, 104, 131, 132, 133, 134, 135, 136, 137, 138);

	private static BLNetwork instance;

	private final Gson gson = new Gson();
	private final Map<String, JsonObject> network = new HashMap<String, JsonObject>();
	private final Set<String> added = new HashSet<String>();
	private final Map<String, String> learned = new HashMap<String, String>();
	private final Set<String> scanning = new HashSet<String>();
	private final SecureRandom random = new SecureRandom();

	private BLNetwork() {
		String path = System.getProperty("blnetwork.devices", "stubs/devices.json");
		try (Reader reader = new FileReader(path)) {
			for (JsonElement device : gson.fromJson(reader, JsonArray.class)) {
				network.put(device.getAsJsonObject().get("mac").getAsString(), device.getAsJsonObject());
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the simulated devices from " + path, e);
		}
	}

	public static synchronized BLNetwork getInstanceBLNetwork(Context context) {
		if (instance == null) {
			instance = new BLNetwork();
		}
		return instance;
	}

	public synchronized String requestDispatch(String json) {
		JsonObject cmd = gson.fromJson(json, JsonObject.class);
		int apiId = cmd.get("api_id").getAsInt();
		String mac = cmd.has("mac") ? cmd.get("mac").getAsString() : null;
		if (apiId == 11) {
			return answer(0, "probe_list ok", "list", network.values());
		}
		if (apiId == 12) {
			if (!network.containsKey(mac)) {
				return answer(-1, "No device with mac " + mac + " on the network");
			}
			added.add(mac);
			return answer(0, "Device added");
		}
		if (!DEVICE_APIS.contains(apiId)) {
			return answer(-3, "Unknown api_id " + apiId);
		}
		if (!added.contains(mac)) {
			return answer(-2, "Device " + mac + " was not added");
		}
		switch (apiId) {
			case 14:
				added.remove(mac);
				return answer(0, "Device deleted");
			case 102:
			case 132:
			case 137:
				byte[] code = new byte[24];
				random.nextBytes(code);
				StringBuilder hex = new StringBuilder();
				for (byte b : code) {
					hex.append(String.format("%02x", b));
				}
				learned.put(mac, hex.toString());
				return answer(0, "Code learned");
			case 103:
			case 133:
				String data = learned.get(mac);
				return data == null ? answer(-4, "No code learned") : answer(0, "Code ok", "data", data);
			case 104:
			case 134:
				String send = cmd.has("data") ? cmd.get("data").getAsString() : "";
				if (!send.matches("([0-9a-fA-F]{2})+")) {
					return answer(-5, "Invalid code data");
				}
				System.out.println("BLNetwork: sent to " + mac + ": " + send);
				return answer(0, "Code sent");
			case 131:
				return answer(0, "Temperature ok", "temperature", network.get(mac).get("temperature"));
			case 135:
				scanning.add(mac);
				return answer(0, "Frequency scan started");
			case 136:
				return answer(0, "Frequency scan status", "status", scanning.contains(mac) ? 1 : 0);
			default: // 138
				scanning.remove(mac);
				return answer(0, "Frequency scan cancelled");
		}
	}

	private String answer(int code, String msg) {
		return answer(code, msg, null, null);
	}

	private String answer(int code, String msg, String field, Object value) {
		JsonObject result = new JsonObject();
		result.addProperty("code", code);
		result.addProperty("msg", msg);
		if (field != null) {
			result.add(field, gson.toJsonTree(value));
		}
		return gson.toJson(result);
	}

}
