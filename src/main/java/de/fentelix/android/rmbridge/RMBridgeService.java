/*
 * Hosts the bridge as an Android service. onCreate creates the Code and Device tables through
 * ORMLite on a private SQLite database and calls PersistUtil.restoreDevices. It then binds the
 * server socket and starts a daemon listener thread, which hands each accepted connection to a new
 * daemon WorkerThread running an HttpService with HttpRMHandler as its only handler. The device
 * list, connection source and application context are static and are reached through static
 * methods, so onCreate must run before those methods are used. onDestroy closes the socket, which
 * makes the blocking accept throw and ends the listener, then clears the list and closes the
 * database.
 */
package de.fentelix.android.rmbridge;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.util.Log;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.fentelix.android.rmbridge.api.BLDevice;
import de.fentelix.android.rmbridge.api.BasicCommand;
import de.fentelix.android.rmbridge.entity.Code;
import de.fentelix.android.rmbridge.entity.Device;
import de.fentelix.android.rmbridge.httpserver.WorkerThread;
import de.fentelix.android.rmbridge.httpserver.handler.HttpRMHandler;
import de.fentelix.android.rmbridge.util.BLUtil;
import de.fentelix.android.rmbridge.util.PersistUtil;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;

/**
 * Runs the bridge: opens the database, registers the persisted devices again and serves the
 * HTTP API on {@link Constants#PORT} until it is destroyed.
 */
public class RMBridgeService extends Service {

	// Read and written by the connection threads at once; iterating works on a snapshot.
	private static final List<BLDevice> registeredDevices = new CopyOnWriteArrayList<BLDevice>();
	/**
	 * Null until onCreate runs; getConnectionSource returns whatever is here.
	 */
	private static ConnectionSource connectionSource;
	/**
	 * The application context, saved so that the static methods can pass it to BLUtil and
	 * BLNetwork.
	 */
	private static Context context;

	private SQLiteDatabase database;
	private ServerSocket serverSocket;
	private Thread listener;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound: returning null refuses any bind.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The connection source below wraps this one handle; onDestroy closes both.
		database = openOrCreateDatabase("rmbridge.db", MODE_PRIVATE, null);
		connectionSource = new AndroidConnectionSource(database);
		try {
			TableUtils.createTableIfNotExists(connectionSource, Code.class);
			TableUtils.createTableIfNotExists(connectionSource, Device.class);
			// Restored before the port opens, so no request can arrive before the persisted
			// devices are back.
			PersistUtil.restoreDevices();
			serverSocket = new ServerSocket(Constants.PORT);
		} catch (Exception e) {
			// Any failure here, including the port already being in use, is logged and returns
			// before the listener is made, so the service stays alive without an HTTP API;
			// onDestroy's null checks cover this case.
			Log.e("BroadLinkBridge", "Could not start the bridge: " + e.getMessage(), e);
			return;
		}

		final HttpParams params = new BasicHttpParams();
		BasicHttpProcessor processor = new BasicHttpProcessor();
		processor.addInterceptor(new ResponseDate());
		processor.addInterceptor(new ResponseContent());
		processor.addInterceptor(new ResponseConnControl());
		HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
		// The pattern "*" sends every request path to HttpRMHandler.
		registry.register("*", new HttpRMHandler(this));
		final HttpService httpService = new HttpService(processor,
				new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
		httpService.setParams(params);
		httpService.setHandlerResolver(registry);

		// The thread reads this local copy of the socket rather than the field.
		final ServerSocket socket = serverSocket;
		listener = new Thread() {
			@Override
			public void run() {
				try {
					// Interrupting does not unblock accept; in practice the loop ends when
					// onDestroy closes the socket and accept throws.
					while (!isInterrupted()) {
						Socket client = socket.accept();
						DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
						conn.bind(client, params);
						// Each connection gets its own thread, so a long request such as a
						// frequency scan does not hold up the others.
						Thread worker = new WorkerThread(httpService, conn);
						worker.setDaemon(true);
						worker.start();
					}
				} catch (IOException e) {
					// Closing the socket in onDestroy also lands here, so this is the normal stop
					// path and is logged at info level.
					Log.i("BroadLinkBridge", "HTTP listener stopped: " + e.getMessage());
				}
			}
		};
		listener.setDaemon(true);
		listener.start();
		Log.i("BroadLinkBridge", "Serving on port " + Constants.PORT);
	}

	@Override
	public void onDestroy() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			Log.e("BroadLinkBridge", e.getMessage(), e);
		}
		if (listener != null) {
			listener.interrupt();
		}
		// The list is static and outlives this instance; the next onCreate fills it again from the
		// database.
		registeredDevices.clear();
		connectionSource.closeQuietly();
		database.close();
		super.onDestroy();
	}

	public static ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * Register devices with the BroadLink network services and add them to the list.
	 */
	public static void registerDevices(List<BLDevice> devices) {
		// BLUtil gets the whole batch first; the devices are then put in the list one by one.
		BLUtil.addDevices(devices, context);
		for (BLDevice device : devices) {
			registerDevice(device);
		}
	}

	/**
	 * Add a device to the list, in place of one with the same mac.
	 */
	public static synchronized void registerDevice(BLDevice device) {
		// Removing and then adding inside one synchronized method keeps two threads registering
		// the same mac from leaving two entries.
		unregisterDevice(device);
		registeredDevices.add(device);
	}

	public static synchronized void unregisterDevice(BLDevice device) {
		// If no device has this mac, remove(null) finds nothing and the list is unchanged.
		registeredDevices.remove(findRegisteredDevice(device.mac));
	}

	/**
	 * @return The registered device with this mac, or null
	 */
	public static BLDevice findRegisteredDevice(String mac) {
		for (BLDevice device : registeredDevices) {
			// Exact string match, so the same mac written in another letter case counts as a
			// different device.
			if (device.mac.equals(mac)) {
				return device;
			}
		}
		return null;
	}

	public static List<BLDevice> getRegisteredDeviceList() {
		// The live list, not a copy: a caller that changes it changes the registry.
		return registeredDevices;
	}

	/**
	 * @return The answer to get_registered_devices: code, msg and the list of devices
	 */
	public static JsonObject getRegisteredDevicesObj() {
		JsonObject result = new JsonObject();
		result.addProperty("code", 0);
		result.addProperty("msg", "Registered devices");
		result.add("list", new Gson().toJsonTree(registeredDevices));
		return result;
	}

	/**
	 * Ask the BroadLink network services for the devices on the network (probe_list), then
	 * register and persist those found.
	 * @param delay Milliseconds to wait first
	 */
	public static void probeDevices(int delay) throws InterruptedException, SQLException, IllegalAccessException {
		// Sleeps on the calling thread; a delay of 0 probes at once.
		Thread.sleep(delay);
		Gson gson = new Gson();
		BasicCommand probe = new BasicCommand();
		probe.command = "probe_list";
		probe.apiId = 11;
		String res = BLNetwork.getInstanceBLNetwork(context).requestDispatch(gson.toJson(probe));
		JsonObject answer = gson.fromJson(res, JsonObject.class);
		// A non-zero code or an answer without list is logged, and nothing is registered or
		// persisted.
		if (answer.get("code").getAsInt() != 0 || !answer.has("list")) {
			Log.e("BroadLinkBridge", "Probe devices failed: " + res);
			return;
		}
		List<BLDevice> found = gson.fromJson(answer.get("list"), new TypeToken<List<BLDevice>>() {}.getType());
		// Devices are registered before they are persisted, so they are usable even when
		// persisting throws SQLException, which then reaches the caller.
		registerDevices(found);
		PersistUtil.persistDevices(found);
	}

}
