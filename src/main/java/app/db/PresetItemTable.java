/*
 * Defines the preset item table at version 4. Each row belongs to one preset through presetId,
 * which references the preset table's identity key and is deleted along with it. The table
 * declares no primary key of its own, so one preset may own many rows. rxIDs, targetIDs and
 * layoutOperation are wide VARCHAR(32672) text columns.
 */
package app.db;

/**
 * PresetItem表结构定义
 */
public class PresetItemTable {
    public static final String tableName = "KeTablePresetItem";
    public static final int version = 4;

    /**
     * Row order fixes the index constants below.
     */
    public static final String[] columnDefs = {
            "presetId",         "INT",          "NOT NULL REFERENCES " + PresetBasicTable.tableName + "(" + PresetBasicTable.columns[PresetBasicTable.presetIdIndex].name + ") ON DELETE CASCADE", "",
            "rxIDs",            "VARCHAR(32672)",  "",          "",
            "targetIDs",        "VARCHAR(32672)",  "",          "",
            "presetItemType",   "INT",              "",         "",
            "layoutOperation",  "VARCHAR(32672)",   "",         ""
    };

    public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);

    private static final SchemaUpgrade migration = new PresetItemTableMigration();

    public static final TableDef table = new TableDef(tableName, columns, null, version, migration);

    // 列索引
    public static final int presetIdIndex = 0;
    public static final int rxIdsIndex = 1;
    public static final int targetIdsIndex = 2;
    public static final int presetItemTypeIndex = 3;
    public static final int layoutOperationIndex = 4;
}
