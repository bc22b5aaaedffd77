/*
 * Describes a table that holds, for each user of the user-basic table, a checkpoint timestamp and
 * counts of info, warn and error events; its rows are deleted along with that user. It also
 * converts those rows to and from UserEventCounts. A row is an Object array laid out like
 * COLUMN_DEFS, and the _INDEX constants name each slot. fromRow and toRow are inverses over that
 * layout.
 */
package app.db;

import java.sql.Timestamp;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class LogCheckPointTable
//*********************************************************************************
{
    //*******************************************************************************
    public static final String TABLE_NAME = "KeTableLogCheckPoint";
    //*******************************************************************************
    public static final int VERSION = 1;
    //*******************************************************************************
    public static final String COLUMN_DEFS[] =
    {
        "userId","INT", "NOT NULL REFERENCES " + UserBasicTable.TABLE_NAME +"("+
                                                 UserBasicTable.COLUMNS[UserBasicTable.USER_ID_INDEX].name
                                          + ") ON DELETE CASCADE","",
        "timeStamp","TIMESTAMP", "","",
        "info","INT", "DEFAULT 0","",
        "warn","INT", "DEFAULT 0","",
        "error","INT", "DEFAULT 0","",
    };
    //*******************************************************************************
    public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
    //*******************************************************************************
    public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, null, VERSION);
    //*******************************************************************************
    public static final int USER_ID_INDEX = 0;
    //*******************************************************************************
    public static final int TIME_STAMP_INDEX = 1;
    //*******************************************************************************
    public static final int INFO_INDEX = 2;
    //*******************************************************************************
    public static final int WARN_INDEX = 3;
    //*******************************************************************************
    public static final int ERROR_INDEX = 4;
    //*******************************************************************************
    public static com.obterel.KX.manager.main.UserEventCounts fromRow(Object[]row)
    //*******************************************************************************
    {
        // Casts each slot to the type its column holds: the INT userId becomes its decimal string,
        // so 42 becomes "42", and the TIMESTAMP becomes epoch milliseconds; the literal positions
        // 0 to 4 match the index constants.
        return new com.obterel.KX.manager.main.UserEventCounts(
                String.valueOf((Integer)row[0]),
                Long.valueOf(((Timestamp)row[1]).getTime()),
                ((Integer)row[2]),
                ((Integer)row[3]),
                ((Integer)row[4]));
    }
    //*******************************************************************************
    public static Object[] toRow(
            com.obterel.KX.manager.main.UserEventCounts userEventCounts)
    //*******************************************************************************
    {
        // Sized from COLUMNS so every column has a slot, the layout that the binding methods of
        // TableDef read by column number.
        Object[] result = new Object[COLUMNS.length];

        // userId must be a decimal integer string, so "42" stores 42; anything else throws
        // NumberFormatException.
        result[USER_ID_INDEX] = Integer.parseInt(userEventCounts.userId);
        // lastChecked is taken as epoch milliseconds, the inverse of getTime in fromRow.
        result[TIME_STAMP_INDEX] = new Timestamp(userEventCounts.lastChecked);
        result[INFO_INDEX] = Integer.valueOf(userEventCounts.info);
        result[WARN_INDEX] = Integer.valueOf(userEventCounts.warn);
        result[ERROR_INDEX] = Integer.valueOf(userEventCounts.error);


        return result;
    }
    //*******************************************************************************
    public static int[] allIndexes()
    //*******************************************************************************
    {
        // Lists all five column positions in table order, a shape usable as the index array for
        // updateSql, bindUpdateValues or validate.
        return new int[] {
            USER_ID_INDEX, TIME_STAMP_INDEX,
            INFO_INDEX, WARN_INDEX, ERROR_INDEX
        };
    }
}
