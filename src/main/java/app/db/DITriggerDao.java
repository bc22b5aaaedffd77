/*
 * Singleton for KeTableDITrigger rows. It lists triggers through a caller-supplied filter, inserts
 * or updates a trigger row keyed on its id, and checks with a parameterised query whether a
 * notification name is already used.
 */
package app.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DITriggerDao {
	private static DITriggerDao INSTANCE = new DITriggerDao();

	public static DITriggerDao getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unused")
	private final boolean enabled;

	private DITriggerDao() {
		enabled = true;
	}

	// loads the triggers matching an optional filter clause
	public ArrayList<Object[]> findTriggers(DbSession dbSession, String where) {
		String cron = "";
		// The filter text is passed to selectRowsWhere unchanged; null or empty becomes an empty
		// string.
		if (where != null && where.length() > 0) {
			cron = where + cron;
		}
		return dbSession.selectRowsWhere(DITriggerTable.TABLE, cron);
	}

	// inserts the trigger, or updates it by its id
	public int update(DbSession dbSession, Object[] ditrigger) {
		int count = 0;
		// The id column is given as the on-update index. After an SQLException the connection is
		// rolled back and 0 is returned.
		int[] onUpdateIndexes = new int[] { DITriggerTable.COL_ID };
		try {
			Tuple<Integer, int[]> tuple = dbSession.insertRow(DITriggerTable.TABLE, onUpdateIndexes, ditrigger);
			count = tuple.getFirst();
		} catch (SQLException ex) {
			Logger.getLogger(DITriggerDao.class.getName()).log(Level.SEVERE, null, ex);
			try {
				dbSession.getConnection().rollback();
			} catch (SQLException ex1) {
				Logger.getLogger(DITriggerDao.class.getName()).log(Level.SEVERE, null, ex1);
			}
		}
		return count;
	}

	// tells whether a trigger with the given notification name exists
	public boolean exists(DbSession session, String notificationName) throws SQLException {
		ResultSet rs = null;
		try {
			String sql =
					"SELECT * FROM " + DITriggerTable.TABLE.tableName + " WHERE "
							+ DITriggerTable.COLUMN_DEFS[DITriggerTable.COL_NOTIFICATION_NAME].name + " = ? ";
			try (PreparedStatement statement = session.getConnection().prepareStatement(sql)) {
				statement.setString(1, notificationName);
				rs = statement.executeQuery();
				// Only the presence of a row matters. The ResultSet is closed here, and
				// try-with-resources closes the statement; SQL errors are logged and rethrown.
				if (rs.next()) {
					rs.close();
					return true;
				} else {
					rs.close();
					return false;
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(DITriggerDao.class.getName()).log(Level.SEVERE, null, ex);
			throw ex;
		}
	}
}
