/*
 * Stores new per-user device data rows (KeTableUserDeviceData).
 */
package db;

import app.db.DbSession;
import app.db.UserDeviceDataTable;

import java.sql.SQLException;

public class ConnectionRegistry {
	private static final ConnectionRegistry INSTANCE = new ConnectionRegistry();

	public static ConnectionRegistry getInstance() {
		return INSTANCE;
	}

	/** Inserts the row; returns the number of rows stored, or -1 on failure. */
	public long store(DbSession db, Object[] values) {
		try {
			return db.insertRow(UserDeviceDataTable.TABLE, null, values).first;
		} catch (SQLException ex) {
			return -1;
		}
	}
}
