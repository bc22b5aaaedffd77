/*
 * For a stored schema version below 2, adds the RF id column to the user-basic table through ALTER
 * TABLE ADD COLUMN, built from that column's name, type and constraint. The recorded table version
 * is set to 2 only when the statement succeeds; a failure returns and leaves the version as it
 * was.
 */
package app.db;

//*******************************************************************************
final class UserBasicUpgrade implements SchemaUpgrade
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
            ColumnDef column = UserBasicTable.COLUMNS[UserBasicTable.RF_ID_INDEX];
            String constraint = column.name + " " + column.type + " " + column.constraint;
            String stmt = "ALTER TABLE " + UserBasicTable.TABLE_NAME + " ADD COLUMN " + constraint;
            status = db.executeStatement(stmt);
            if(!status) return;
            db.setTableVersion(new TableDef(UserBasicTable.TABLE_NAME, UserBasicTable.COLUMNS, null, 2, null, null));
        }
    }
}
