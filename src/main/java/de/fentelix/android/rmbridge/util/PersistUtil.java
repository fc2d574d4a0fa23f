package de.fentelix.android.rmbridge.util;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;

import de.fentelix.android.rmbridge.RMBridgeService;
import de.fentelix.android.rmbridge.api.BLDevice;
import de.fentelix.android.rmbridge.entity.Device;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods for (local) device data persistence (using sqlite)
 */
public class PersistUtil {
	/**
	 * Store BLDevice(s) in local sqlite table.
	 * @param devices The device data to store
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static void persistDevices(List<BLDevice> devices) throws SQLException, IllegalAccessException, IllegalArgumentException {
		Dao<Device, String> deviceDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class);
		for(BLDevice blDevice:devices) {
			Device device = new Device();
			copyFields(blDevice, device);
			// Not wrapped in a transaction: if a later device fails, the devices before it stay
			// stored.
			deviceDao.createOrUpdate(device);
			
		}
	}
	
	/**
	 * Read devices from local sqlite and register them via {@link RMBridgeService}
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static void restoreDevices() throws SQLException, IllegalAccessException, IllegalArgumentException {
		Dao<Device, String> deviceDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class);
		List<BLDevice> blDevices = new ArrayList<BLDevice>();
		List<Device> devices = deviceDao.queryForAll();
		for(Device device:devices) {
			BLDevice blDevice = new BLDevice();
			copyFields(device, blDevice);
			blDevices.add(blDevice);
		}
		// Registration runs only after every row has been converted, so a copy failure throws
		// before any device is registered.
		RMBridgeService.registerDevices(blDevices);
	}
	
	/**
	 * Store a single BLDevice in local sqlite table
	 * @param blDevice The device data to store
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static void addDevice(BLDevice blDevice) throws SQLException, IllegalAccessException, IllegalArgumentException {
		Dao<Device, String> deviceDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class);
		Device device = new Device();
		copyFields(blDevice, device);
		deviceDao.createOrUpdate(device);
	}
	
	/**
	 * Remove the given device from local device table
	 * @param blDevice The device to delete
	 * @throws SQLException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	public static void deleteDevice(BLDevice blDevice) throws SQLException, IllegalAccessException, IllegalArgumentException {
		Dao<Device, String> deviceDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class);
		Device device = new Device();
		// The delete matches on the entity id, so only the id value copied from blDevice decides
		// which row is removed.
		copyFields(blDevice, device);
		deviceDao.delete(device);
	}

	/**
	 * Remove all stored devices from local device table
	 * @throws SQLException
	 */
	public static void clearDevices() throws SQLException{
		Dao<Device, String> deviceDao = DaoManager.createDao(RMBridgeService.getConnectionSource(), Device.class);
		List<Device> devices = deviceDao.queryForAll();
		// All rows are loaded and then deleted as one collection.
		deviceDao.delete(devices);
	}
	
	/**
	 * Copy public fields from (device) object to normalized device class<br>
	 * Fields from source are copied to target using source field name.<br>
	 * Fields missing in the target are logged and skipped.
	 * @param source The object to copy data from
	 * @param target The object to copy data to
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 */
	private static void copyFields(Object source, Object target) throws IllegalAccessException, IllegalArgumentException{
		// getFields returns only public fields, inherited ones included, so non-public state is
		// never copied. Matching is by name only: a same-named field of an incompatible type makes
		// set throw IllegalArgumentException, while a missing name is just logged.
		for(Field field:source.getClass().getFields()) {
			String fieldName = field.getName();
			// The value is read before the target lookup, so nulls are copied too and overwrite
			// whatever the target held.
			Object fieldValue = field.get(source);
			try {
				Field targetField = target.getClass().getField(fieldName);
				targetField.set(target, fieldValue);
			}
			catch(NoSuchFieldException e) {
				Log.e("BroadLinkBridge", "Field not found: " + e.getMessage());
			}
		}
	}
}
