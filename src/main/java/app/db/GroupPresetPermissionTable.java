/*
 * Defines the schema that holds one permission value per group and preset pair. It combines the
 * columns, a composite primary key, version 1 and an upgrader that makes no changes into the
 * public TableDef.
 */
package app.db;

/**
 * Defines the columns stored in the KeTablePermGroupPreset Table in the local Db.
 */
public class GroupPresetPermissionTable {
    public static final String tableName = "KeTablePermGroupPreset";

    public static final int version = 1;

    /**
     * Each column takes four strings: name, type, constraints and an empty fourth entry. ON DELETE
     * CASCADE drops rows when the referenced group or preset row is deleted.
     */
    private static final String[] columns = {
        "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + GroupBasicTable.columnDefs[0].name + ") ON DELETE CASCADE", "",
        "presetId", "INT", "NOT NULL REFERENCES KeTablePresetBasic(" + PresetBasicTable.columns[0].name + ") ON DELETE CASCADE", "",
        "permission", "INT", "DEFAULT 0", "",
    };

    private static final ColumnDef[] columnDefs = ColumnDef.parseColumns(columns);

    private static final String constraint = "CONSTRAINT consPermGroupPreset PRIMARY KEY(groupId, presetId)";
    
    private static final SchemaUpgrade upgrader = new NoOpTableUpgrader();

    /**
     * Declared last because it reads the fields above, and static fields are initialised in
     * textual order.
     */
    public static final TableDef table = new TableDef(tableName, columnDefs, constraint, version, upgrader);
}
