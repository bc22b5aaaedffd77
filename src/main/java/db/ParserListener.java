/*
 * The switch table KeTableSwitch: id, name, description, type, MAC address, location id and the
 * SNMP settings as JSON.
 */
package db;

import app.db.ColumnDef;
import app.db.TableDef;

public class ParserListener {
	public static final String tableName = "KeTableSwitch";
	private static final String[] columnDefs = {
		"switchId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
		"switchName", "VARCHAR(64)", "", "",
		"description", "VARCHAR(256)", "", "",
		"switchType", "INT", "DEFAULT 0", "",
		"mac", "VARCHAR(32)", "", "",
		"locationId", "INT", "DEFAULT 0", "",
		"snmpJson", "VARCHAR(4096)", "", "",
	};
	public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);
	public static final TableDef table = new TableDef(tableName, columns);
}
