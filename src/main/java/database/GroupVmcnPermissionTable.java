/*
 * User group permissions on VMCN entries: one permission value per groupId and id pair, in KeTablePermGroupVMCN.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class GroupVmcnPermissionTable {
	public static final String TABLE_NAME = "KeTablePermGroupVMCN";
	private static final String[] COLUMN_DEFS = {
		"groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(groupId) ON DELETE CASCADE", "",
		"id", "VARCHAR(32)", "NOT NULL REFERENCES KeTableVMCN(id) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermGroupVMCN PRIMARY KEY(groupId, id)");
}
