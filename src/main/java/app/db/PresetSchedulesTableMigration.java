/*
 * Upgrades the schedule table. Below version 2 it is dropped and recreated, losing its rows. Below
 * version 3 its PresetId values move into PresetScheduleItemTable through executeWithoutLog; when
 * the copy fails, the column stays and the table keeps its old version.
 */
package app.db;

final class PresetSchedulesTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // Version 1 -> 2
        DbSession dbSession = (DbSession)db;
        if (oldVersion < 2) {
            dbSession.dropTable(PresetSchedulesTable.tableName);
            dbSession.createTable(new TableDef(PresetSchedulesTable.tableName, PresetSchedulesTable.columns, null, 3, null, null));
        }

        // 从2升级到3，添加了PresetScheduleItem，并将之前的表的PresetId栏移动到PresetScheduleItem中
        if (oldVersion < 3) {
            // 创建新表
            if (!dbSession.tableExists(PresetScheduleItemTable.tableName.toUpperCase())) {
                // The existence check upper-cases the name because SQL folds unquoted identifiers
                // to upper case. The new table is stamped version 1.
                dbSession.createTable(new TableDef(PresetScheduleItemTable.tableName, PresetScheduleItemTable.columns, null, 1, null, null));
            }
            // 将旧表数据中的insert到新表中
            if (!dbSession.executeWithoutLog("insert into " + PresetScheduleItemTable.tableName + " select SchdIndex, PresetId from " + PresetSchedulesTable.tableName))
                return;

            // 删除旧表的PresetId列
            dbSession.executeWithoutLog("ALTER TABLE " + PresetSchedulesTable.tableName + " DROP COLUMN PresetId ");
            dbSession.setTableVersion(new TableDef(PresetSchedulesTable.tableName, PresetSchedulesTable.columns, null, 3, null, null));
        }
    }
}
