/*
 * For a stored schema version below 2, first inserts the internal devices through the session's
 * connection. It then adds the rxId column, with its declared type and default, through ALTER
 * TABLE ADD COLUMN. The device insertion runs before the ALTER and whatever its result, while the
 * table version becomes 2 only when the ALTER succeeds.
 */
package app.db;

//*******************************************************************************
final class UserDeviceDataUpgrade implements SchemaUpgrade
//*******************************************************************************
{
    //*****************************************************************************
    @Override
    public void upgrade(Object obj, int oldVersion)
    //*****************************************************************************
    {
        boolean status;
        DbSession db = (DbSession)obj;
        if(oldVersion<2) {
            DbSession.insertInternalDevices(db.connection);
            ColumnDef column = UserDeviceDataTable.COLUMNS[ UserDeviceDataTable.RX_ID_INDEX];
            String constraint = column.name + " " + column.type + " " + column.constraint;
            String stmt = "ALTER TABLE " + UserDeviceDataTable.TABLE_NAME + " ADD COLUMN " + constraint;
            status = db.executeStatement(stmt);
            if(!status) return;
            db.setTableVersion(new TableDef(UserDeviceDataTable.TABLE_NAME, UserDeviceDataTable.COLUMNS, null, 2, null, null));
        }
    }

}
