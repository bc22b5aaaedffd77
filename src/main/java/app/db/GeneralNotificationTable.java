/*
 * Describes the notification table at version 4: an integer event id as primary key, a category,
 * and a FLAG defaulting to 0, with GeneralNotificationMigration attached.
 */
package app.db;

public class GeneralNotificationTable {
	public static final String TABLE_NAME = "KeTableGeneralNotification";
	public static final int VERSION = 4;
	
	/**
	 * Only the event id name is a shared constant; CATEGORY and FLAG are reached through SCHEMA
	 * with the *_INDEX values.
	 */
	public static final String EVENT_ID_COLUMN = "eventid";	
	public static final String[] COLUMNS =
		{
			EVENT_ID_COLUMN,	"INTEGER",			"PRIMARY KEY NOT NULL", "",
			"CATEGORY",		"INTEGER",			"", "",
			"FLAG",			"INTEGER", 			"DEFAULT 0", "",
		};
	public static final ColumnDef[] SCHEMA = ColumnDef.parseColumns(COLUMNS);
	private static final Scalar MIGRATION = new GeneralNotificationMigration();
	public static final TableDef TABLE = new TableDef(TABLE_NAME, SCHEMA, null, VERSION, MIGRATION);
	
	public static final int EVENT_ID_INDEX = 0;
	public static final int CATEGORY_INDEX = 1;
	public static final int FLAG_INDEX = 2;
}
