/*
 * User permissions on presets: one permission value per userId and presetId pair, in KeTablePermUserPreset.
 */
package database;

import app.db.ColumnDef;
import app.db.TableDef;

public class UserPresetPermissionTable {
	public static final String TABLE_NAME = "KeTablePermUserPreset";
	private static final String[] COLUMN_DEFS = {
		"userId", "INT", "NOT NULL REFERENCES KeTableUserBasic(userId) ON DELETE CASCADE", "",
		"presetId", "INT", "NOT NULL REFERENCES KeTablePresetBasic(presetId) ON DELETE CASCADE", "",
		"permission", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] COLUMNS = ColumnDef.parseColumns(COLUMN_DEFS);
	public static final TableDef TABLE = new TableDef(TABLE_NAME, COLUMNS, "CONSTRAINT consPermUserPreset PRIMARY KEY(userId, presetId)");
}
