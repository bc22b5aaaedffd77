/*
 * User permissions on VMCN entries: one permission value per userId and id pair, in KeTablePermUserVMCN.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class UserVmcnPermissionTable {
	public static final String TABLE_NAME = "KeTablePermUserVMCN";
	private static final String[] COLUMN_DEFS = {
		"userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(userId) ON DELETE CASCADE", "",
		"id", "VARCHAR(32)", "NOT NULL REFERENCES KeTableVMCN(id) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermUserVMCN PRIMARY KEY(userId, id)");
}
