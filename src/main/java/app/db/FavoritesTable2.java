package app.db;

/**
 * 資料庫中每一個table的定義
 *
 */

//*******************************************************************************
public class FavoritesTable2
//*******************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableVMCNFavorites";
        //*******************************************************************************
    public static final int VERSION = 1;
    //*******************************************************************************
    private static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME + "(" +UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name + ") ON DELETE CASCADE","",
        "id","VARCHAR(32)", "NOT NULL REFERENCES " + VmcnTable.TABLE_NAME + "(" +VmcnTable.COLUMNS[VmcnTable.ID_INDEX].name + ") ON DELETE CASCADE","",
        "addTime","TIMESTAMP", "","",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    private static final String CONSTRAINT_DEF = "CONSTRAINT consVMCNFavorites PRIMARY KEY(userId, id)";
    //*******************************************************************************
    private static final SchemaUpgrade UPGRADER = new NoOpUpgrade();
    //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, CONSTRAINT_DEF, VERSION, UPGRADER);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int ID_INDEX = 1;
    //*******************************************************************************
    public static final int ADD_TIME_INDEX = 2;
    
}
