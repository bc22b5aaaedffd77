/*
 * Defines the VMCN table: fifteen columns keyed by a VARCHAR(32) id, at schema version 3, with
 * VmcnUpgrade bringing older tables forward. The favourites and TX tables reference this id with
 * cascading delete. The _INDEX constants give each column's position in COLUMNS, following
 * COLUMN_DEFS order.
 */
package app.db;

//*********************************************************************************
public class VmcnTable
//*********************************************************************************
{
    //-------------------------------------------------------------------------------
    public static final String TABLE_NAME = "KeTableVMCN";
    //-------------------------------------------------------------------------------
    public static final int VERSION = 3;
    //-------------------------------------------------------------------------------
    public static final String ID_COLUMN = "id";
    //-------------------------------------------------------------------------------
    public static final String[] COLUMN_DEFS = {
        // name, type, constraint, ""
        "id", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
        "name", "VARCHAR(256)", "", "",
        "description", "VARCHAR(256)", "", "",
        "type", "INT", "DEFAULT 1", "",
        "perm", "INT", "DEFAULT 0", "",
        "IP", "VARCHAR(2048)", "", "",
        "Port", "INT", "DEFAULT 0", "",
        "Port2", "INT", "DEFAULT 0", "",
        "conType", "INT", "DEFAULT 1", "",
        "opt", "VARCHAR(1024)", "", "",
        "authUser", "VARCHAR(256)", "", "",
        "authPsw", "VARCHAR(256)", "", "",
        "members", "VARCHAR(1024)", "", "",
        "locationId", "INT", "DEFAULT 0", "",
        "modelName", "VARCHAR(256)", "", ""
    };
    //-------------------------------------------------------------------------------
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //-------------------------------------------------------------------------------
    private static final SchemaUpgrade UPGRADER = new VmcnUpgrade();
    //-------------------------------------------------------------------------------
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION, UPGRADER);
    //-------------------------------------------------------------------------------
    public static final int ID_INDEX = 0;
    /**
     * listEntries in VmcnDao sorts by this name column.
     */
    public static final int NAME_INDEX = 1;
    public static final int DESCRIPTION_INDEX = 2;
    public static final int TYPE_INDEX = 3;
    public static final int PERM_INDEX = 4;
    /**
     * IP is VARCHAR(2048); the version-3 step of VmcnUpgrade reads its type through this index to
     * alter the existing column, so the type declared here is what that upgrade applies.
     */
    public static final int IP_INDEX = 5;
    /**
     * Port and Port2 are INT columns defaulting to 0.
     */
    public static final int PORT_INDEX = 6;
    public static final int PORT2_INDEX = 7;
    public static final int CON_TYPE_INDEX = 8;
    public static final int OPT_INDEX = 9;
    public static final int AUTH_USER_INDEX = 10;
    public static final int AUTH_PSW_INDEX = 11;
    public static final int MEMBERS_INDEX = 12;
    public static final int LOCATION_ID_INDEX = 13;
    /**
     * The version-2 step of VmcnUpgrade adds the column at this index, building the ALTER from its
     * name, type and empty constraint; the last index, 14, means fifteen columns.
     */
    public static final int MODEL_NAME_INDEX = 14;

}
