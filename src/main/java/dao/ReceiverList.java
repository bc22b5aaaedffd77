/*
 * The receivers of each redundancy group, KeTableTargetRedundancyReceiver.
 */
package dao;

import app.db.ColumnDef;
import app.db.RedundancyBasicTable;
import app.db.RxBasicTable;
import app.db.TableDef;

public class ReceiverList {
	public static final String TABLE_NAME = "KeTableTargetRedundancyReceiver";
	private static final String[] COLUMN_DEFS = {
		"redundancyId", "INT", "NOT NULL REFERENCES " + RedundancyBasicTable.tableName + "(redundancyId) ON DELETE CASCADE", "",
		"rxId", "VARCHAR(32)", "NOT NULL REFERENCES " + RxBasicTable.tableName + "(deviceId) ON DELETE CASCADE", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS);
}
