package app.db;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class PasswordHistoryTable
//*********************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTablePasswordHistory";
    //*******************************************************************************
    public static final int VERSION = 1;
    //*******************************************************************************
    public static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME +"("+
                                                 UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name
                                          + ") ON DELETE CASCADE",
                                          "",
        "password","VARCHAR(256)", "","",
        "timeStamp","TIMESTAMP", "","",
    };
    //*******************************************************************************
    private static final String INDEX_DEFS[] =
    {
        "TIMESTAMPIDX=timeStamp DESC",

    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION, "1.0.091.1", null, INDEX_DEFS);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int PASSWORD_INDEX = 1;
    //*******************************************************************************
    public static final int TIME_STAMP_INDEX = 2;
    
}
