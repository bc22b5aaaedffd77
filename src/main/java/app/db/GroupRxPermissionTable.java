/*
 * Defines the group-to-receiver permission schema at version 2. It has groupId and a deviceId of
 * up to 32 characters, each referencing its basic table, a permission that defaults to 0, and a
 * primary key on the pair; GroupRxTableUpgrader handles older versions.
 */
package app.db;

/**
 * Defines the columns stored in the KeTablePermGroupRx Table in the local Db.
 */
public class GroupRxPermissionTable {
    public static final String tableName = "KeTablePermGroupRx";

    public static final int version = 2;

    private static final String[] columns = {
        "groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(" + GroupBasicTable.columnDefs[0].name + ") ON DELETE CASCADE", "",
        "deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableRxBasic(" + RxBasicTable.columns[0].name + ") ON DELETE CASCADE", "",
        "permission", "INT", "DEFAULT 0", "",
    };

    /**
     * Package-private, unlike the other fields, so the upgrader can rebuild the table from the
     * same column list.
     */
    static final ColumnDef[] columnDefs = ColumnDef.parseColumns(columns);

    private static final String constraint = "CONSTRAINT consPermGroupRx PRIMARY KEY(groupId, deviceId)";
    
    private static final SchemaUpgrade upgrader = new GroupRxTableUpgrader();

    public static final TableDef table = new TableDef(tableName, columnDefs, constraint, version, upgrader);
}
