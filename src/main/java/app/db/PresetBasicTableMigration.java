/*
 * Upgrades the preset table one version at a time. Each block runs when oldVersion is below its
 * target, so a table at version 6 skips the first four blocks and runs the 7, 8 and 9 steps in
 * that order. DDL is built from the current column definitions. Each step stamps its own version
 * through setTableVersion only after its statements report success, and a failing statement
 * returns at once, so the later steps never run.
 */
package app.db;

final class PresetBasicTableMigration implements SchemaUpgrade {

    @Override
    public void upgrade(Object db, int oldVersion) {
        // Version 2 -> 3
        DbSession dbSession = (DbSession)db;
        // PresetItemTable's presetId references this table, so that table is dropped first,
        // because a table cannot be dropped while another table's foreign key refers to it. Rows
        // in both tables are lost.
        if (oldVersion < 3) {
            dbSession.dropTable(PresetItemTable.tableName);
            dbSession.dropTable(PresetBasicTable.tableName);
            // The new table already has every column from PresetBasicTable.columns, so it is made
            // at the current version. A table that another one still references is not dropped,
            // and the steps below then upgrade it.
            if (!dbSession.tableExists(PresetBasicTable.tableName)) {
                dbSession.createTable(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, PresetBasicTable.version, null, null));
                return;
            }
        }

        // Version 3 -> 4
        if (oldVersion < 4) {
            // 添加新列 tvwallParams
            ColumnDef columnDef = PresetBasicTable.columns[PresetBasicTable.tvwallParamsIndex];
            // With an empty constraint this yields "tvwallParams VARCHAR(32672) ", which is
            // appended to ALTER TABLE ... ADD COLUMN.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 4, null, null));
        }

        // Version 4 -> 5
        if (oldVersion < 5) {
            // 添加新列 location
            ColumnDef columnDef = PresetBasicTable.columns[PresetBasicTable.locationIndex];
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 5, null, null));
        }

        // Version 5 -> 6
        if (oldVersion < 6) {
            // add new column TmpTvwallParams
            // copy from tvwallParams
            // drop tvwallParams
            // rename new column from TmpTvwallParams to tvwallParams
            ColumnDef columnDef = PresetBasicTable.columns[PresetBasicTable.tvwallParamsIndex];
            // The temporary column takes the current type and constraint of tvwallParams. The
            // order matters: the copy must come before the DROP or the data is gone, and the
            // RENAME needs the name that the DROP frees.
            String add = "TmpTvwallParams" + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ADD COLUMN " + add))
                return;
            if (!dbSession.executeStatement("UPDATE " + PresetBasicTable.tableName + " SET " + "TmpTvwallParams" + "=" + columnDef.name))
                return;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " DROP COLUMN " + columnDef.name))
                return;
            // RENAME COLUMN takes the table-qualified name, here
            // KeTablePresetBasic.TmpTvwallParams.
            if (!dbSession.executeStatement("RENAME COLUMN " + PresetBasicTable.tableName + "." + "TmpTvwallParams" + " TO " + columnDef.name))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 6, null, null));
        }

        // Version 6->7
        if (oldVersion < 7) {
            // 添加新列 locationId
            ColumnDef columnDef = PresetBasicTable.columns[PresetBasicTable.locationIdIndex];
            // This yields "locationId INT DEFAULT 0", so existing presets get 0 in the new column.
            String add = columnDef.name + " " + columnDef.type + " " + columnDef.constraint;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ADD COLUMN " + add))
                return;
            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 7, null, null));
        }

        // Version 7 -> 8
        if (oldVersion < 8) {
            // 重设 tvwallParams 和 location 列的数据类型
            ColumnDef columnDef = PresetBasicTable.columns[PresetBasicTable.tvwallParamsIndex];
            // Both columns must be retyped before version 8 is stamped. A failure on either one
            // returns with version 8 not set.
            String add = columnDef.name + " SET DATA TYPE " + columnDef.type;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ALTER COLUMN " + add))
                return;

            columnDef = PresetBasicTable.columns[PresetBasicTable.locationIndex];
            add = columnDef.name + " SET DATA TYPE " + columnDef.type;
            if (!dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ALTER COLUMN " + add))
                return;

            // UPDATE
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 8, null, null));
        }

        /*
         * 添加devktype字段到预置表
         */
        if (oldVersion < 9) {
            // Every existing preset gets devktype 'KE'. Only the UPDATE's result decides whether
            // version 9 is stamped.
            boolean executeStatement = dbSession.executeStatement("ALTER TABLE " + PresetBasicTable.tableName + " ADD COLUMN devktype VARCHAR(32)");
            executeStatement =  dbSession.executeStatement("update " + PresetBasicTable.tableName + " set devktype = 'KE' ");
            if (!executeStatement) {
                return;
            }
            dbSession.setTableVersion(new TableDef(PresetBasicTable.tableName, PresetBasicTable.columns, null, 9, null, null));
        }
    }
}
