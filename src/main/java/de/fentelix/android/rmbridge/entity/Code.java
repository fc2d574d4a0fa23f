/*
 * ORMLite entity mapped to the codes table, keyed by name, with mac and data columns that may not
 * be null; the package-private no-argument constructor lets ORMLite create instances before
 * filling the private fields.
 */
package de.fentelix.android.rmbridge.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database entity
 * 
 */
@DatabaseTable(tableName = "codes")
public class Code {

    /**
     * Name is the primary key, so two codes with one name address the same row.
     */
    @DatabaseField(id = true, canBeNull = false)
	private String name;

    @DatabaseField(canBeNull = false)
	private String mac;

    @DatabaseField(canBeNull = false)
	private String data;
	
	// without default constructor ormlite doesn't work...
	Code() {}

	public Code(String name, String mac, String data) {
		this.name = name;
		this.mac = mac;
		this.data = data;
	}
	
	public String getName() {
		return name;
	}

	public String getMac() {
		return mac;
	}

	public String getData() {
		return data;
	}
	
}
