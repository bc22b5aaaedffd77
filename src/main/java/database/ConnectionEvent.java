/*
 * User permissions on targets: one permission value per userId and targetId pair, in KeTablePermUserTarget.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class ConnectionEvent {
	public static final String TABLE_NAME = "KeTablePermUserTarget";
	private static final String[] COLUMN_DEFS = {
		"userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(userId) ON DELETE CASCADE", "",
		"targetId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTargetBasic(targetId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermUserTarget PRIMARY KEY(userId, targetId)");
}
