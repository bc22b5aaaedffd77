/*
 * The targets of each redundancy group, KeTableTargetRedundancyPriority, in ascending
 * targetPriority.
 */
package dao;

import app.db.ColumnDef;
import app.db.RedundancyBasicTable;
import app.db.TableDef;
import app.db.TargetColumns;

public class RedundancyPriorityTable {
	public static final String TABLE_NAME = "KeTableTargetRedundancyPriority";
	private static final String[] COLUMN_DEFS = {
		"redundancyId", "INT", "NOT NULL REFERENCES " + RedundancyBasicTable.tableName + "(redundancyId) ON DELETE CASCADE", "",
		"targetId", "VARCHAR(32)", "NOT NULL REFERENCES " + TargetColumns.tableName + "(targetId) ON DELETE CASCADE", "",
		"targetPriority", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS);
}
