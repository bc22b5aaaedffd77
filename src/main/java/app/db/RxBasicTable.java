/*
 * Defines the RxBasic device table at version 3, keyed by deviceId, with a required unique
 * deviceMac. The settings and status columns carry defaults, alarmData holds a BLOB, and the index
 * constants follow the columnDefs row order. RxBasicTableMigration adds the alarm and st200
 * columns to older tables.
 */
package app.db;

/**
 * RxBasic表结构定义
 */
public class RxBasicTable {
    public static final String tableName = "KeTableRxBasic";
    public static final int version = 3;

    /**
     * Defaults fill omitted values on insert: deviceMode and deviceStatus 0, deviceType 2,
     * alarmEffect 1 and st200 0. deviceMac must be present and must differ across rows.
     */
    public static final String[] columnDefs = {
            "deviceId",         "VARCHAR(32)",   "PRIMARY KEY NOT NULL", "",
            "deviceName",       "VARCHAR(32)",   "", "",
            "deviceMode",       "INT",           "DEFAULT 0", "",
            "deviceStatus",     "INT",           "DEFAULT 0", "",
            "deviceType",       "INT",           "DEFAULT 2", "",
            "deviceMac",        "VARCHAR(32)",   "NOT NULL UNIQUE", "",
            "deviceAddress",    "VARCHAR(64)",   "", "",
            "alarmEffect",      "INT",           "DEFAULT 1", "",
            "alarmData",        "BLOB",          "", "",
            "st200",            "INT",           "DEFAULT 0", "",
            "alarmFileName",    "VARCHAR(256)",  "", "",
    };

    public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);

    private static final SchemaUpgrade migration = new RxBasicTableMigration();

    public static final TableDef table = new TableDef(tableName, columns, null, version, migration);

    // 列索引
    public static final int deviceIdIndex = 0;
    public static final int deviceNameIndex = 1;
    public static final int deviceModeIndex = 2;
    public static final int deviceStatusIndex = 3;
    public static final int deviceTypeIndex = 4;
    public static final int deviceMacIndex = 5;
    public static final int deviceAddressIndex = 6;
    public static final int alarmEffectIndex = 7;
    public static final int alarmDataIndex = 8;
    public static final int st200Index = 9;
    public static final int alarmFileNameIndex = 10;
}
