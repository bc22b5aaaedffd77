/*
 * Declares KeTableCredential at version 2, with a VARCHAR(64) id key and name, user and password
 * columns of up to 256 chars. NoOpMigration2 is attached to its TableDef as the upgrade.
 */
package app.db;

public class CredentialTable {

	public static final String TABLE_NAME = "KeTableCredential";
	public static final int VERSION = 2;

	public final static String[] COLUMNS = new String[] {
		// column name, column type, constraint, default-value
		"cid", "VARCHAR(64)", "PRIMARY KEY NOT NULL", "",
		"cname", "VARCHAR(256)", "DEFAULT ''", "",
		"uname", "VARCHAR(256)", "DEFAULT ''", "",
		"pwd", "VARCHAR(256)", "DEFAULT ''", ""
	};

	public static final ColumnDef[] COLUMN_DEFS = ColumnDef.parseColumns(COLUMNS);
	private static final SchemaUpgrade MIGRATION = new NoOpMigration2();

	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMN_DEFS, null, VERSION, MIGRATION);

	/**
	 * Column Ordinal (0-base)
	 */
	public static final int COL_ID = 0;
	public static final int COL_NAME = 1;
	public static final int COL_USER = 2;
	public static final int COL_PASSWORD = 3;
}
