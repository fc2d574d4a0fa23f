/*
 * ORMLite entity for the devices table, holding the same fields as the device payloads, with every
 * column declared non-null.
 */
package de.fentelix.android.rmbridge.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database entity
 * 
 */
@DatabaseTable(tableName="devices")
public class Device {
	
	@DatabaseField(canBeNull=false)
	public String name;
	
	@DatabaseField(canBeNull=false)
	public int id;

	@DatabaseField(canBeNull=false)
	public int lock;
	
	@DatabaseField(canBeNull=false)
	public String key;
	
	/**
	 * Mac, not id, is the primary key, so rows are identified by mac.
	 */
	@DatabaseField(id=true, canBeNull=false)
	public String mac;

	@DatabaseField(canBeNull=false)
	public int subdevice;
	
	@DatabaseField(canBeNull=false)
	public String password;

	@DatabaseField(canBeNull=false)
	public String type;

}
