/*
 * Receiver group membership KeTableRxRgroup: receiver deviceId, group rgpId and the member's
 * position rgpIndex in the group.
 */
package app.db;

public class RxRgroupTable {
	public static final String tableName = "KeTableRxRgroup";
	private static final String[] columnDefs = {
		"deviceId", "VARCHAR(32)", "NOT NULL REFERENCES " + RxBasicTable.tableName + "(deviceId) ON DELETE CASCADE", "",
		"rgpId", "INT", "NOT NULL REFERENCES " + RgroupBasicTable.tableName + "(rgpId) ON DELETE CASCADE", "",
		"rgpIndex", "INT", "DEFAULT 0", "",
	};
	public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);
	public static final TableDef table = new TableDef(tableName, columns, "CONSTRAINT consRxRgroup PRIMARY KEY(deviceId, rgpId)");
}
