/*
 * A page of the event log in KeLogDB, read through the log database's default session. The WHERE
 * text comes from DerbyDataAccess.queryLogs; a keyword filter ends it with "content LIKE ?"
 * followed by KEYWORD_MARK and the LIKE pattern, which is bound as the parameter. Direction 1
 * reads the oldest entries first, any other value the newest first.
 */
package app.devicedb;

import app.db.CursorEnumeration;
import app.db.DbSession;
import app.db.LogDatabase;
import app.event.LogEntry;
import db.LogBasicTable;

import java.sql.Timestamp;
import java.sql.Types;

public class ServerItem extends LogCursor<LogEntry> {
	static final String KEYWORD_MARK = " @!@!!@!@";

	private final DbSession session;
	private final CursorEnumeration rows;
	private final int total;
	private boolean closed;

	public ServerItem(String where, int type) {
		this(where, 0, -1, type);
	}

	public ServerItem(String where, int start, int count, int type) {
		String condition = where == null ? "" : where;
		String pattern = null;
		int mark = condition.indexOf(KEYWORD_MARK);
		if (mark >= 0) {
			pattern = condition.substring(mark + KEYWORD_MARK.length());
			condition = condition.substring(0, mark);
		}
		session = LogDatabase.getDefaultDb();
		QueryArguments counting = arguments(condition, pattern);
		total = session.count(LogBasicTable.TABLE, counting);
		QueryArguments query = arguments(condition + " ORDER BY logStamp " + (type == 1 ? "ASC" : "DESC") + ", logId "
				+ (type == 1 ? "ASC" : "DESC"), pattern);
		if (count < 0) {
			rows = new CursorEnumeration(session, LogBasicTable.TABLE, query);
		} else {
			rows = new CursorEnumeration(session, LogBasicTable.TABLE, query, start, count);
		}
	}

	private static QueryArguments arguments(String condition, String pattern) {
		QueryArguments args = new QueryArguments();
		args.setCondition(condition);
		if (pattern != null) {
			args.addParameter(Types.VARCHAR, pattern);
		}
		return args;
	}

	@Override
	public int count() {
		return total;
	}

	@Override
	public boolean hasMoreElements() {
		if (closed) {
			return false;
		}
		if (rows.hasMoreElements()) {
			return true;
		}
		close();
		return false;
	}

	@Override
	public LogEntry nextElement() {
		Object[] row = rows.nextElement();
		Integer userId = (Integer) row[3];
		LogEntry entry = new LogEntry(((Integer) row[2]).intValue(), userId == null ? null : String.valueOf(userId),
				(String) row[5], ((Integer) row[7]).intValue(), (String) row[8], new java.util.Date(((Timestamp) row[1]).getTime()));
		entry.setId(((Integer) row[0]).longValue());
		entry.setUserName((String) row[4]);
		entry.setDeviceName((String) row[6]);
		return entry;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			rows.close();
			LogDatabase.setDefaultDb(session);
		}
	}
}
