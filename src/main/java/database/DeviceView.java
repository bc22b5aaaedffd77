/*
 * User group permissions on target groups: one permission value per groupId and tgpId pair, in KeTablePermGroupTgroup.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class DeviceView {
	public static final String TABLE_NAME = "KeTablePermGroupTgroup";
	private static final String[] COLUMN_DEFS = {
		"groupId", "INT", "NOT NULL REFERENCES KeTableGroupBasic(groupId) ON DELETE CASCADE", "",
		"tgpId", "INT", "NOT NULL REFERENCES KeTableTgroupBasic(tgpId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermGroupTgroup PRIMARY KEY(groupId, tgpId)");
}
