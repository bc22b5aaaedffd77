/*
 * Adds columns to RxBasic tables older than version 3, two per step: alarmEffect and alarmData
 * below version 2, then st200 and alarmFileName below version 3. Each step stamps its version
 * through setTableVersion only after both of its ALTER statements succeed, and any failure returns
 * before the later steps.
 */
package app.db;

final class RxBasicTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // Version 1 -> 2
        DbSession dbSession = (DbSession)db;
        if (oldVersion < 2) {
            // 添加两列
            ColumnDef columnDef  = RxBasicTable.columns[RxBasicTable.alarmEffectIndex];
            // This yields "alarmEffect INT DEFAULT 1" and then "alarmData BLOB ", so existing
            // devices get alarmEffect 1 and a null alarmData.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RxBasicTable.tableName + " ADD COLUMN " + add))
                return;
            columnDef = RxBasicTable.columns[RxBasicTable.alarmDataIndex];
            add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RxBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(RxBasicTable.tableName, RxBasicTable.columns, null, 2, null, null));
        }

        // Version 2 -> 3
        if (oldVersion < 3) {
            // 添加两列
            ColumnDef columnDef = RxBasicTable.columns[RxBasicTable.st200Index];
            // A table at version 1 runs both steps in order and ends with st200 at its default 0
            // for existing rows.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RxBasicTable.tableName + " ADD COLUMN " + add))
                return;

            columnDef = RxBasicTable.columns[RxBasicTable.alarmFileNameIndex];
            add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RxBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(RxBasicTable.tableName, RxBasicTable.columns, null, 3, null, null));
        }
    }
}
