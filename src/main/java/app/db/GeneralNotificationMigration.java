/*
 * Upgrades the notification table. A store below version 1 is dropped and rebuilt at the current
 * version. A store at versions 1 to 3 runs each remaining insert step in order and always ends
 * recorded at version 4, even when inserts fail.
 */
package app.db;

final class GeneralNotificationMigration implements Scalar {
	@Override
	public void upgrade(Object context, int oldVersion) {
		DbSession db = (DbSession)context;
		if(oldVersion < 1) {
			db.dropTable(GeneralNotificationTable.TABLE_NAME);
			// This branch inserts no rows, so the rebuilt table starts empty at version 4.
			db.createTable(new TableDef(GeneralNotificationTable.TABLE_NAME, GeneralNotificationTable.SCHEMA, null, GeneralNotificationTable.VERSION, null, null));
		}
		else {
			if(oldVersion < 2) {
				StringBuilder sb = new StringBuilder();
				sb.append(" INSERT INTO " + GeneralNotificationTable.TABLE_NAME
						+ " (" + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.EVENT_ID_INDEX].name
						+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.CATEGORY_INDEX].name
						+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.FLAG_INDEX].name
					+ ") values ");
				sb.append("(" + "326" + ",5,0),");
				sb.append("(" + "327" + ",5,0)");

				// Version 2 is saved only when rows were inserted; the steps below run either way,
				// since a failed step leaves oldVersion below 3 as well.
				if(db.executeUpdate(sb.toString()) > 0) {
					db.setTableVersion(new TableDef(GeneralNotificationTable.TABLE_NAME, GeneralNotificationTable.SCHEMA, null, 2, null, null));
					oldVersion = 2;
				}
			}

			if(oldVersion < 3) {
				StringBuilder sb = new StringBuilder();
				int nChanged = 0;
				// Unlike step 2, any exception from this insert is swallowed and leaves nChanged
				// at 0, so version 3 is not saved.
				try
				{
					sb.append(" INSERT INTO " + GeneralNotificationTable.TABLE_NAME
							+ " (" + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.EVENT_ID_INDEX].name
							+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.CATEGORY_INDEX].name
							+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.FLAG_INDEX].name
							+ ") values ");
						sb.append("(" + "336" + ",1,0),");
						sb.append("(" + "337" + ",1,0)");
						nChanged = db.executeUpdate(sb.toString());
				}
				catch(Exception err) {
				}
				if(nChanged > 0)
				{
					oldVersion = 3;
					db.setTableVersion(new TableDef(GeneralNotificationTable.TABLE_NAME, GeneralNotificationTable.SCHEMA, null, 3, null, null));
				}
			}

			// Always entered here, because oldVersion is at most 3 by this point; every store at
			// version 1 or above ends at version 4.
			if(oldVersion < 4) {
				StringBuilder sb = new StringBuilder();
				int nChanged = 0;
				try {
					sb.append(" INSERT INTO " + GeneralNotificationTable.TABLE_NAME
							+ " (" + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.EVENT_ID_INDEX].name
							+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.CATEGORY_INDEX].name
							+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.FLAG_INDEX].name
						+ ") values ");

					sb.append("(" + "20544" + ",3,0),");
					sb.append("(" + "20545" + ",3,0)");

					// The result is ignored, so a failed or duplicate insert still lets version 4
					// be recorded.
					db.executeUpdate(sb.toString());
				} catch(Exception err) {
				}
				oldVersion = 4;
				db.setTableVersion(new TableDef(GeneralNotificationTable.TABLE_NAME, GeneralNotificationTable.SCHEMA, null, oldVersion, null, null));
			}
		}
	}
}
