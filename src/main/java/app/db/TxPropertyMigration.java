/*
 * Upgrades KeTableTxProperty from any version below 9 in cumulative steps for versions 6, 7, 8 and
 * 9. Each step issues ALTER TABLE ADD COLUMN statements built from TxPropertyTable.SCHEMA and then
 * saves its own version number. A store at version 5 or lower has no earlier steps here and simply
 * starts with step 6.
 */
package app.db;

final class TxPropertyMigration implements Scalar {
	@Override
	public void upgrade(Object context, int oldVersion) {
		DbSession db = (DbSession)context;
		if(oldVersion < 6) {
			//alter table add column for version 6.
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.LOCATION_COLUMN];
				// E.g. "location VARCHAR(64) " with a trailing space, because location's
				// constraint is empty.
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				// Returning here skips the version write and every later step, leaving the stored
				// version unchanged.
				if(!db.executeStatement(sql)) {
					return;
				}
			}

			// Saving after each step means a failure in step 7 still leaves version 6 recorded.
			db.setTableVersion(new TableDef(TxPropertyTable.TABLE_NAME, TxPropertyTable.SCHEMA, null, 6, null, null));
		}
		
		if(oldVersion < 7) {
			//alter table add column for version 7.
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.LOCATION_ID_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}

			db.setTableVersion(new TableDef(TxPropertyTable.TABLE_NAME, TxPropertyTable.SCHEMA, null, 7, null, null));
		}
		
		// Five columns in one step, in SCHEMA order from index 45 to 49.
		if(oldVersion < 8) {
			//alter table add columns for version 8.
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.TX_OPTION_MODE1_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}
		
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.TX_OCCUPY_PRIORITY_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				// A failure from here on leaves some of the five columns already added while the
				// stored version stays at 7.
				if(!db.executeStatement(sql)) {
					return;
				}
			}
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.TX_RELAY_BYPASS_EN_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.TX_DO_SELECT_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.TX_NCNO_SELECT_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}
			
			// Reached only when all five ALTERs succeeded.
			db.setTableVersion(new TableDef(TxPropertyTable.TABLE_NAME, TxPropertyTable.SCHEMA, null, 8, null, null));
		}
		
		if(oldVersion < 9) {
			//alter table add column for version 9.
			{
				ColumnDef column = TxPropertyTable.SCHEMA[TxPropertyTable.EXPANDINFO_COLUMN];
				String columnSql = column.name + " " + column.type + " " + column.constraint;
				String sql = "ALTER TABLE " + TxPropertyTable.TABLE_NAME + " ADD COLUMN " + columnSql;

				if(!db.executeStatement(sql)) {
					return;
				}
			}
			
			// Version 9 equals TxPropertyTable.VERSION; a new version needs another block after
			// this one.
			db.setTableVersion(new TableDef(TxPropertyTable.TABLE_NAME, TxPropertyTable.SCHEMA, null, 9, null, null));
		}
	}
}
