/*
 * User permissions on target groups: one permission value per userId and tgpId pair, in KeTablePermUserTgroup.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class AppConnection {
	public static final String TABLE_NAME = "KeTablePermUserTgroup";
	private static final String[] COLUMN_DEFS = {
		"userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(userId) ON DELETE CASCADE", "",
		"tgpId", "INT", "NOT NULL REFERENCES KeTableTgroupBasic(tgpId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermUserTgroup PRIMARY KEY(userId, tgpId)");
}
