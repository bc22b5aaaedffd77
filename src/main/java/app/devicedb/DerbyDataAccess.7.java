/*
 * Implements the data-access operations for preset schedules, user log checkpoints, password
 * history, log severity counts, locations, switches and notification settings on top of DbSession.
 * Nearly every public method takes a session from DbSession.getInstanceHolder, runs its SQL, and
 * hands the session back with DbSession.setInstance on every exit path, including just before each
 * ServiceException is thrown. Log severity counts are the exception: they use
 * LogDatabase.getDefaultDb and setDefaultDb instead. Rows come back as Object[] arrays whose
 * positions follow each table's column order, and the methods cast them by index into the domain
 * objects. Numeric ids are parsed before they are placed in WHERE text, and string values go
 * through sqlLiteral.
 */
package app.devicedb;

import encoding.StringUtils2;
import app.db.ColumnDef;
import db.DbSession;
import db.DeviceManager;
import db.DeviceRequest;
import app.db.GeneralNotificationTable;
import app.db.LocationTable;
import db.LogBasicTable;
import app.db.LogCheckPointTable;
import app.db.LogDatabase;
import app.db.NotificationDao;
import db.ParserListener;
import app.db.PasswordHistoryTable;
import app.db.PermissionStore;
import app.db.PresetScheduleItemTable;
import app.db.PresetSchedulesTable;
import db.StateParser;
import db.UserCheckPointDao;
import app.event.BaseEvent;
import notification.NotificationSetting;
import app.scheduler.Schedule;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.IntStringDevice;
import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UserEventCounts;
import com.obterel.KX.manager.security.PasswordHasher;
import com.obterel.KX.manager.switches.SwitchInfo;
import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DerbyDataAccess extends BaseDataAccess {
	/**
	 * Shared singletons fetched once per instance; the methods pass their current DbSession into
	 * these helpers rather than letting the helpers acquire one.
	 */
	private UserCheckPointDao userAccess = UserCheckPointDao.getInstance();
	private DeviceManager deviceManager = DeviceManager.getInstance();
	private PermissionStore permissionStore = PermissionStore.getInstance();
	private StateParser stateParser = StateParser.getInstance();
	private NotificationDao notificationDao = NotificationDao.getInstance();
	private DeviceRequest deviceRequest = DeviceRequest.getInstance();

	/**
	 * Writes the basic log rows matching the given WHERE clause to a new CSV file and returns
	 * early when countLogs reports no matching rows, so no empty file is created. The where
	 * argument must include its own "WHERE" keyword, because it is appended straight after the
	 * table name. Any failure while writing or querying becomes a ServiceException with FAIL.
	 */
	private void exportLogsToCsv(DbSession db, String where, String label) throws ServiceException {
		if (countLogs(db, where) <= 0) {
			return;
		}

		File directory = new File("log-cleanup-archive");
		// mkdirs runs only when the directory is missing, and a false result is fatal because the
		// file below could not be opened.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new ServiceException(ResultCode.FAIL, "Failed to create log cleanup archive directory.");
		}

		String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		// The millisecond timestamp plus System.nanoTime keeps two archives written with the same
		// label in the same millisecond from overwriting each other.
		File archiveFile = new File(directory, "systemlog-cleanup-" + timestamp + "-" + label + "-" + System.nanoTime() + ".csv");
		String sql = "SELECT logstamp, username, severity, devicename, deviceid, content FROM ketablelogbasic ";
		if (where != null && where.length() > 0) {
			sql += where;
		}
		// Ordering by logid makes the CSV list entries in insertion order rather than whatever
		// order the database returns.
		sql += " ORDER BY logid ASC";

		ResultSet rs = null;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(archiveFile), "UTF-8"));
			writer.write("Time,User,Severity,Device,Log Information\n");
			rs = db.getStatement().executeQuery(sql);
			while (rs.next()) {
				// Columns are read by position, matching the SELECT list: 1 logstamp, 2 username,
				// 3 severity, 4 devicename, 5 deviceid, 6 content.
				String logTime = ServerMain.DATE_FORMAT.format(new Date(rs.getTimestamp(1).getTime()));
				String user = rs.getString(2);
				String severity = BaseEvent.getEventLevelStr(rs.getInt(3));
				String deviceName = StringUtils2.formatDeviceName(rs.getString(4), rs.getString(5));
				String content = rs.getString(6);
				writeCsvRow(writer, logTime, user, severity, deviceName, content);
			}
		} catch (Exception e) {
			throw new ServiceException(ResultCode.FAIL, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the row count for the same kind of WHERE fragment that exportLogsToCsv uses, and 0
	 * if the query yields no row.
	 */
	private int countLogs(DbSession db, String where) throws ServiceException {
		ResultSet rs = null;
		try {
			String sql = "SELECT COUNT(*) FROM ketablelogbasic ";
			if (where != null && where.length() > 0) {
				sql += where;
			}
			rs = db.getStatement().executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (SQLException e) {
			throw new ServiceException(ResultCode.FAIL, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Emits one CSV record in the same five-column order as the header line, ending with a bare
	 * "\n".
	 */
	private void writeCsvRow(BufferedWriter writer, String logTime, String user,
			String severity, String deviceName, String content) throws IOException {
		writeCsvField(writer, logTime);
		writer.write(",");
		writeCsvField(writer, user);
		writer.write(",");
		writeCsvField(writer, severity);
		writer.write(",");
		writeCsvField(writer, deviceName);
		writer.write(",");
		writeCsvField(writer, content);
		writer.write("\n");
	}

	private void writeCsvField(BufferedWriter writer, String value) throws IOException {
		// A null value is written as an empty field rather than the text "null".
		if (value == null) {
			value = "";
		}
		// fields with commas, quotes or line breaks are quoted, inner quotes doubled
		boolean quote = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
				|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
		if (!quote) {
			writer.write(value);
			return;
		}
		writer.write("\"");
		// Example: the value say "hi", ok is written as "say ""hi"", ok" inside surrounding
		// quotes.
		writer.write(value.replace("\"", "\"\""));
		writer.write("\"");
	}

	// ------------------------------------------------------------------
	// Schedules
	// ------------------------------------------------------------------

	@Override
	public Schedule[] listSchedules() {
		// Schedules that have no preset items are dropped from the result and also deleted from
		// the schedule table, so this read can modify data.
		DbSession db = DbSession.getInstanceHolder();

		ArrayList<Object[]> schedulerList
				= db.selectRowsWhere(PresetSchedulesTable.table, "");
		Map<Integer,List<String>> scheduleSetMap = mapScheduleDevices(db);
		int n = schedulerList.size();
		Schedule[] schedules = new Schedule[n];
		// Collects the indexes of schedules with no items so they can be removed in a single
		// DELETE after the loop.
		List<Integer> emptySchIndexes = new ArrayList<Integer>();
		int i = 0;
		for(int j=0; j<n; j++){
			Object[] row = schedulerList.get(j);
			Integer schdIndex = (Integer)row[0];
			List<String> presetIds = scheduleSetMap.get(schdIndex);
			if (presetIds == null || presetIds.isEmpty()) {
				emptySchIndexes.add(schdIndex);
				continue; // skip schedules with no presets
			}
			Schedule s = PresetSchedulesTable.fromRow(row);
			s.setPresetIds(presetIds.toArray(new String[0]));
			// i counts only kept schedules, so it can fall behind j; the array is trimmed
			// afterwards.
			schedules[i++] = s;
		}
		if (!emptySchIndexes.isEmpty()) {
			StringBuilder where = new StringBuilder();
			for (Integer idx : emptySchIndexes) {
				if (where.length() > 0) where.append(",");
				where.append(idx);
			}
			String sql = "DELETE FROM " + PresetSchedulesTable.table.tableName
					+ " WHERE SchdIndex IN (" + where + ")";
			db.executeStatement(sql);
		}
		if (i < n) {
			// Example: 5 schedule rows with 2 empty leaves i at 3, so the array is cut to length
			// 3.
			schedules = Arrays.copyOf(schedules, i);
		}

		DbSession.setInstance(db);
		return schedules;
	}

	@Override
	public Schedule addSchedule(Schedule s) throws ServiceException {
		// The index is reset before toRow so the value is always assigned by insertSchedule, never
		// taken from the caller.
		s.SchdIndex = -1;
		String[] presetIds = s.getPresetIds();
		// A schedule must name at least one preset; otherwise listSchedules would delete it on its
		// next read.
		if (presetIds.length == 0) {
			throw new ServiceException(ResultCode.FAIL);
		}
		Object[] schdRow = PresetSchedulesTable.toRow(false, s);
		DbSession db = DbSession.getInstanceHolder();
		// A negative result means the insert failed; otherwise it is the new SchdIndex, which each
		// item row references as a foreign key.
		int i = deviceManager.insertSchedule(db, schdRow);
		if (i < 0) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
        s.SchdIndex = i;
		for (String presetId : presetIds) {
			Object[] schdSetRow = new Object[PresetScheduleItemTable.columns.length];
			schdSetRow[0] = i;
			// Item rows hold the preset as an int, converted from the string id;
			// mapScheduleDevices converts it back with Device.toIdString.
			schdSetRow[1] = Device.toIntId(presetId);
			int res = deviceManager.insertScheduleItem(db, schdSetRow);
			if (res == -1) {
                DbSession.setInstance(db);
                throw new ServiceException(ResultCode.FAIL);
			}
		}
		DbSession.setInstance(db);
		return s;
	}

    @Override
    public Schedule updateSchedule(Schedule s) throws ServiceException {
        // This form carries the WHERE keyword for existsWhere and buildDeleteSql, while updateRow
        // below takes the bare condition in whereClause.
        final String where = "WHERE SchdIndex = " + s.SchdIndex;
		DbSession db = DbSession.getInstanceHolder();
		if (!db.existsWhere(PresetSchedulesTable.table, where)) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		String[] presetIds = s.getPresetIds();
		// As in addSchedule, an update that leaves no presets is rejected before anything is
		// written.
		if (presetIds.length == 0) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		Object[] row = PresetSchedulesTable.toRow(false, s);
		int[] changed = PresetSchedulesTable.getIndices();
        String whereClause = "SchdIndex = " + s.SchdIndex;
        int res = db.updateRow(PresetSchedulesTable.table, row, changed,  whereClause);
		if (res == -1) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		// delete old presetIds
        String sql = db.buildDeleteSql(
				PresetScheduleItemTable.table.tableName, where);
        db.executeStatement(sql);
		// insert new presetIds
		for (String presetId : presetIds) {
			Object[] schdSetRow = new Object[PresetScheduleItemTable.columns.length];
			schdSetRow[0] = s.SchdIndex;
			schdSetRow[1] = Device.toIntId(presetId);
			res = deviceManager.insertScheduleItem(db, schdSetRow);
			if (res == -1) {
                DbSession.setInstance(db);
                throw new ServiceException(ResultCode.FAIL);
			}
		}
		DbSession.setInstance(db);
		return s;
	}

	/**
	 * Groups all schedule item rows by SchdIndex, turning each int preset id back into its string
	 * form; schedules with no items have no key in the map.
	 */
	private Map<Integer,List<String>> mapScheduleDevices(DbSession db) {
		ArrayList<Object[]> presetSchdList
				= db.selectRowsWhere(PresetScheduleItemTable.table, "");
		Map<Integer,List<String>> targetSetMap
				= new HashMap<Integer, List<String>>();
		for (Object[] row : presetSchdList) {
			Integer schdns = (Integer)row[0];
			String genPresetId = Device.toIdString(((Integer)row[1]).intValue());
			List<String> targetIds = targetSetMap.get(schdns);
			if (targetIds == null) {
				targetIds = new ArrayList<String>();
				targetSetMap.put(schdns, targetIds);
			}
			targetIds.add(genPresetId);
		}
		return targetSetMap;
	}

	@Override
	public int deleteSchedule(int schdIndex) {
		// Only the schedule row is deleted here; the method returns 1 or -1 based on the boolean
		// from executeStatement.
		String where = "WHERE SchdIndex = " + schdIndex;
		DbSession db = DbSession.getInstanceHolder();
        boolean deleted
                = db.executeStatement(
				db.buildDeleteSql(PresetSchedulesTable.table.tableName, where));
		DbSession.setInstance(db);
		return (deleted ? 1 : -1);
	}

	// ------------------------------------------------------------------
	// Users
	// ------------------------------------------------------------------

	@Override
	public UserEventCounts[] listUsers() {
		DbSession db = DbSession.getInstanceHolder();

		try {
			String where = "";
			ArrayList<Object[]> ql = db.selectRowsWhere(LogCheckPointTable.table, where);

			// The n < 0 branch can never trigger because size is never negative; n is simply the
			// number of checkpoint rows.
			int n;
			if ((n = ql.size()) < 0) { n = 0; }
			UserEventCounts[] userEventCounts = new UserEventCounts[n];
			if (n > 0) {
				for (int i = 0; i < n; ++i) {
					userEventCounts[i] = LogCheckPointTable.fromRow(ql.get(i));
				}
			}
			return userEventCounts;
		} finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public UserEventCounts getUser(String userId) throws ServiceException {
		try {
			// Parses userId only to reject non-numeric input with DATABASE_ERROR before it is
			// concatenated into the WHERE clause.
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		DbSession db = DbSession.getInstanceHolder();

		try {
			String where = "WHERE userId = " + userId;
			ArrayList<Object[]> ql = db.selectRowsWhere(LogCheckPointTable.table, where);
			// An unknown user yields null rather than an exception.
			if (ql.size() <= 0) {
				return null;
			}
			return LogCheckPointTable.fromRow(ql.get(0));
		} finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public ResultCode saveUser(UserEventCounts ueCounts) throws ServiceException {
		ResultCode rs = ResultCode.FAIL;
		DbSession db = DbSession.getInstanceHolder();

		try {
			Object[] row = LogCheckPointTable.toRow(ueCounts);
			// saveCheckPoint returning 0 is mapped to SUCCESS; any other value is FAIL, and a
			// SQLException is rethrown as FAIL.
			int res = userAccess.saveCheckPoint(db, ueCounts.userId, row);
			rs = (res == 0 ? ResultCode.SUCCESS : ResultCode.FAIL);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServiceException(ResultCode.FAIL);
		} finally {
			DbSession.setInstance(db);
		}

		return rs;
	}

	@Override
	public ResultCode clearLogCheckpoint() {
		DbSession db = DbSession.getInstanceHolder();
		try {
			// Empties the whole checkpoint table and always reports SUCCESS.
			String sql = db.buildTruncateSql("KeTableLogCheckPoint");
			db.executeStatement(sql);

		} finally {
			DbSession.setInstance(db);
		}
		return ResultCode.SUCCESS;
	}

	@Override
	public long recordPassword(String userId, String password) {
		// parseInt throws NumberFormatException for a non-numeric id, unlike the other user
		// methods, which map that to a ServiceException.
		int uid = Integer.parseInt(userId);
		DbSession db = DbSession.getInstanceHolder();

		// Removing an existing identical entry first means re-recording a password moves it to the
		// newest position instead of duplicating it.
		String sql = db.buildDeleteSql("KeTablePasswordHistory", "WHERE userId = " + uid + " AND password = " + sqlLiteral(password));
		db.executeStatement(sql);
		// Selects this user's rows past the nine newest by timeStamp, so after the insert below
		// the history holds at most ten entries.
		sql = db.buildDeleteSql("KeTablePasswordHistory", "WHERE timeStamp IN "
			+ "(SELECT timeStamp FROM KeTablePasswordHistory"
			+ " WHERE userId = " + uid
			+ " ORDER BY timeStamp DESC OFFSET 9 ROWS)");
		db.executeStatement(sql);
		long timems = System.currentTimeMillis();

		Timestamp ts = new Timestamp(timems);
		db.executeUpdate("INSERT INTO KeTablePasswordHistory VALUES (" + uid + ", " + sqlLiteral(password) + ", '" + ts + "')");
		DbSession.setInstance(db);

		// The returned milliseconds are the same instant stored in the inserted row's timestamp.
		return timems;
	}

	/**
	 * Renders a string as a SQL literal by wrapping it in single quotes and doubling inner quotes,
	 * and returns the unquoted keyword NULL for null. Example: O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public long getLastPasswordChange(String userId) throws ServiceException {
		try {
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		DbSession db = DbSession.getInstanceHolder();
		// Descending order makes the first row the newest entry, and its third column is its
		// timestamp; a user with no history yields 0.
		String where = "WHERE userId = " + userId + " ORDER BY timeStamp DESC";
		Object[] row = db.selectRow(PasswordHistoryTable.table, where);
		long timems = 0;
		if (row != null)
		{
			timems = ((Timestamp)row[2]).getTime();
		}
		DbSession.setInstance(db);

		return timems;
	}

	@Override
	public ResultCode isPasswordReused(String userId, String password, int passwordHistoryCount) throws ServiceException {
		try {
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		boolean reused = false;
		DbSession db = DbSession.getInstanceHolder();
		String where = "WHERE userId = " + userId + " ORDER BY timeStamp DESC";
		ArrayList<Object[]> ql = db.selectRowsWhere(PasswordHistoryTable.table, where);
		if (ql.size() != 0) // no password history so not reused
		{
			String hashed_pwd = "";
			int count = ql.size();
			// Example: with 10 stored rows and a passwordHistoryCount of 3, only the three newest
			// rows are compared.
			if (count > passwordHistoryCount)
			{
				count = passwordHistoryCount;
			}
			for (int i = 0; i < count; ++i)
			{
				Object[] row = ql.get(i);
				String hash = ((String)row[1]);
				hashed_pwd = "";
				// Each stored entry is compared using the scheme named by its prefix, so histories
				// that mix MD5 and SHA2 entries are still checked.
				if (hash.startsWith("MD5:"))
				{
					hashed_pwd = PasswordHasher.md5Hash(password);
				}
				else if (hash.startsWith("SHA2:"))
				{
					try
					{
						hashed_pwd = PasswordHasher.sha256Hash(password);
					}
					catch (NoSuchAlgorithmException e)
					{
					}
				}
				// The comparison is on the whole stored string, so a match requires the hasher's
				// output to equal the stored value exactly.
				if (hashed_pwd.equals(hash))
				{
					reused = true;
					break;
				}
			}
		}
		DbSession.setInstance(db);

		return reused ? ResultCode.FAIL : ResultCode.SUCCESS;
	}

	@Override
	public void clearLogs(String where) {
	}

	@Override
	public void countLogsBySeverity(EventCounts eventCounts) {
		// Log counts come from the log database's default session, not DbSession, and that session
		// is returned before the result rows are processed.
		DbSession db = LogDatabase.getDefaultDb();
		ArrayList<Object[]> list = db.countGroups(
				ColumnDef.groupCount(LogBasicTable.table.columnList, "severity"),
				"KeTableLogBasic");
		LogDatabase.setDefaultDb(db);

		for (int i = 0; i < list.size(); ++i) {
			Object[] row = list.get(i);
			// Each row is a (severity, count) pair; 4 fills warn, 2 fills info and 8 fills error,
			// and any other severity is ignored, leaving that field at its previous value.
			int severity = (Integer)row[0];
			int count = (Integer)row[1];
			if (severity == 4) { eventCounts.warn = count; }
			else if (severity == 2) { eventCounts.info = count; }
			else if (severity == 8) { eventCounts.error = count; }
		}
	}

	// ------------------------------------------------------------------
	// Locations

	@Override
	public IntStringDevice[] listDevices2() {
		DbSession db = DbSession.getInstanceHolder();
		// Rows are ordered by id, and each row is read as id, name, description.
		ArrayList<Object[]> list = db.selectRowsWhere(LocationTable.table, "ORDER BY id");
		int n = list.size();
		if (n < 0) { n = 0; }
		IntStringDevice[] devices = new IntStringDevice[n];
		if (n > 0) {
			for (int i = 0; i < n; ++i) {
				Object[] row = list.get(i);
				devices[i] = new IntStringDevice(String.valueOf((Integer)row[0]), (String)row[1], (String)row[2]);
			}
		}
		DbSession.setInstance(db);
		return devices;
	}

	@Override
	public IntStringDevice getDevice3(String deviceId) {
		try {
			// A non-numeric id returns null without ever taking a session.
			Integer.valueOf(deviceId).intValue();
		} catch (Exception e) {
			return null;
		}
		DbSession db = DbSession.getInstanceHolder();
		String where = "WHERE id = " + deviceId;
		Object[] row = db.selectRow(LocationTable.table, where);
		IntStringDevice d = null;
		if (row != null) {
			d = new IntStringDevice(String.valueOf((Integer)row[0]), (String)row[1], (String)row[2]);
		}
		DbSession.setInstance(db);
		return d;
	}


	@Override
	@SneakyThrows
	public IntStringDevice addDevice(IntStringDevice device) {
		DbSession db = DbSession.getInstanceHolder();
		// insertLocation returns the generated id, or -1 on failure; on success the id is copied
		// back into the caller's object.
		int id = deviceManager.insertLocation(db, device);

		if (id == -1) {
            DbSession.setInstance(db);
            throw new ServiceException(ResultCode.FAIL);
        }
		device.setId(String.valueOf(id));

		DbSession.setInstance(db);

		return device;
	}

	@Override
	@SneakyThrows
	public IntStringDevice updateDevice(IntStringDevice device) {
		DbSession db = DbSession.getInstanceHolder();

		String id = device.getId();
		// Only columns 1 and 2 (name and description) are listed in columnIdx, so row[0] stays
		// null and the id column is not written.
		Object[] row = new Object[LocationTable.columns.length];
		row[1] = device.getName();
		row[2] = device.getDescription();
		int[] columnIdx = {1, 2};
		int locId;
		try {
			locId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		String where = "id = " + locId;
		int res = db.updateRow(LocationTable.table, row, columnIdx, where);
		if (res == -1) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}

		DbSession.setInstance(db);
		return device;
	}

	@Override
	public int deleteLocation(String locationId) {
		// Returns 0 for a non-numeric id; otherwise it returns whatever executeUpdate reports for
		// the DELETE.
		int res = 0;
		int locId;
		try {
			locId = Integer.parseInt(locationId);
		} catch (NumberFormatException e) {
			return res;
		}
		DbSession db = DbSession.getInstanceHolder();
		String sBuffer = "DELETE FROM KeTableLocation WHERE id = " + locId;
		res = db.executeUpdate(sBuffer);
		DbSession.setInstance(db);
		return res;
	}

	// ------------------------------------------------------------------
	// Switches

	@Override
	public SwitchInfo[] listSwitches() {
		DbSession db = DbSession.getInstanceHolder();
		ArrayList<Object[]> list = stateParser.selectAllSwitches(db);
		int n = list.size();
		// An empty result returns a zero-length array rather than null.
		if (n <= 0) {
			DbSession.setInstance(db);
			return new SwitchInfo[0];
		}
		SwitchInfo[] switches = new SwitchInfo[n];
		int j = 0;
		for (int i = 0; i < n; ++i) {
			Object[] row = list.get(i);
			// Row positions follow the switch table's column order, the same layout that toSwitch
			// reads.
			SwitchInfo swInfo = new SwitchInfo(
				(String)row[0], (String)row[1], (String)row[2], ((Integer)row[3]).intValue(),
				(String)row[4], ((Integer)row[5]).intValue(), (String)row[6]);
			switches[j++] = swInfo;
		}
		if (j < n) {
			switches = Arrays.copyOf(switches, j);
		}

		DbSession.setInstance(db);
		return switches;
	}

	@Override
	public SwitchInfo getSwitch(String swid) {
		DbSession db = DbSession.getInstanceHolder();

		// This lookup uses a parameterised clause: the single placeholder is bound through
		// addParam, and a negative result aborts with null.
		BeginRelation wc = new BeginRelation();
		wc.setCount(1);
		wc.setClause(" WHERE switchId = ? ");
		if (wc.addParam(12, swid) < 0) {
			DbSession.setInstance(db);
			return null;
		}
		Object[] row = db.selectOne(ParserListener.table.columnList, ParserListener.table.tableName, wc);
		SwitchInfo swInfo = null;
		if (row != null) {
			swInfo = toSwitch(row);
		}
		if (swInfo == null) {
			DbSession.setInstance(db);
			return null;
		}

		DbSession.setInstance(db);
		return swInfo;
	}

	private SwitchInfo toSwitch(Object[] row) {
		SwitchInfo swInfo = new SwitchInfo(
			(String)row[0], (String)row[1], (String)row[2], ((Integer)row[3]).intValue(),
			(String)row[4], ((Integer)row[5]).intValue(), (String)row[6]);
		return swInfo;
	}

	@Override
	@SneakyThrows
	public SwitchInfo addSwitch(SwitchInfo swInfo) {
		DbSession db = DbSession.getInstanceHolder();
		// An existing switch id is rejected with SWITCH_DUPLICATES before insertion.
		if (stateParser.existsSwitch(db, ParserListener.table, swInfo.getId())) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.SWITCH_DUPLICATES);
		}
		Object[] row = new Object[ParserListener.columns.length];
		row[0] = swInfo.getId();
		row[1] = swInfo.getName();
		row[2] = swInfo.getDescription();
		row[3] = swInfo.getType();
		row[4] = swInfo.getMac();
		row[5] = swInfo.getLocID();
		row[6] = swInfo.getSnmp_Json();
		// insertSwitch returns the stored id, or null on failure; the returned id replaces the one
		// on swInfo.
		String result = stateParser.insertSwitch(db, row);
		if (result == null)
		{
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		swInfo.setId(result);

		DbSession.setInstance(db);
		return swInfo;
	}

	@Override
	@SneakyThrows
	public SwitchInfo addOrUpdateDiTrigger(SwitchInfo swInfo) {
		// Locking on the shared table object stops another caller that holds the same lock from
		// running between the existence check and the update.
		synchronized (ParserListener.table) {
			DbSession db = DbSession.getInstanceHolder();

			// Only existing switches are updated; a missing id yields SWITCH_NOT_FOUND and nothing
			// is inserted.
			if (!stateParser.existsSwitch(db, ParserListener.table, swInfo.getId())) {
				DbSession.setInstance(db);
				throw new ServiceException(ResultCode.SWITCH_NOT_FOUND);
			}
			int rs = updateSwitchFields(db, swInfo);
			if (rs == -1)
			{
				DbSession.setInstance(db);
				throw new ServiceException(ResultCode.FAIL);
			}

			DbSession.setInstance(db);
		}
		return swInfo;
	}

	/**
	 * Writes columns 1 to 6 for the switch matched by id; column 0, the id itself, is left out of
	 * columnIdx and never changes.
	 */
	private int updateSwitchFields(DbSession db, SwitchInfo swInfo)
	{
		Object[] row = new Object[ParserListener.columns.length];
		row[1] = swInfo.getName();
		row[2] = swInfo.getDescription();
		row[3] = swInfo.getType();
		row[4] = swInfo.getMac();
		row[5] = swInfo.getLocID();
		row[6] = swInfo.getSnmp_Json();
		int[] columnIdx = {1, 2, 3, 4, 5, 6};
		String where = "switchId = " + sqlLiteral(swInfo.getId());
		return db.updateRow(ParserListener.table, row, columnIdx, where);
	}

	@Override
	public int deleteSwitch(String swid) {
		// The id is quoted through sqlLiteral because switchId is compared as a string; the method
		// returns 1 or -1 based on executeStatement.
		String where = "WHERE switchId = " + sqlLiteral(swid);
		DbSession db = DbSession.getInstanceHolder();

        boolean deleted = db.executeStatement(
				db.buildDeleteSql(ParserListener.table.tableName, where));
		DbSession.setInstance(db);
		return (deleted ? 1 : -1);
	}

	/**
	 * Overwrites mode and value for the setting whose eventid matches, writing the id column with
	 * the same value it already has.
	 */
	private int updateEventFields(DbSession db, NotificationSetting event)
	{
		Object[] row = new Object[GeneralNotificationTable.SCHEMA.length];
		row[0] = event.getEventId();
		row[1] = event.getMode();
		row[2] = event.getValue();
		int[] columnIdx = {0, 1, 2};
		String where = "eventid = " + event.getEventId();
		return db.updateRow(GeneralNotificationTable.TABLE, row, columnIdx, where);
	}

	@Override
	public int addEvent(NotificationSetting event) {
		DbSession db = DbSession.getInstanceHolder();
		try {
			Object[] row = new Object[GeneralNotificationTable.SCHEMA.length];
			row[0] = event.getEventId();
			row[1] = event.getMode();
			row[2] = event.getValue();
			int[] columnIdx = {0, 1, 2};
			String where = "eventid = " + event.getEventId();
			// Any exception, including one from building the row, is turned into -1, while the
			// finally block still hands the session back.
			return db.updateRowChecked(GeneralNotificationTable.TABLE, row, columnIdx, where, true);
		}
		catch (Exception e) {
			return -1;
		}
		finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public NotificationSetting[] listEvents(String eventid) {
		DbSession db = DbSession.getInstanceHolder();
		// Each returned row is read as three integers, passed in order to the NotificationSetting
		// constructor.
		ArrayList<Object[]> list = notificationDao.queryNotifications(db, eventid);
		int n = list.size();
		if (n <= 0) {
			DbSession.setInstance(db);
			return new NotificationSetting[0];
		}
		NotificationSetting[] eventArray = new NotificationSetting[n];
		int j = 0;
		for (int i = 0; i < n; ++i) {
			Object[] row = list.get(i);
			NotificationSetting event = new NotificationSetting(
					((Integer)row[0]).intValue(), ((Integer)row[1]).intValue(), ((Integer)row[2]).intValue());
			eventArray[i] = event;
		}

		DbSession.setInstance(db);
		return eventArray;
	}

}
