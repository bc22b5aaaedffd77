package app.db;

import java.util.LinkedHashMap;

/**
 * 資料庫中每一個table的定義
 *
 */

//*******************************************************************************
public class UserDeviceDataTable
//*******************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableUserDeviceData";
    //*******************************************************************************
    public static final int VERSION = 2;
    //*******************************************************************************
    public static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME + "(" +UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name + ") ON DELETE CASCADE","",
        "type","INT", "DEFAULT 0","",
        "data","BLOB", "","",
        "rxId","VARCHAR(32)", "DEFAULT 'FFFFFFFFFFFFFFFF'","",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    private static final SchemaUpgrade UPGRADER = new UserDeviceDataUpgrade();
    //*******************************************************************************
    public static final LinkedHashMap<String, String> FOREIGN_KEYS = new DeviceDataForeignKeys();
    //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION, "1.0.091.1", UPGRADER, null, FOREIGN_KEYS);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int TYPE_INDEX = 1;
    //*******************************************************************************
    public static final int DATA_INDEX = 2;
    //*******************************************************************************
    public static final int RX_ID_INDEX = 3;

}
