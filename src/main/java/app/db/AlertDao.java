/*
 * Gives singleton access to KeTableAlertBasic rows through a DbSession: one method reads the rows
 * of one objectType and the other inserts a row and reports its key.
 */
package app.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AlertDao {

	private static AlertDao INSTANCE = new AlertDao();

	public static AlertDao getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unused")
	private final boolean enabled;

	private AlertDao() {
		enabled = true;
	}

	public ArrayList<Object[]> findByObjectType(DbSession dbSession, int objectType) {
		// The int is joined straight into the filter text, so objectType 3 gives "WHERE objectType
		// = 3".
		String where = "WHERE " + AlertTable.COLUMN_DEFS[AlertTable.COL_OBJECT_TYPE].name + " = " + objectType;
		return dbSession.selectRowsWhere(AlertTable.TABLE, where);
	}

	public String findId(DbSession dbSession, Object[] row) {
		String id = null;
		int[] onUpdateIndexes = null;
		try {
			// No on-update columns are passed, so this is a plain insert. row[0] is returned as
			// the id only when the insert count is positive; after an SQLException the connection
			// is rolled back and null is returned.
			Tuple<Integer, int[]> tuple = dbSession.insertRow(AlertTable.TABLE, onUpdateIndexes, row);
			if (tuple.first > 0) {
				id = (String) row[0];
			}
		} catch (SQLException ex) {
			Logger.getLogger(AlertDao.class.getName()).log(Level.SEVERE, null, ex);
			try {
				dbSession.getConnection().rollback();
			} catch (SQLException ex1) {
				Logger.getLogger(AlertDao.class.getName()).log(Level.SEVERE, null, ex1);
			}
		}
		return id;
	}
}
