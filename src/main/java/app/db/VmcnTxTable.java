package app.db;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class VmcnTxTable
//*********************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableVMCNTX";
    //*******************************************************************************
    public static final int VERSION = 1;
    //*******************************************************************************
    public static final String COLUMN_DEFS[] =
    {
        "id","VARCHAR(32)", "NOT NULL REFERENCES " + VmcnTable.TABLE_NAME + "(" +VmcnTable.COLUMNS[VmcnTable.ID_INDEX].name + ") ON DELETE CASCADE","",
        "deviceId","VARCHAR(32)", "NOT NULL REFERENCES KeTableTxBasic("+
                                  TxBasicTable.SCHEMA[0].name
                                  + ") ON DELETE CASCADE","",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    private static final SchemaUpgrade UPGRADER = new NoOpTxUpgrade();
    //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION, UPGRADER);
    //*******************************************************************************
    public static final int ID_INDEX = 0;
    //*******************************************************************************
    public static final int DEVICE_ID_INDEX = 1;
}
