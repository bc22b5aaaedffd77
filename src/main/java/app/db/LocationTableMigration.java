/*
 * Drops and recreates the location table at the current version whatever oldVersion is, so stored
 * locations are lost.
 */
package app.db;

/**
 * "location"表的结构变动
 */
final class LocationTableMigration implements SchemaUpgrade {
    @Override
    public void upgrade(Object db, int oldVersion) {
        DbSession dbSession = (DbSession)db;
        dbSession.dropTable(LocationTable.tableName);
        dbSession.createTable(new TableDef(LocationTable.tableName, LocationTable.columns, null, LocationTable.version, null, null));
    }
}
