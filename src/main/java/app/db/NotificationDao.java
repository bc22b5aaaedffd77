/*
 * Singleton data-access helper for the general notification table. It lists rows ordered by
 * category and then event id, seeds the default event rows, and passes batches of SQL through to
 * the session. Every method takes the DbSession to use, so the instance itself holds no
 * connection.
 */
package app.db;

import java.util.ArrayList;
import java.util.List;

// The Notification DAO class.
public class NotificationDao {
	private static NotificationDao INSTANCE = new NotificationDao();
	private NotificationDao() {}
	public static NotificationDao getInstance() { return INSTANCE; }
	
	private final boolean enabled = true;
	
	public ArrayList<Object[]> queryNotifications(DbSession db, String condition) {
		// A non-empty condition is placed in front of the ORDER BY unchanged, e.g. "FLAG = 1"
		// becomes "FLAG = 1 ORDER BY category, eventid ". Null or empty leaves only the ORDER BY.
		String orderBy = " ORDER BY category, eventid ";
		if (condition != null && condition.length() > 0) {
			orderBy = condition + orderBy;
		}
		return db.selectRowsWhere(GeneralNotificationTable.TABLE, orderBy);
	}

	/**
	 * Sends one multi-row INSERT of 30 event ids, each with its category and FLAG 0, and returns
	 * what executeUpdate reports. Because eventid is the primary key, an id already present makes
	 * the statement fail as a whole.
	 */
	public int insertDefaultNotifications(DbSession db) {
		StringBuilder sb = new StringBuilder();

		sb.append(" INSERT INTO " + GeneralNotificationTable.TABLE_NAME
				+ " (" + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.EVENT_ID_INDEX].name
				+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.CATEGORY_INDEX].name
				+ "," + GeneralNotificationTable.SCHEMA[GeneralNotificationTable.FLAG_INDEX].name
			+ ") values ");
		
		sb.append("(" + "1026" + ",0,0),");
		sb.append("(" + "1027" + ",0,0),");
		sb.append("(" + "1029" + ",0,0),");
		sb.append("(" + "1028" + ",0,0),");

		sb.append("(" + "276" + ",1,0),");
		sb.append("(" + "270" + ",1,0),");
		sb.append("(" + "285" + ",1,0),");
		sb.append("(" + "321" + ",1,0),");
		sb.append("(" + "323" + ",1,0),");
		sb.append("(" + "283" + ",1,0),");
		sb.append("(" + "336" + ",1,0),");
		sb.append("(" + "337" + ",1,0),");

		sb.append("(" + "8193" + ",2,0),");
		sb.append("(" + "8195" + ",2,0),");
		sb.append("(" + "8194" + ",2,0),");

		sb.append("(" + "16389" + ",3,0),");
		sb.append("(" + "16390" + ",3,0),");
		sb.append("(" + "264" + ",3,0),");
		sb.append("(" + "20493" + ",3,0),");
		sb.append("(" + "4115" + ",3,0),");
		sb.append("(" + "4116" + ",3,0),");
		sb.append("(" + "4118" + ",3,0),");
		sb.append("(" + "4119" + ",3,0),");
		sb.append("(" + "4120" + ",3,0),");
		sb.append("(" + "1058" + ",3,0),");
		sb.append("(" + "20485" + ",3,0),");

		sb.append("(" + "326" + ",5,0),");
		sb.append("(" + "327" + ",5,0),");

		// These two ids, like 326/327 and 336/337 above, are also what migration versions 4, 2 and
		// 3 add to existing tables, so a new default row belongs both here and in a new migration
		// step.
		sb.append("(" + "20544" + ",3,0),");
		// The last tuple has no trailing comma; new rows go before it.
		sb.append("(" + "20545" + ",3,0)");

		return db.executeUpdate(sb.toString());
	}

	public int[] executeBatch(DbSession db, List<String> sqls) {
		return db.executeBatch(sqls);
	}
}
