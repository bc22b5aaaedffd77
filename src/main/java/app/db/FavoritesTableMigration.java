/*
 * Drops and recreates the favorites table for any oldVersion, which discards all stored rows.
 */
package app.db;

/**
 * "favorites"表的结构变动
 */
final class FavoritesTableMigration implements SchemaUpgrade {
    @Override
    public void upgrade(Object db, int oldVersion) {
        DbSession dbSession = (DbSession)db;
        dbSession.dropTable(FavoritesTable.tableName);
        // This repeats FavoritesTable's private constraint text, so both copies must stay
        // identical.
        dbSession.createTable(new TableDef(FavoritesTable.tableName, FavoritesTable.columns, "CONSTRAINT consFavorites PRIMARY KEY(userId, targetId)", FavoritesTable.version, null, null));
    }
}
