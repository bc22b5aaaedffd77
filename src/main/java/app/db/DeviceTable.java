/*
 * Inserts and updates the device rows. A transmitter, receiver or target is stored as a basic row
 * plus a property (settings) row under the same id: the insert helpers write the basic row and an
 * empty property row together, so that the property row can then be filled with an update. The
 * insert helpers return the key of the new row, or null (or -1) when nothing was inserted.
 */
package app.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DeviceTable {
	private static final Logger LOG = Log.getLogger(DeviceTable.class);
	private static final DeviceTable INSTANCE = new DeviceTable();

	public static DeviceTable getInstance() {
		return INSTANCE;
	}

	/** Creates the table when the database does not have it yet. */
	public static void ensureTable(DbSession db, TableDef def) {
		if (!db.tableExists(def.tableName)) {
			db.createTable(def);
		}
	}

	/** True when a row of the table has the given id in its first column. */
	public boolean exists(DbSession db, TableDef def, String id) {
		try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT COUNT(*) FROM " + def.tableName + " WHERE "
					+ def.columns[0].name + " = ?")) {
			ps.setString(1, id);
			java.sql.ResultSet rs = ps.executeQuery();
			boolean found = rs.next() && rs.getInt(1) > 0;
			db.getConnection().commit();
			return found;
		} catch (SQLException ex) {
			LOG.warn("exists " + def.tableName + ": " + ex.getMessage());
			return false;
		}
	}

	public boolean existsById(DbSession db, TableDef def, String id) {
		return exists(db, def, id);
	}

	/** Inserts the basic row and an empty property row keyed by its id (column 0). */
	private Object[] insertPair(DbSession db, TableDef basic, Object[] values, TableDef property) {
		try {
			db.insertRow(basic, null, values);
		} catch (SQLException ex) {
			LOG.warn("Insert into " + basic.tableName + " failed: " + ex.getMessage());
			return null;
		}
		Object[] row = new Object[property.columnCount];
		row[0] = values[0];
		int[] defaults = new int[property.columnCount - 1];
		for (int i = 0; i < defaults.length; i++) {
			defaults[i] = i + 1;
		}
		try {
			db.insertRow(property, defaults, row);
		} catch (SQLException ex) {
			LOG.warn("Insert into " + property.tableName + " failed: " + ex.getMessage());
			db.executeStatement(db.buildDeleteSql(basic.tableName, "WHERE " + basic.columns[0].name + " = '"
					+ String.valueOf(values[0]).replace("'", "''") + "'"));
			return null;
		}
		return new Object[] { values[0] };
	}

	public Object[] insertTxBasic(DbSession db, Object[] values) {
		return insertPair(db, TxBasicTable.TABLE, values, TxPropertyTable.TABLE);
	}

	public Object[] insertRxBasic(DbSession db, Object[] values) {
		return insertPair(db, RxBasicTable.table, values, DeviceTable2.table);
	}

	public Object[] insertTarget(DbSession db, Object[] values) {
		return insertPair(db, TargetColumns.table, values, TargetSettingsColumns.table);
	}

	public int updateTxProperty(DbSession db, Object[] values, int[] columns, String where) {
		return db.updateRow(TxPropertyTable.TABLE, values, columns, where);
	}

	public int updateRxProperty(DbSession db, Object[] values, int[] columns, String where) {
		return db.updateRow(DeviceTable2.table, values, columns, where);
	}

	/** Inserts a preset row with a generated presetId and returns that id, or -1. */
	public int insertPreset(DbSession db, Object[] values) {
		try {
			Tuple<Integer, int[]> result = db.insertRow(PresetBasicTable.table, new int[] { PresetBasicTable.presetIdIndex }, values);
			return result.first > 0 && result.second.length > 0 ? result.second[0] : -1;
		} catch (SQLException ex) {
			LOG.warn("Insert into " + PresetBasicTable.tableName + " failed: " + ex.getMessage());
			return -1;
		}
	}

	/** Returns the number of rows inserted, or -1. */
	public int insertPresetItem(DbSession db, Object[] values) {
		try {
			return db.insertRow(PresetItemTable.table, null, values).first;
		} catch (SQLException ex) {
			LOG.warn("Insert into " + PresetItemTable.tableName + " failed: " + ex.getMessage());
			return -1;
		}
	}
}
