/*
 * Defines a link table pairing a target id with a tgroup id. Both columns are cascading foreign
 * keys, so deleting either parent row also removes its pairs.
 */
package app.db;

public class TargetTgroupTable {
	public static final String TABLE_NAME = "KeTableTargetTgroup";
	private static final String[] COLUMNS =
	{
		"targetId", "VARCHAR(32)", "NOT NULL REFERENCES KeTableTargetBasic(" + TargetColumns.columns[0].name + ") ON DELETE CASCADE", "",
		"tgpId", "INT", "NOT NULL REFERENCES " + TgroupBasicTable.TABLE_NAME + "(" + TgroupBasicTable.SCHEMA[TgroupBasicTable.TGP_ID_COLUMN].name + ") ON DELETE CASCADE", "",
	};
	
	private static final ColumnDef[] SCHEMA = ColumnDef.parseColumns(COLUMNS);
	
	/**
	 * The composite key allows each target-tgroup pair only once, while one target may sit in many
	 * tgroups and one tgroup may hold many targets.
	 */
	private static final String PRIMARY_KEY_CONSTRAINT = "CONSTRAINT consTargetTgroup PRIMARY KEY(targetId, tgpId)";

	public static final TableDef TABLE = new TableDef(TABLE_NAME, SCHEMA, PRIMARY_KEY_CONSTRAINT);
}
