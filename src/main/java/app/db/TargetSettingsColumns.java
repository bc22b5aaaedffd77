/*
 * The target settings table KeTableTargetProperty, one row per target. Column 2 packs the stream
 * count (low byte) and the video-1 selection (next byte); columns 5 to 8 and 11 to 13 name the
 * transmitters that carry the target's video, audio, USB, serial and video-group signals.
 */
package app.db;

public class TargetSettingsColumns {
	public static final String tableName = "KeTableTargetProperty";
	public static final int version = 1;
	private static final String[] columnDefs = {
		"targetId", "VARCHAR(32)", "NOT NULL REFERENCES " + TargetColumns.tableName + "(targetId) ON DELETE CASCADE", "",
		"targetType", "INT", "DEFAULT 0", "",
		"connectedDevice", "INT", "DEFAULT 0", "",
		"bound", "BOOLEAN", "DEFAULT false", "",
		"reserved1", "VARCHAR(64)", "", "",
		"mapVIDEO", "VARCHAR(32)", "", "",
		"mapAUDIO", "VARCHAR(32)", "", "",
		"mapUSB", "VARCHAR(32)", "", "",
		"mapSERIAL", "VARCHAR(32)", "", "",
		"reserved2", "VARCHAR(64)", "", "",
		"location", "VARCHAR(64)", "", "",
		"groupMain", "VARCHAR(32)", "", "",
		"groupSubJpeg", "VARCHAR(32)", "", "",
		"groupSubH264", "VARCHAR(32)", "", "",
		"locationId", "INT", "DEFAULT 0", "",
		"samePCFlag", "BOOLEAN", "DEFAULT false", "",
	};
	public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);
	public static final TableDef table = new TableDef(tableName, columns, null, version);
}
