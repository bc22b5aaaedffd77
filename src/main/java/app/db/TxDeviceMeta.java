/*
 * Redundancy extension settings KeTableRedundancyExtension as name/value rows (specifiedIP,
 * specifiedMAC).
 */
package app.db;

public class TxDeviceMeta {
	public static final String TABLE_NAME = "KeTableRedundancyExtension";
	private static final String[] COLUMN_DEFS = {
		"itemName", "VARCHAR(64)", "NOT NULL", "",
		"itemValue", "VARCHAR(256)", "", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS);
}
