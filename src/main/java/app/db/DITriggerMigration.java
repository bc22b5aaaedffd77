/*
 * Upgrades KeTableDITrigger. Below version 2 it drops the table and recreates it at version 2.
 * From version 2 it empties the table, adds a DEVICEID foreign key with cascading delete, and
 * records version 3 only if both statements succeed.
 */
package app.db;

final class DITriggerMigration implements SchemaUpgrade {
	@Override
	public void upgrade(Object schema, int from) {
		DbSession db = (DbSession) schema;
		if (from < 2) {
			db.dropTable(DITriggerTable.TABLE_NAME);
			db.createTable(new TableDef(DITriggerTable.TABLE_NAME, DITriggerTable.COLUMN_DEFS, null, 2, null, null));
		} else if (from < 3) {
			// A truncate result of -1 or less ends the step with the version unchanged.
			if (db.executeUpdate("truncate table KETABLEDITRIGGER") > -1) {
				if (db.executeStatement("alter table KETABLEDITRIGGER add constraint KETABLEDITRIGGER_KETABLETXBASIC_DEVICEID_FK foreign key (DEVICEID) references KETABLETXBASIC on delete cascade")) {
					db.setTableVersion(new TableDef(DITriggerTable.TABLE_NAME, DITriggerTable.COLUMN_DEFS, null, 3, null, null));
				}
			}
		}
	}
}
