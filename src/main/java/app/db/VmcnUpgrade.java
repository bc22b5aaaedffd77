/*
 * Brings an existing VMCN table up to schema version 3 in ordered steps, each chosen by comparing
 * oldVersion with its target. A table at version 1 runs both steps, and one at version 2 runs only
 * the second. Each step records its new version right after its ALTER succeeds, and a failed ALTER
 * returns at once so that later steps are skipped.
 */
package app.db;

//*******************************************************************************
final class VmcnUpgrade implements SchemaUpgrade
//*******************************************************************************
{
    //***************************************************************************
    @Override
    public void upgrade(Object obj, int oldVersion)
    //***************************************************************************
    {
        boolean status;
        DbSession db = (DbSession)obj;
        if(oldVersion<2) {
            ColumnDef column = VmcnTable.COLUMNS[VmcnTable.MODEL_NAME_INDEX];
            String constraint = column.name + " " + column.type + " " + column.constraint;
            String stmt = "ALTER TABLE " + VmcnTable.TABLE_NAME + " ADD COLUMN " + constraint;
            status = db.executeStatement(stmt);
            if(!status) return;
            db.setTableVersion(new TableDef(VmcnTable.TABLE_NAME, VmcnTable.COLUMNS, null, 2, null, null));
        }
        // Runs whether or not the first step ran, since the checks are cumulative rather than
        // exclusive.
        if(oldVersion<3) {
            ColumnDef column = VmcnTable.COLUMNS[VmcnTable.IP_INDEX];
            // Builds "IP SET DATA TYPE VARCHAR(2048)", giving "ALTER TABLE KeTableVMCN ALTER
            // COLUMN IP SET DATA TYPE VARCHAR(2048)".
            String constraint = column.name + " SET DATA TYPE " + column.type;
            String stmt = "ALTER TABLE " + VmcnTable.TABLE_NAME + " ALTER COLUMN " + constraint;
            status = db.executeStatement(stmt);
            if(!status) return;
            db.setTableVersion(new TableDef(VmcnTable.TABLE_NAME, VmcnTable.COLUMNS, null, 3, null, null));
        }
    }
}
