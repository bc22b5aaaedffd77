/*
 * User group permissions on targets: one permission value per groupId and targetId pair, in KeTablePermGroupTarget.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class StatsBase {
	public static final String TABLE_NAME = "KeTablePermGroupTarget";
	private static final String[] COLUMN_DEFS = {
		"groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(groupId) ON DELETE CASCADE", "",
		"targetId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTargetBasic(targetId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermGroupTarget PRIMARY KEY(groupId, targetId)");
}
