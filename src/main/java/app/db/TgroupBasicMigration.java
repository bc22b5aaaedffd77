/*
 * Upgrades a tgroup table older than version 2: it adds devktype, sets it to 'KE' on every
 * existing row, then records version 2.
 */
package app.db;

final class TgroupBasicMigration implements Scalar {
	@Override
	public void upgrade(Object context, int oldVersion) {
		DbSession db = (DbSession)context;
		if(oldVersion < 2) {
			//alter table add column devktype for version 2, then fill it.
			{
				db.executeStatement("ALTER TABLE " + TgroupBasicTable.TABLE_NAME + " ADD COLUMN devktype VARCHAR(32)");
				// Only a failed fill stops the step before version 2 is saved; the ALTER's result
				// is not checked.
				if(!db.executeStatement("update " + TgroupBasicTable.TABLE_NAME + " set devktype = 'KE' ")) {
					return;
				}
			}

			//update table version
			{
				db.setTableVersion(new TableDef(TgroupBasicTable.TABLE_NAME, TgroupBasicTable.SCHEMA, null, 2, null, null));
			}
		}
	}
}
