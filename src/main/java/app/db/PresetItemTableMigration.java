/*
 * Brings the preset item table from version 2 to version 4 in two guarded steps, each run when
 * oldVersion is below its target. Column names, types and constraints come from PresetItemTable's
 * current definitions. A step stamps its version through setTableVersion only when all of its
 * statements succeed, and any failure returns at once.
 */
package app.db;

final class PresetItemTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // Version 2 -> 3
        DbSession dbSession = (DbSession)db;
        if (oldVersion < 3) {
            // 添加两列
            ColumnDef columnDef = PresetItemTable.columns[PresetItemTable.presetItemTypeIndex];
            // This yields "presetItemType INT " and then "layoutOperation VARCHAR(32672) ", each
            // sent as its own ALTER TABLE ... ADD COLUMN.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetItemTable.tableName + " ADD COLUMN " + add))
                return;
            columnDef = PresetItemTable.columns[PresetItemTable.layoutOperationIndex];
            add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetItemTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetItemTable.tableName, PresetItemTable.columns, null, 3, null, null));
        }

        // Version 3 -> 4
        if (oldVersion < 4) {
            // 重设三列的数据类型
            ColumnDef columnDef = PresetItemTable.columns[PresetItemTable.rxIdsIndex];
            // Retypes rxIDs, targetIDs and layoutOperation to their current VARCHAR(32672) type. A
            // table at version 2 runs both steps, so layoutOperation is added and then altered to
            // the same type.
            String add = columnDef.name + " SET DATA TYPE " + columnDef.type;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetItemTable.tableName + " ALTER COLUMN " + add))
                return;

            columnDef = PresetItemTable.columns[PresetItemTable.targetIdsIndex];
            add = columnDef.name + " SET DATA TYPE " + columnDef.type;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetItemTable.tableName + " ALTER COLUMN " + add))
                return;

            columnDef = PresetItemTable.columns[PresetItemTable.layoutOperationIndex];
            add = columnDef.name + " SET DATA TYPE " + columnDef.type;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetItemTable.tableName + " ALTER COLUMN " + add))
                return;

            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetItemTable.tableName, PresetItemTable.columns, null, 4, null, null));
        }
    }
}
