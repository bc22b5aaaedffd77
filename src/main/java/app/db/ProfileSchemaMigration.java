/*
 * Upgrades the KeTableUserProfile table from the stored version `from` up to version 8, using the
 * DbSession passed in as the schema. Each `from < n` block runs for every older version, so an old
 * table passes through all later steps in order. Each column step takes a fixed index of
 * UserProfileTable.COLUMNS, builds "name type constraint" text and appends it with ALTER
 * TABLE. A step records its new version only after its statements succeed. From step 6 on, a
 * failed ALTER returns at once and leaves the table at the last recorded version.
 */
package app.db;

import java.util.Arrays;

final class ProfileSchemaMigration implements SchemaUpgrade {
	@Override
	public void upgrade(Object schema, int from) {
		DbSession db = (DbSession) schema;
		String sql;
		ColumnDef column;

		// Below version 2 the table is dropped and recreated at version 2, and then gets one row
		// for each userId in KeTableUserBasic, so any earlier profile data is lost.
		if (from < 2) {
			db.dropTable("KeTableUserProfile");
			db.createTable(new TableDef("KeTableUserProfile", Arrays.copyOf(UserProfileTable.COLUMNS, 12), null, 2, null, null));
			sql = "INSERT INTO KeTableUserProfile(userId) "
					+ "(SELECT userId FROM KeTableUserBasic)";
			db.executeStatement(sql);
		}
		if (from < 3) {
			// In steps 3 to 5 a failed ALTER leaves the recorded version unchanged, but the later
			// steps still run.
			column = UserProfileTable.COLUMNS[12];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 3, null, null));
			}
		}
		if (from < 4) {
			column = UserProfileTable.COLUMNS[13];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 4, null, null));
			}
		}
		if (from < 5) {	
			column = UserProfileTable.COLUMNS[14];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 5, null, null));
			}
		}
		if (from < 6) {
			column = UserProfileTable.COLUMNS[15];
			sql = column.name + " " + column.type + " " + column.constraint;
			// Version 6 needs both columns 15 and 16; if either ALTER fails the method returns, so
			// steps 7 and 8 are skipped too.
			if (!db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				return;
			}			
			column = UserProfileTable.COLUMNS[16];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (!db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				return;
			}
			db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 6, null, null));
		}
		if (from < 7) {
			column = UserProfileTable.COLUMNS[17];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (!db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				return;
			}
			db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 7, null, null));
		}
		if (from < 8) {
			column = UserProfileTable.COLUMNS[18];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (!db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				// a failure here is ignored; the next column is still added
			}
			// Only the ALTER for column 19 decides whether version 8 is recorded.
			column = UserProfileTable.COLUMNS[19];
			sql = column.name + " " + column.type + " " + column.constraint;
			if (!db.executeStatement("ALTER TABLE KeTableUserProfile ADD COLUMN " + sql)) {
				return;
			}
			db.setTableVersion(new TableDef("KeTableUserProfile", UserProfileTable.COLUMNS, null, 8, null, null));
		}


	}
}
