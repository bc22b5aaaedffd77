/*
 * Defines the favorites table, with one row per user and target pair and the time it was added.
 * Both key columns reference the first column of the user and target tables with ON DELETE
 * CASCADE, so deleting either side deletes its favorites. The composite primary key allows each
 * pair only once, and the table definition carries FavoritesTableMigration for upgrades.
 */
package app.db;

/**
 * 添加收藏的表定义。
 */
public class FavoritesTable {
    public static final String tableName = "KeTableFavorites";
    public static final int version = 2;

    /**
     * Four strings per column: name, SQL type, constraint text and an empty fourth entry. Row
     * order fixes the index constants below.
     */
    private static final String[] columnDefs = {
            "userId",   "INT",          "NOT NULL REFERENCES KeTableUserBasic(" + UserBasicTable.COLUMNS[0].name + ") ON DELETE CASCADE",   "",
            "targetId", "VARCHAR(32)",  "NOT NULL REFERENCES KeTableTargetBasic(" + TargetColumns.columns[0].name + ") ON DELETE CASCADE", "",
            "addTime",  "TIMESTAMP",    "",                                                                                                 "",
    };

    public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);

    // CONSTRAINT consFavorites PRIMARY KEY(userId, targetId)
    private static final String constraint = "CONSTRAINT consFavorites PRIMARY KEY(userId, targetId)";

    private static final SchemaUpgrade migration = new FavoritesTableMigration();

    public static final TableDef table = new TableDef(tableName, columns, constraint, version, migration);

    // column indices
    public static final int userIdIndex = 0;
    public static final int targetIdIndex = 1;
    public static final int addTimeIndex = 2;
}
