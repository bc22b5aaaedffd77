/*
 * User permissions on receivers: one permission value per userId and deviceId pair, in KeTablePermUserRx.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class UserRxPermissionTable {
	public static final String TABLE_NAME = "KeTablePermUserRx";
	private static final String[] COLUMN_DEFS = {
		"userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(userId) ON DELETE CASCADE", "",
		"deviceId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableRxBasic(deviceId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermUserRx PRIMARY KEY(userId, deviceId)");
}
