/*
 * The target table KeTableTargetBasic: id, name, description and device type of each target.
 * Its settings row lives in TargetSettingsColumns under the same targetId.
 */
package app.db;

public class TargetColumns {
	public static final String tableName = "KeTableTargetBasic";
	public static final int version = 1;
	private static final String[] columnDefs = {
		"targetId", "VARCHAR(32)", "PRIMARY KEY NOT NULL", "",
		"targetName", "VARCHAR(32)", "", "",
		"description", "VARCHAR(256)", "", "",
		"devktype", "VARCHAR(32)", "", "",
	};
	public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);
	public static final TableDef table = new TableDef(tableName, columns, null, version);
}
