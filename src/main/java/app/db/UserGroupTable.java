package app.db;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class UserGroupTable
//*********************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableUserGroup";
    //*******************************************************************************
    private static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME + "(" +UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name + ") ON DELETE CASCADE","",
        "groupId","INT", "NOT NULL REFERENCES KeTableGroupBasic(" +GroupBasicTable.columnDefs[0].name + ") ON DELETE CASCADE","",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    private static final String CONSTRAINT_DEF = "CONSTRAINT consUserGroup PRIMARY KEY(userId, groupId)";
        //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, CONSTRAINT_DEF);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int GROUP_ID_INDEX = 1;

}
