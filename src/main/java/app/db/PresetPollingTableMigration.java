/*
 * Upgrades by deleting every polling row, and through the cascade every polling item, ignoring
 * oldVersion.
 */
package app.db;

final class PresetPollingTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // 清空旧数据
        ((DbSession)db).executeStatement("DELETE FROM " + PresetPollingTable.tableName);
    }
}
