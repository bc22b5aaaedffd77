/*
 * Defines the table that links schedules to presets, at version 1. Each row pairs a SchdIndex from
 * the schedules table with a PresetId from the preset table. Both references cascade on delete,
 * and no primary key is declared. PresetSchedulesTableMigration creates and fills this table when
 * it moves schedules to version 3.
 */
package app.db;

/**
 * PresetScheduleItem表结构定义
 */
public class PresetScheduleItemTable {
    public static final String tableName = "KeTablePresetScheduleItem";
    public static final int version = 1;

    public static final String[] columnDefs = {
            "SchdIndex",        "INT",      "NOT NULL REFERENCES " + PresetSchedulesTable.tableName + "(" + PresetSchedulesTable.columns[PresetSchedulesTable.schdIndexIndex].name + ") ON DELETE CASCADE ", "",
            "PresetId",         "INT",      "NOT NULL REFERENCES " + PresetBasicTable.tableName + "(" + PresetBasicTable.columns[PresetBasicTable.presetIdIndex].name + ") ON DELETE CASCADE", "",
    };

    public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);

    private static final SchemaUpgrade migration = new PresetScheduleItemTableMigration();

    public static final TableDef table = new TableDef(tableName, columns, null, version, migration);

    // 列索引
    public static final int schdIndexIndex = 0;
    public static final int presetIdIndex = 1;
}
