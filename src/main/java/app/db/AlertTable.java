/*
 * Declares the version 1 schema of KeTableAlertBasic: a VARCHAR(64) objectId key plus the int
 * columns objectType and alertOpt, parsed into ColumnDefs and a TableDef.
 */
package app.db;

public class AlertTable {

	public static final String TABLE_NAME = "KeTableAlertBasic";
	public static final int VERSION = 1;

	public final static String OBJECT_ID_COLUMN = "objectId";
	public final static String[] COLUMNS = new String[] {
		// column name, column type, constraint, default-value
		OBJECT_ID_COLUMN, "VARCHAR(64)", "PRIMARY KEY NOT NULL", "",
		"objectType", "INT", "DEFAULT -1", "",
		"alertOpt", "INT", "DEFAULT 0", ""
	};

	public static final ColumnDef[] COLUMN_DEFS = ColumnDef.parseColumns(COLUMNS);

	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMN_DEFS, null, VERSION);

	/**
	 * Column Ordinal (0-base)
	 */
	public static final int COL_OBJECT_ID = 0;
	/**
	 * These ordinals index both COLUMN_DEFS and row arrays, so they must follow the order of
	 * COLUMNS.
	 */
	public static final int COL_OBJECT_TYPE = 1;
	public static final int COL_ALERT_OPT = 2;
}
