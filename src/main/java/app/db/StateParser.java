/*
 * Rows of the switch table (db.ParserListener): listing, existence check and insert.
 */
package app.db;

import db.ParserListener;

import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class StateParser {
	private static final Logger LOG = Log.getLogger(StateParser.class);
	private static final StateParser INSTANCE = new StateParser();

	public static StateParser getInstance() {
		return INSTANCE;
	}

	public ArrayList<Object[]> selectAllSwitches(DbSession db) {
		return db.selectRowsWhere(ParserListener.table, "ORDER BY switchName");
	}

	public boolean existsSwitch(DbSession db, TableDef def, String switchId) {
		return DeviceTable.getInstance().exists(db, def, switchId);
	}

	/** Inserts the switch row and returns its id, or null when it was not inserted. */
	public String insertSwitch(DbSession db, Object[] row) {
		try {
			return db.insertRow(ParserListener.table, null, row).first > 0 ? (String) row[0] : null;
		} catch (SQLException ex) {
			LOG.warn("Insert switch failed: " + ex.getMessage());
			return null;
		}
	}
}
