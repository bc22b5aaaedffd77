/*
 * Describes the KeTableTxBasic device table at schema version 4, keyed by deviceId with a unique
 * deviceMac. TxBasicMigration adds the columns that versions 2 to 4 introduced.
 */
package app.db;

public class TxBasicTable {
	public static final String TABLE_NAME = "KeTableTxBasic";
	public static final int VERSION = 4;
	/**
	 * Four strings per column: name, SQL type, constraint and an empty trailing field. The
	 * migration builds its ALTER statements from type and constraint here, so editing an entry
	 * also changes what an upgrade adds.
	 */
	public static final String[] COLUMNS =
		{
			"deviceId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
			"deviceName", "VARCHAR(32)", "", "",
			"deviceMode", "INT", "DEFAULT 0", "",
			"deviceStatus", "INT", "DEFAULT 0", "",
			"deviceType", "INT", "DEFAULT 1", "",
			"deviceMac", "VARCHAR(32)", "NOT NULL UNIQUE", "",
			"deviceAddress", "VARCHAR(64)", "", "",

			"rfIdOption", "INT", "DEFAULT 2", "",

			"alarmEffect", "INT", "DEFAULT 1", "",
			"alarmData", "BLOB", "", "",

			"st200","INT","DEFAULT 0","",

			"alarmFileName", "VARCHAR(256)", "", "",
		};
	public static final ColumnDef[] SCHEMA = ColumnDef.parseColumns(COLUMNS);
	private static final Scalar MIGRATION = new TxBasicMigration();
	public static final TableDef TABLE = new TableDef(TABLE_NAME, SCHEMA, null, VERSION, MIGRATION);
	
	/**
	 * Each index must match the column's place in COLUMNS, e.g. rfIdOption is the eighth entry,
	 * index 7, and alarmFileName is the twelfth, index 11.
	 */
	public static final int DEVICE_ID_COLUMN = 0;
	public static final int DEVICE_NAME_COLUMN = 1;
	public static final int DEVICE_MODE_COLUMN = 2;
	public static final int DEVICE_STATUS_COLUMN = 3;
	public static final int DEVICE_TYPE_COLUMN = 4;
	public static final int DEVICE_MAC_COLUMN = 5;
	public static final int DEVICE_ADDRESS_COLUMN = 6;

	public static final int RF_ID_OPTION_COLUMN = 7;

	public static final int ALARM_EFFECT_COLUMN = 8;
	public static final int ALARM_DATA_COLUMN = 9;

	public static final int ST200_COLUMN = 10;

	public static final int ALARM_FILE_NAME_COLUMN = 11; 
}
