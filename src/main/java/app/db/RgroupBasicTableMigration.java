/*
 * Brings the resource group table up to version 4 one step at a time. Each step runs when
 * oldVersion is below its target and stamps that version through setTableVersion after its
 * statements succeed. Column text comes from RgroupBasicTable's current definitions, and a failing
 * statement returns before the stamp, so no later step runs.
 */
package app.db;

final class RgroupBasicTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // Version 1 -> 2
        DbSession dbSession = (DbSession)db;
        if (oldVersion < 2) {
            ColumnDef columnDef = RgroupBasicTable.columns[RgroupBasicTable.typeIndex];
            // This yields "type INT DEFAULT 1", so existing groups get type 1.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RgroupBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(RgroupBasicTable.tableName, RgroupBasicTable.columns, null, 2, null, null));
        }

        // Version 2 -> 3
        if (oldVersion < 3) {
            // 添加两列
            ColumnDef columnDef = RgroupBasicTable.columns[RgroupBasicTable.boundlessModeIndex];
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RgroupBasicTable.tableName + " ADD COLUMN " + add))
                return;
            columnDef = RgroupBasicTable.columns[RgroupBasicTable.loginFlagIndex];
            add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + RgroupBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            String update = String.format("UPDATE %s SET %s = 1 WHERE (MOD(%s, 4) >= 2)",
                    RgroupBasicTable.tableName,
                    RgroupBasicTable.columns[RgroupBasicTable.boundlessModeIndex].name,
                    RgroupBasicTable.columns[RgroupBasicTable.typeIndex].name);
            // Sets boundlessMode to 1 where MOD(type, 4) >= 2. Types 2 and 6 both give 2 and are
            // set. Types 1 and 5 give 1 and keep the default 0.
            if (!dbSession.executeStatement(update))
                return;
            dbSession.setTableVersion(new TableDef(RgroupBasicTable.tableName, RgroupBasicTable.columns, null, 3, null, null));
        }
        /*
         * 添加devktype字段到资源组表
         */
        if (oldVersion < 4) {
            // Every existing group gets devktype 'KE'. Only the UPDATE's result decides whether
            // version 4 is stamped.
            boolean executeStatement = dbSession.executeStatement("ALTER TABLE " + RgroupBasicTable.tableName + " ADD COLUMN devktype VARCHAR(32)");
            executeStatement =  dbSession.executeStatement("update " + RgroupBasicTable.tableName + " set devktype = 'KE' ");
            if (!executeStatement) {
                return;
            }
            dbSession.setTableVersion(new TableDef(RgroupBasicTable.tableName, RgroupBasicTable.columns, null, 4, null, null));
        }
    }
}
