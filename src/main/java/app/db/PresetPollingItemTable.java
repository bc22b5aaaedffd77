/*
 * Defines the link table between pollings and presets: each row pairs a PollingId with a presetId
 * and an integer sortIndex, whose index constant is named sortOrderIndex. Both links cascade, so
 * deleting a polling or a preset removes its rows. PresetPollingItemTableMigration recreates the
 * table on upgrade.
 */
package app.db;

/**
 * PresetPollingItem表结构定义
 */
public class PresetPollingItemTable {
    public static final String tableName = "KeTablePresetPollingItem";
    public static final int version = 1;

    /**
     * Building these reference clauses reads PresetPollingTable and PresetBasicTable columns,
     * which initializes those classes first.
     */
    public static final String[] columnDefs = {
            "PollingId",    "INT",  "NOT NULL REFERENCES " + PresetPollingTable.tableName + "(" + PresetPollingTable.columns[PresetPollingTable.pollingIdIndex].name + ") ON DELETE CASCADE", "",
            "presetId",     "INT",  "NOT NULL REFERENCES " + PresetBasicTable.tableName + "(" + PresetBasicTable.columns[PresetBasicTable.presetIdIndex].name + ") ON DELETE CASCADE", "",
            "sortIndex",    "INT",  "",                                                                                                                                                 "",
    };

    public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);

    private static final SchemaUpgrade migration = new PresetPollingItemTableMigration();

    public static final TableDef table = new TableDef(tableName, columns, null, version, migration);

    // 列索引
    public static final int pollingIdIndex = 0;
    public static final int presetIdIndex = 1;
    public static final int sortOrderIndex = 2;
}
