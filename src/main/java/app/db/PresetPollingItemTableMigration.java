/*
 * Drops and recreates the table at the current version for any oldVersion, so all
 * polling-to-preset links are discarded.
 */
package app.db;

/**
 * "presetPollingItems"表的结构变动
 */
final class PresetPollingItemTableMigration implements SchemaUpgrade {
    @Override
    public void upgrade(Object db, int oldVersion) {
        DbSession dbSession = (DbSession)db;
        dbSession.dropTable(PresetPollingItemTable.tableName);
        dbSession.createTable(new TableDef(PresetPollingItemTable.tableName, PresetPollingItemTable.columns, null, PresetPollingItemTable.version, null, null));
    }
}
