/*
 * Describes one database table: its name, column definitions, key constraint, schema and app
 * versions, upgrader, index names and optional foreign keys. From that description it builds SQL
 * text and JDBC bindings. Rows are Object arrays indexed by column number, in the order of
 * columns. insertSql and bindInsertValues take one array of columns to fill with DEFAULT and must
 * get the same array so that placeholders and bound values line up; updateSql and bindUpdateValues
 * likewise share the array of columns to set. validate checks a row, and corrects it in place,
 * before it is bound.
 */
package app.db;

import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;

/**
 * 資料庫中每一個table的定義
 *
 */

//*********************************************************************************
public class TableDef
//*********************************************************************************
{
    //-------------------------------------------------------------------------------
    public final String tableName; //資料庫中table名稱
    //-------------------------------------------------------------------------------
    public final ColumnDef []columns; //每一個column的定義
    //-------------------------------------------------------------------------------
    public final String constraint; //table的key定義，如PrimaryKey, ForeignKey
    //-------------------------------------------------------------------------------
    public final int columnCount;
    //-------------------------------------------------------------------------------
    public final int version; // schema version of this table
    //-------------------------------------------------------------------------------
    public final String appVersion; // application version
    //-------------------------------------------------------------------------------
    public final SchemaUpgrade upgrader;
    //-------------------------------------------------------------------------------
    public final String []indexNames; // may be null
    //-------------------------------------------------------------------------------
    public LinkedHashMap<String, String> foreignKeys;
    //-------------------------------------------------------------------------------
    private boolean enabled = true;

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns)
    //*******************************************************************************
    {
        // Chains to the seven-argument constructor with schema version 1, the default app version
        // string, and no upgrader, index names or foreign keys.
        this(tableName, columns, null, 1, "1.0.091.1", null);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint)
    //*******************************************************************************
    {
        // Uses the same defaults as the two-argument form plus the given table-level constraint
        // clause, which may be null.
        this(tableName, columns, constraint, 1, "1.0.091.1", null);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, String []indexNames)
    //*******************************************************************************
    {
        // Uses the same defaults and adds named index definitions such as "TIMESTAMPIDX=timeStamp
        // DESC"; the array may be null.
        this(tableName, columns, constraint, 1, "1.0.091.1", null, indexNames);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, int version)
    //*******************************************************************************
    {
        // Sets the schema version while keeping the default app version string and no upgrader.
        this(tableName, columns, constraint, version, "1.0.091.1", null);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, int version, String appVersion)
    //*******************************************************************************
    {
        // Sets both versions with no upgrader, chaining through the six-argument form.
        this(tableName, columns, constraint, version, appVersion, null);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, int version, SchemaUpgrade upgrader)
    //*******************************************************************************
    {
        // Sets a schema version and an upgrader, keeping the default app version string.
        this(tableName, columns, constraint, version, "1.0.091.1", upgrader);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, int version, String appVersion, SchemaUpgrade upgrader)
    //*******************************************************************************
    {
        // Passes null index names on to the full constructor.
        this(tableName, columns, constraint, version, appVersion, upgrader, null);
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName, ColumnDef []columns, String constraint, int version, String appVersion, SchemaUpgrade upgrader, String []indexNames)
    //*******************************************************************************
    {
        // Every other constructor ends here; foreignKeys is not assigned here, so it stays null
        // unless the eight-argument constructor sets it afterwards.
        this.tableName = tableName;
        this.columns = columns;
        this.constraint = constraint;
        // A null column array gives a count of zero, which the SQL builders and invertIndexes use
        // as their loop bound.
        if (columns != null) columnCount = columns.length;
        else columnCount = 0;
        this.version = version;
        this.appVersion = appVersion;
        this.upgrader = upgrader;
        this.indexNames = indexNames;
    }

    /**
     * Constructor
     *
     * @param tableName
     * @param columns
     * @param constraint
     */

    //*******************************************************************************
    public TableDef(String tableName,
                    ColumnDef []columns,
                    String constraint,
                    int version,
                    String appVersion,
                    SchemaUpgrade upgrader,
                    String []indexNames,
                    LinkedHashMap<String, String> foreignKeys)
    //*******************************************************************************
    {
        this(tableName, columns, constraint, version, appVersion, upgrader, indexNames);
        // The map is stored as given, and LinkedHashMap keeps its clauses in insertion order.
        this.foreignKeys = foreignKeys;
    }

    //*******************************************************************************
    public Object[] readRow(ResultSet rs) throws SQLException
    //*******************************************************************************
    {
        // Decoding each ResultSet column into the row array is left to ColumnDef, in the order of
        // columns.
        return ColumnDef.readRow(rs, columns);
    }

    //*******************************************************************************
    public String describe()
    //*******************************************************************************
    {
        // Builds the column list from "name type constraint" entries joined by ", "; for example,
        // id VARCHAR(32) PRIMARY KEY NOT NULL followed by name VARCHAR(256) with an empty
        // constraint gives "id VARCHAR(32) PRIMARY KEY NOT NULL, name VARCHAR(256) " with a
        // trailing space.
        String description = "";
        for (int i = 0; i < columnCount - 1; i++) {
            ColumnDef column = columns[i];
            description += column.name + " " + column.type + " " + column.constraint + ", ";
        }
        // The last column is appended after the loop so that no separator trails the list.
        ColumnDef column = columns[columns.length - 1];
        description += column.name + " " + column.type + " " + column.constraint;

        return description;
    }

    //*******************************************************************************
    int []invertIndexes(int []indexes)
    //*******************************************************************************
    {
        // Returns the column numbers not listed in indexes, in ascending order; for example, five
        // columns with indexes {1, 3} give {0, 2, 4}, and null indexes give every column.
        int count;
        if (indexes == null) count = 0;
        else count = indexes.length;
        // The result length assumes that indexes holds distinct column numbers within 0 to
        // columnCount - 1.
        int[]invertedIndexes = new int[columnCount - count];

        boolean[]colsToSkip = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            colsToSkip[i] = false;
        }
        for (int i = 0; i < count; i++) {
            colsToSkip[indexes[i]] = true;
        }

        int invertedindex = 0;
        // Scanning from column 0 upward keeps the result sorted, whatever order indexes came in.
        for (int i = 0; i < columnCount; i++) {
            if (colsToSkip[i] == false) {
                invertedIndexes[invertedindex++] = i;
            }
        }
        return invertedIndexes;
    }

    //*******************************************************************************
    public String insertSql(int []indexes)
    //*******************************************************************************
    {
        // Lists every column, then gives each one a value slot: DEFAULT for columns in indexes and
        // ? for the rest; for example, columns a, b, c, d with indexes {1} give "INSERT INTO T (a,
        // b, c, d) VALUES (?, DEFAULT, ?, ?)".
        String sql = "INSERT INTO " + tableName + " (";

        // Naming all columns, DEFAULT ones included, keeps each value slot at the same position as
        // its column.
        for (int i = 0; i < columnCount; i++) {
            if (i > 0) sql += ", ";
            sql += columns[i].name;
        }
        sql += ") VALUES (";

        int count;
        if (indexes == null) count = 0;
        else count = indexes.length;
        boolean[]defaultCols = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            defaultCols[i] = false;
        }
        for (int i = 0; i < count; i++) {
            defaultCols[indexes[i]] = true;
        }
        for (int i = 0; i < columnCount; i++) {
            if (defaultCols[i] == true) sql += "DEFAULT";
            else sql += "?";
            // Puts a comma between slots and a closing parenthesis after the last one.
            if (i < columnCount - 1) sql += ", ";
            else sql += ")";
        }

        return sql;
    }

    //*******************************************************************************
    public void bindInsertValues(PreparedStatement stmt, Object[] values, int []indexes) throws SQLException
    //*******************************************************************************
    {
        // Parameter i + 1 gets the i-th column not filled with DEFAULT, in ascending order, which
        // matches the order of the ? marks insertSql emits for the same indexes; values is still
        // read by column number.
        int []inverted = invertIndexes(indexes);
        try {
            for (int i = 0; i < inverted.length; i++) {
                int col = inverted[i];

                // The column's JDBC type chooses the setter and the cast, so a value of another
                // Java type throws ClassCastException, which the catch turns into SQLException.
                switch (columns[col].sqlType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        stmt.setString(i + 1, (String) values[col]);
                        break;
                    case Types.INTEGER:
                        // A null Integer is bound as SQL NULL, because unboxing it for setInt
                        // would throw.
                        if (values[col] == null) stmt.setNull(i + 1, Types.INTEGER);
                        else stmt.setInt(i + 1, (Integer) values[col]);
                        break;
                    case Types.BOOLEAN:
                        stmt.setBoolean(i + 1, (Boolean) values[col]);
                        break;
                    case Types.DATE:
                        stmt.setDate(i + 1, (Date) values[col]);
                        break;
                    case Types.TIMESTAMP:
                        stmt.setTimestamp(i + 1, (Timestamp) values[col]);
                        break;
                    case Types.BLOB:
                        stmt.setBytes(i + 1, (byte []) values[col]);
                        break;
                    case Types.CLOB:
                        // A CLOB value may be a Clob, bound directly, or a String, copied into a
                        // new Clob from the statement's connection starting at position 1, the
                        // first character in JDBC; null binds SQL NULL.
                        if (values[col] != null && values[col] instanceof Clob) {
                            Clob clob = (Clob) values[col];
                            stmt.setClob(i + 1, clob);
                        } else if (values[col] != null && values[col] instanceof String) {
                            String str = (String) values[col];
                            Clob clob = stmt.getConnection().createClob();
                            clob.setString(1L, str);
                            stmt.setClob(i + 1, clob);
                        } else if (values[col] == null) {
                            stmt.setNull(i + 1, Types.CLOB);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure is rethrown as SQLException, carrying only the original exception's
            // toString text.
            throw new SQLException(e.toString());
        }
    }

    //*******************************************************************************
    public String updateSql(int []indexes)
    //*******************************************************************************
    {
        // Builds only the SET fragment, one "name=?" per listed column in the given order; for
        // example, indexes {1, 3} on the VMCN table give " SET name=?, type=? ". The fragment has
        // no UPDATE prefix or WHERE clause, and the array needs at least one entry.
        String sql = " SET ";

        int length = indexes.length;
        for (int i = 0; i < length - 1; i++) {
            sql += columns[indexes[i]].name + "=?, ";
        }
        // The last column is added after the loop, without a trailing comma.
        sql += columns[indexes[length - 1]].name + "=? ";

        return sql;
    }

    //*******************************************************************************
    public void bindUpdateValues(PreparedStatement stmt, Object[] values, int []indexes) throws SQLException
    //*******************************************************************************
    {
        // Parameter i + 1 gets column indexes[i], in the array's own order, so passing the same
        // array to updateSql lines the values up with its ? marks; values is read by column
        // number.
        try {
            for (int i = 0; i < indexes.length; i++) {
                int col = indexes[i];

                // Uses the same type dispatch and null handling as bindInsertValues.
                switch (columns[col].sqlType) {
                    case Types.CHAR:
                    case Types.VARCHAR:
                        stmt.setString(i + 1, (String) values[col]);
                        break;
                    case Types.INTEGER:
                        if (values[col] == null) stmt.setNull(i + 1, Types.INTEGER);
                        else stmt.setInt(i + 1, (Integer) values[col]);
                        break;
                    case Types.BOOLEAN:
                        stmt.setBoolean(i + 1, (Boolean) values[col]);
                        break;
                    case Types.DATE:
                        stmt.setDate(i + 1, (Date) values[col]);
                        break;
                    case Types.TIMESTAMP:
                        stmt.setTimestamp(i + 1, (Timestamp) values[col]);
                        break;
                    case Types.BLOB:
                        stmt.setBytes(i + 1, (byte []) values[col]);
                        break;
                    case Types.CLOB:
                        if (values[col] != null && values[col] instanceof Clob) {
                            Clob clob = (Clob) values[col];
                            stmt.setClob(i + 1, clob);
                        } else if (values[col] != null && values[col] instanceof String) {
                            String str = (String) values[col];
                            Clob clob = stmt.getConnection().createClob();
                            clob.setString(1L, str);
                            stmt.setClob(i + 1, clob);
                        } else if (values[col] == null) {
                            stmt.setNull(i + 1, Types.CLOB);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            // Failures surface as SQLException carrying the original exception's toString text.
            throw new SQLException(e.toString());
        }
    }

    /**
     * @return the enabled
     */
    //*******************************************************************************
    public boolean getEnabled()
    //*******************************************************************************
    {
        // The flag starts true; this class only stores it and returns it.
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    //*******************************************************************************
    public void setEnabled(boolean enabled)
    //*******************************************************************************
    {
        this.enabled = enabled;
    }

    //*******************************************************************************
    public int validate(Object values[], int []targetColumns)
    //*******************************************************************************
    {
        // Checks each target column's value with its ColumnDef and returns 0 when all pass or were
        // corrected, else the first other code met; for example, codes 0, 2, 3, 5 return 2 and
        // still store the correction for the third column.
        int result = 0;
        int count;
        // Null targets mean every column, taken in order.
        if (targetColumns == null) count = columns.length;
        else count = targetColumns.length;

        for (int i = 0; i < count; i++) {
            int col;
            // values is indexed by column number even when only some columns are targeted.
            if (targetColumns == null) col = i;
            else col = targetColumns[i];
            ValidationResult validationResult = columns[col].validate(values[col], true);
            switch (validationResult.code) {
                case 0:
                    break;
                // Writes the corrected value back into the caller's array.
                case 3: // replaced by the corrected value
                    values[col] = validationResult.value;
                    break;
                default:
                    // Only the first failing code is kept, but the loop goes on so that later
                    // corrections still apply.
                    if (result == 0)
                        result = validationResult.code;
                    break;
            }
        }

        return result;
    }
}
