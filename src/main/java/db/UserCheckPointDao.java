/*
 * Writes a user's log checkpoint (the time the user last looked at the log and the counts seen
 * then) into KeTableLogCheckPoint, replacing the user's previous checkpoint.
 */
package db;

import app.db.DbSession;
import app.db.LogCheckPointTable;

import java.sql.SQLException;

public class UserCheckPointDao {
	private static final UserCheckPointDao INSTANCE = new UserCheckPointDao();

	public static UserCheckPointDao getInstance() {
		return INSTANCE;
	}

	/** Returns 0 when the checkpoint was stored. */
	public int saveCheckPoint(DbSession db, String userId, Object[] row) throws SQLException {
		String where = "userId = " + Integer.parseInt(userId);
		int[] cols = { LogCheckPointTable.TIME_STAMP_INDEX, LogCheckPointTable.INFO_INDEX, LogCheckPointTable.WARN_INDEX,
				LogCheckPointTable.ERROR_INDEX };
		int n = db.updateRow(LogCheckPointTable.TABLE, row, cols, where);
		if (n > 0) {
			return 0;
		}
		if (n < 0) {
			throw new SQLException("Cannot update the log checkpoint of user " + userId);
		}
		return db.insertRow(LogCheckPointTable.TABLE, null, row).first > 0 ? 0 : -1;
	}
}
