/*
 * Brings an older KeTableTxBasic up to version 4 in cumulative steps. Each step adds its columns
 * with ALTER TABLE, built from the definitions in TxBasicTable.SCHEMA, then records its own
 * version number. A store at version 1 runs all three steps in order, while one at 3 runs only the
 * last.
 */
package app.db;

final class TxBasicMigration implements Scalar {
	@Override
	public void upgrade(Object context, int oldVersion) {
		DbSession db = (DbSession)context;
		if(oldVersion < 2) {
			//alter table add column rfIdOption for version 2.
			{
				ColumnDef column = TxBasicTable.SCHEMA[TxBasicTable.RF_ID_OPTION_COLUMN];
				// Builds text such as "rfIdOption INT DEFAULT 2"; an empty constraint only leaves
				// a trailing space.
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxBasicTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				// A failed ALTER returns before the version is saved and skips every later step,
				// so the stored version still names the last step that finished.
				if(!db.executeStatement(sql)) {
					return;
				}
			}

			//update table version
			{
				db.setTableVersion(new TableDef(TxBasicTable.TABLE_NAME, TxBasicTable.SCHEMA, null, 2, null, null));
			}
		}

		if(oldVersion < 3) {
			//alter table add columns alarmEffect and alarmData for version 3.
			{
				ColumnDef column = TxBasicTable.SCHEMA[TxBasicTable.ALARM_EFFECT_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxBasicTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
				// If alarmEffect was added but this second ALTER fails, the stored version stays
				// at 2 even though alarmEffect already exists.
				column = TxBasicTable.SCHEMA[TxBasicTable.ALARM_DATA_COLUMN];
				columnSql = column.name + " " + column.type + " " + column.constraint;
				sql = "ALTER TABLE " + TxBasicTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}

			//update table version
			{
				db.setTableVersion(new TableDef(TxBasicTable.TABLE_NAME, TxBasicTable.SCHEMA, null, 3, null, null));
			}
		}

		if(oldVersion < 4) {
			//alter table add columns st200 and alarmFileName for version 4.
			{
				ColumnDef column = TxBasicTable.SCHEMA[TxBasicTable.ST200_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxBasicTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
				// Same partial case as step 3: st200 may already exist while the stored version is
				// still 3.
				column = TxBasicTable.SCHEMA[TxBasicTable.ALARM_FILE_NAME_COLUMN];
				columnSql = column.name + " " + column.type + " " + column.constraint;
				sql = "ALTER TABLE " + TxBasicTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}

			//update table version
			{
				// Version 4 equals TxBasicTable.VERSION, so a new column needs both a higher
				// VERSION and another block after this one.
				db.setTableVersion(new TableDef(TxBasicTable.TABLE_NAME, TxBasicTable.SCHEMA, null, 4, null, null));
			}
		}
	}
}
