/*
 * Row writes for groups, redundancy groups, favorites, schedules and locations, done on the
 * session the caller has borrowed. The insert helpers return the generated id (as text for the
 * group helpers), or a negative value when nothing was inserted.
 */
package app.db;

import com.obterel.KX.manager.devices.IntStringDevice;

import dao.ReceiverList;
import dao.RedundancyPriorityTable;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DeviceManager {
	private static final Logger LOG = Log.getLogger(DeviceManager.class);
	private static final DeviceManager INSTANCE = new DeviceManager();

	public static DeviceManager getInstance() {
		return INSTANCE;
	}

	/** Inserts a row whose first column is an identity; returns the new id or -1. */
	private static int insertWithId(DbSession session, TableDef def, Object[] row) {
		try {
			Tuple<Integer, int[]> result = session.insertRow(def, new int[] { 0 }, row);
			return result.first > 0 && result.second.length > 0 ? result.second[0] : -1;
		} catch (SQLException ex) {
			LOG.warn("Insert into " + def.tableName + " failed: " + ex.getMessage());
			return -1;
		}
	}

	private static int insert(DbSession session, TableDef def, Object... row) {
		try {
			return session.insertRow(def, null, row).first;
		} catch (SQLException ex) {
			LOG.warn("Insert into " + def.tableName + " failed: " + ex.getMessage());
			return -1;
		}
	}

	private static String literal(String value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public String insertRxGroup(DbSession session, Object[] summary) {
		return String.valueOf(insertWithId(session, RgroupBasicTable.table, summary));
	}

	public int addRxGroupMember(DbSession session, String deviceId, String rgpId, int index) {
		return insert(session, RxRgroupTable.table, deviceId, Integer.valueOf(rgpId), index);
	}

	public int deleteRxGroupMembers(DbSession session, String rgpId) {
		return session.executeUpdate(session.buildDeleteSql(RxRgroupTable.tableName, "WHERE rgpId = " + Integer.parseInt(rgpId)));
	}

	public String insertTargetGroup(DbSession session, Object[] record) {
		return String.valueOf(insertWithId(session, TgroupBasicTable.TABLE, record));
	}

	public int addTargetGroupMember(DbSession session, String targetId, String tgpId) {
		return insert(session, TargetTgroupTable.TABLE, targetId, Integer.valueOf(tgpId));
	}

	public int deleteTargetGroupMembers(DbSession session, String tgpId) {
		return session.executeUpdate(session.buildDeleteSql(TargetTgroupTable.TABLE_NAME, "WHERE tgpId = " + Integer.parseInt(tgpId)));
	}

	public int removeTargetGroupMember(DbSession session, String targetId, String tgpId) {
		return session.executeUpdate(session.buildDeleteSql(TargetTgroupTable.TABLE_NAME, "WHERE tgpId = " + Integer.parseInt(tgpId)
				+ " AND targetId = " + literal(targetId)));
	}

	public String insertRedundancyGroup(DbSession session, Object[] summary) {
		return String.valueOf(insertWithId(session, RedundancyBasicTable.table, summary));
	}

	public int addRedundancyTarget(DbSession session, String redundancyId, String targetId, int priority) {
		return insert(session, RedundancyPriorityTable.TABLE, Integer.valueOf(redundancyId), targetId, priority);
	}

	public int addRedundancyReceiver(DbSession session, String redundancyId, String rxId) {
		return insert(session, ReceiverList.TABLE, Integer.valueOf(redundancyId), rxId);
	}

	/** Adds the target to the user's favorites, stamped with the current time. */
	public int addFavorite(DbSession db, String userId, String targetId) {
		return insert(db, FavoritesTable.table, Integer.valueOf(userId), targetId, new Timestamp(System.currentTimeMillis()));
	}

	/** Stamps the user's favorite target with the current time again. */
	public int updateFavorite(DbSession db, String userId, String targetId) {
		Object[] row = new Object[FavoritesTable.columns.length];
		row[FavoritesTable.addTimeIndex] = new Timestamp(System.currentTimeMillis());
		return db.updateRow(FavoritesTable.table, row, new int[] { FavoritesTable.addTimeIndex },
				"userId = " + Integer.parseInt(userId) + " AND targetId = " + literal(targetId));
	}

	public int insertSchedule(DbSession db, Object[] row) {
		return insertWithId(db, PresetSchedulesTable.table, row);
	}

	public int insertScheduleItem(DbSession db, Object[] row) {
		return insert(db, PresetScheduleItemTable.table, row);
	}

	public int insertLocation(DbSession db, IntStringDevice location) {
		return insertWithId(db, LocationTable.table, new Object[] { null, location.getName(), location.getDescription() });
	}
}
