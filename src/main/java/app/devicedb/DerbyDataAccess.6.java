/*
 * Stores the manager's settings, favorites, redundancy lists and logs in Derby databases, and
 * backs them up and restores them. Each method borrows a handle with DerbyDatabase.getInstance, or
 * LogDatabase.getDefaultDb for logs, and hands it back with setInstance or setDefaultDb when done,
 * early returns included. Settings live as name/value rows in KETABLESETTINGBASIC, with the value
 * in column 2. The log-trimming methods export the rows they will delete to CSV first, delete
 * them, then record the trim through addLog. Restore edits settings inside the extracted copy over
 * a direct JDBC connection, shuts that copy down, and only then replaces the live database from
 * it.
 */
package app.devicedb;

import dao.Account;
import app.db.ColumnDef;
import app.db.CredentialDao;
import app.db.DbTables;
import app.db.DerbyDatabase;
import dao.DeviceManager;
import app.db.FavoritesTable;
import app.db.FavoritesTable2;
import app.db.LogDatabase;
import dao.LogTable;
import app.db.PermissionStore;
import dao.ReceiverList;
import dao.RedundancyPriorityTable;
import dao.RxDeviceTable;
import dao.StateParser;
import dao.UserTable;
import app.db.VmcnDao;

import app.daemon.RestoreFlagStore;
import redundancy.SecondaryServer;
import app.daemon.TargetRedundancy;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.MultiViewTarget;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import app.vm.DeviceConfig;
import app.event.BaseEvent;
import app.event.LogEntry;
import model.LogFilter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Credential;

public class DerbyDataAccess extends BaseDataAccess {
	/** The logger. */
	private final static Logger logger = Log.getLogger(DerbyDataAccess.class);

	private UserTable userTable = UserTable.getInstance();
	private DeviceManager deviceTable = DeviceManager.getInstance();
	private PermissionStore deviceDataTable = PermissionStore.getInstance();
	/**
	 * Receives the setting inserts, log inserts and deletes, and the backup and extract calls made
	 * below.
	 */
	private Account archive = Account.getInstance();
	private StateParser keyValueStore = StateParser.getInstance();
	private VmcnDao ledgerTable = VmcnDao.getInstance();
	private CredentialDao deviceAttributeTable = CredentialDao.getInstance();
	
	/**
	 * Joins the priority table with target properties to find each redundancy group holding a
	 * target whose mapVIDEO equals target. For every group it loads the group's target ids in
	 * priority order and emits one MultiViewTarget per receiver, each with the full target list
	 * and a one-element rx array. Example: group 3 with targets A,B and receivers r1,r2 yields
	 * ([A,B],[r1]) and ([A,B],[r2]). A group with no receivers adds nothing, and a failed bind
	 * returns null.
	 */
	private MultiViewTarget[] loadRedundancyTargets(String target) {
		DerbyDatabase db = DerbyDatabase.getInstance();
		
		// The spec is flat groups of four strings per column: qualified column name, SQL type,
		// then two empty fields.
		ColumnDef[] matrix = ColumnDef.parse(
			new String[] {
				"KeTableTargetRedundancyPriority.redundancyId", "INT", "", "",
				"KeTableTargetRedundancyPriority.targetId", "VARCHAR(32)", "", "",
				"KeTableTargetRedundancyPriority.targetPriority", "INT", "", "",
				"KeTableTargetProperty.mapVIDEO", "VARCHAR(32)", "", ""
			});
		String metadata = "KeTableTargetRedundancyPriority, KeTableTargetProperty";
		String targetIDWhere = "WHERE KeTableTargetProperty.mapVIDEO = '" + target + "'";
		targetIDWhere += " AND KeTableTargetProperty.targetId = KeTableTargetRedundancyPriority.targetId ORDER BY targetPriority";
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setClause(" WHERE KeTableTargetProperty.mapVIDEO =  ? " + 
					" AND KeTableTargetProperty.targetId = KeTableTargetRedundancyPriority.targetId ORDER BY targetPriority");
		// A negative result from addParameter means the value could not be bound, so the handle is
		// handed back before returning.
		if (parts.addParameter(12, target)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		ArrayList<Object[]> rows = db.selectJoined(matrix, metadata, parts);
		DerbyDatabase.setInstance(db);

		ArrayList<MultiViewTarget> schedule = new ArrayList<MultiViewTarget>();
		
		for (Object[] row : rows) {
			// row[0] is redundancyId, the first column declared in matrix.
			String redundancyId = String.valueOf((Integer) row[0]);
			
			String where = "WHERE redundancyId = " + redundancyId;
			where += " ORDER BY targetPriority";
			// Column 1 of each priority row is the target id, and ORDER BY keeps targetIds in
			// ascending targetPriority.
			ArrayList<Object[]> records = db.selectWhere(RedundancyPriorityTable.TABLE, where);
			
			String[] targetIds = new String[records.size()];
			for (int i = 0; i < records.size(); i++) {
				targetIds[i] = (String) records.get(i)[1];
			}
			
			where = "WHERE redundancyId = " + redundancyId;
			// Column 1 of each receiver row is the rx id, and each receiver becomes its own
			// MultiViewTarget.
			records = db.selectWhere(ReceiverList.TABLE, where);
			
			String[] rxIds;
			for (int i = 0; i < records.size(); i++) {
				rxIds = new String[1];
				rxIds[0] = (String) records.get(i)[1];
				
				MultiViewTarget item = new MultiViewTarget(redundancyId, null, null, targetIds,
						null,  rxIds, null);
				schedule.add(item);
			}
		}
		
		MultiViewTarget[] targets = new MultiViewTarget[schedule.size()];
		schedule.toArray(targets);
		
		return targets;
	}
	
	@Override
	public TargetRedundancy getTargetRedundancy(String target) {
		String spec = getSetting("TARGET_REDUNDANCY");

		TargetRedundancy redundancy;
		if (spec == null) {
			redundancy = TargetRedundancy.DEFAULT;
		} else {
			redundancy = TargetRedundancy.parse(spec);
		}

		MultiViewTarget[] targets = loadRedundancyTargets(target);
		redundancy.setLists(targets);
		
		return redundancy;
	}
	
	/**
	 * Only numeric ids reach the query, because Integer.valueOf throws on anything else: "12" is
	 * looked up, while "A1" returns false at once.
	 */
	public boolean isTargetIdRegistered(String targetId) {
		try {
			Integer.valueOf(targetId);
		} catch(Exception e) {
			return false;
		}
		String where = "WHERE targetId = " + "'" + targetId + "'";
		// check target to see if target already existed
		if (DerbyDatabase.getInstance().findFirst(RedundancyPriorityTable.TABLE, where) != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isRxIdRegistered(String rxId) {
		// String.valueOf turns a null rxId into the text "null", which is then looked up instead
		// of throwing, and single quotes are doubled for the SQL literal.
		String where = "WHERE rxId = " + "'" + String.valueOf(rxId).replace("'", "''") + "'";
		// check rx to see if rx already existed
		if (DerbyDatabase.getInstance().findFirst(ReceiverList.TABLE, where) != null) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getSetting(String name) {
		String where = "WHERE itemName = " + "'" + name + "'";
		DerbyDatabase db = DerbyDatabase.getInstance();
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setClause(" WHERE itemName = ? ");
		if(parts.addParameter(12, name)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		Object[] row = db.selectFirst(DbTables.TABLE.columns, DbTables.TABLE.tableName, parts);
		DerbyDatabase.setInstance(db);
		if (row == null) {
			return null;
		} else {
			return (String) row[2];
		}
	}
	
	@Override
	public void saveSetting(String name, String value) {
		saveSettingRecord(name, value, true);
	}

	
	@Override
	public void savePortSetting(String name, String value) {
		writeSettingAndPortFlag(name, value, true);
	}
	
	@Override
	public void saveSettingRecord(String name, String value, boolean replaceAll) {
		String wherePhrase = "itemName = '" + name.replace("'", "''") + "'";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		// Any MULTIREDUNDANCY name first clears every MULTIREDUNDANCY row, so the exists check
		// below fails and the name is always inserted fresh.
		if (name.startsWith("MULTIREDUNDANCY")) {
			xdb.executeUpdate(" DELETE from KETABLESETTINGBASIC where ITEMNAME like 'MULTIREDUNDANCY%' ");
		}

		if (xdb.exists(DbTables.TABLE, "WHERE " + wherePhrase)) {
			Object[] vodKVPValue = new Object[DbTables.COLUMNS.length];
			vodKVPValue[2] = value;
			int[] setFlags = new int[] { 2 };
			
			if (xdb.update(DbTables.TABLE, vodKVPValue, setFlags, wherePhrase, replaceAll) == -1) {
				;
			}
		} else {
			if (name.startsWith("MULTIREDUNDANCY")) {
				// A MULTIREDUNDANCY insert always passes replaceAll as false, whatever the caller
				// asked for.
				archive.insertSetting(xdb, name, value, false);
			} else {
				archive.insertSetting(xdb, name, value, replaceAll);
			}
		}
		
		DerbyDatabase.setInstance(xdb);
	}
	
	/**
	 * Runs the same upsert as saveSettingRecord, without the MULTIREDUNDANCY purge. It then adds a
	 * second row named PORTCHANGEFLAG plus the current millis, holding the manager id, for
	 * takePortChangeFlag to consume. The handle is returned and borrowed again between the two
	 * writes.
	 */
	private void writeSettingAndPortFlag(String name, String value, boolean replaceAll) {
		String wherePhrase = "itemName = '" + String.valueOf(name).replace("'", "''") + "'";
		String managerID = ServerMain.getConfig().getManagerId();
		DerbyDatabase xdb = DerbyDatabase.getInstance();

		if (xdb.exists(DbTables.TABLE, "WHERE " + wherePhrase)) {
			
			Object[] vodKVPValue = new Object[DbTables.COLUMNS.length];
			vodKVPValue[2] = value;
			int[] setFlags = new int[] { 2 };
			if (xdb.update(DbTables.TABLE, vodKVPValue, setFlags, wherePhrase, replaceAll) == -1) {
				;
			}
		} else  {
			archive.insertSetting(xdb, name, value, replaceAll);
		}
		DerbyDatabase.setInstance(xdb);
		
		xdb = DerbyDatabase.getInstance();
		// write flag: a PORTCHANGEFLAG<time> record holding the manager id
		String sql = " INSERT INTO KETABLESETTINGBASIC (ITEMNAME,ITEMJSONVALUE) VALUES " +
									"('PORTCHANGEFLAG" + System.currentTimeMillis() + "','" 
										+ String.valueOf(managerID).replace("'", "''") + "') ";
		xdb.execute(sql);
		DerbyDatabase.setInstance(xdb);
	}
	

	@Override
	public String takePortChangeFlag() {
		// find whether sql flag exist
		String where = " WHERE itemName like " + "'PORTCHANGEFLAG%'" + " order by ITEMNAME DESC ";
		DerbyDatabase db = null;
		try {
			db = DerbyDatabase.getInstance();
			Object[] row = db.findFirst(DbTables.TABLE, where); 
			if (row == null) {
				return "";
			} else {
				String delete = " DELETE from KETABLESETTINGBASIC where ITEMNAME like " + "'PORTCHANGEFLAG%' ";
				db.executeUpdate(delete);
				return (String) row[2];
			}
			
		} finally{
			DerbyDatabase.setInstance(db);
		}
	}
	
	@Override
	public void addLog(LogEntry entry) {
		Object[] row = new Object[LogTable.COLUMNS.length];
		row[1] = new Timestamp(entry.getTime().getTime());
		row[2] = entry.getType();
		try {
			row[3] = Integer.valueOf(entry.getUserId());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		row[4] = entry.getUserName();
		row[5] = entry.getDeviceId();
		row[6] = entry.getDeviceName();
		row[7] = entry.getSeverity();
		String content = entry.getContent();
		// Content over 512 characters is cut to its first 509 plus "...": 600 characters become
		// exactly 512.
		if (content.length() > 512) {
			content = content.substring(0, 509) + "...";
		}
		row[8] = content;
		archive.insertLog(row);
	}
	
	@Override
	public LogCursor<LogEntry> queryLogs(LogFilter filter, int start, int count, int type) {
		String where = "";
		int conditionCount = 0;
		boolean userIdValid = true;
		boolean init = false;
		String keywordExpr = "";
		if (filter != null) {
			if (filter.from != null) {
				Timestamp stamp = new Timestamp(filter.from.getTime());
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else {t = where + " AND ";}
				// Clearing the nanos drops the millis part of the lower bound, so the whole
				// starting second is included.
				stamp.setNanos(0);
				where = t + "logStamp >= '" + stamp.toString() + "'";
				conditionCount++;
			}
			
			if (filter.to != null) {
				Timestamp stamp = new Timestamp(filter.to.getTime());
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else {t = where + " AND ";}
				// Setting the nanos to 999999999 stretches the upper bound to the end of its
				// second: 10:00:05.300 becomes 10:00:05.999999999.
				stamp.setNanos(999999999);
				where = t + "logStamp <= '" + stamp.toString() + "'";
				conditionCount++;
			}
						
			if (filter.severity > 0) {
				String t;
				if (conditionCount == 0) {t = where + " " + "WHERE ";} else {t = where + " AND ";}
				where = t + "severity = " + filter.severity;
				conditionCount++;
			}
			
			if (filter.userId != null) {
				try {
					Integer.valueOf(filter.userId);
				} catch(Exception e) {
					userIdValid = false;
				}
				String t;
				if (conditionCount == 0) {t = where + " " + "WHERE ";} else {t = where + " AND ";}
				where = t + "userId = " + filter.userId;
				conditionCount++;
			}
			
			if (filter.deviceId != null) {
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else { t = where + " AND ";}
				where = t + "deviceId = " + "'" + filter.deviceId.replace("'", "''") + "'";
				conditionCount++;
			}
			
			if (filter.keyword != null) {
				// here we return a custom query if the keyword is specified
				keywordExpr = " content" + " LIKE " + "?"
									+ " @!@!!@!@" + "%" + filter.keyword + "%";
				init = true;
			}
		}
			
		String str = where;
		
		// A non-numeric userId replaces the whole clause with the always-false 1=2, so nothing
		// matches and the keyword is dropped.
		if (!userIdValid) {
			where = " WHERE 1=2 ";
		} else {
			if (init) {
				if (conditionCount == 0) {where += (" WHERE " + keywordExpr);}
				else {where += (" AND " + keywordExpr);}
			}
		}
		// A negative count selects the ServerItem constructor without start and count.
		if (count < 0) {
			ServerItem cursor = new ServerItem(where, type);
			return cursor;
		} else {
			ServerItem cursor = new ServerItem(where, start, count, type);
			return cursor;
		}
	}
	
	@Override
	public int clearLogs(LogEntry entry, Date before) {
		int deleted = -1;
		Object[] row = null;
		if (entry != null) {
			row = new Object[LogTable.COLUMNS.length];
			row[1] = new Timestamp(entry.getTime().getTime());
			row[2] = entry.getType();
			row[3] = Integer.valueOf(entry.getUserId());
			row[4] = entry.getUserName();
			row[5] = entry.getDeviceId();
			row[6] = entry.getDeviceName();
			row[7] = entry.getSeverity();
			row[8] = entry.getContent();
		}
		
		String where = null;
		if (before != null) {
			where = "WHERE logStamp <= '" + new Timestamp(before.getTime()).toString() + "'";
		}
		
		// Called before the default log handle is taken, and it stays in that order.
		LogDatabase.closeAccess();
		DerbyDatabase xdb = null;
		try {
			xdb = LogDatabase.getDefaultDb();

			// write logs to csv file
			exportLogsToCsv(xdb, where, "byUser");
			
			deleted = archive.deleteLogs(xdb, where);
			// recreate the log table
			LogDatabase logdb = (LogDatabase) xdb;
			// The cast relies on the default log handle being a LogDatabase, which createLogTable
			// needs.
			logdb.createLogTable();
			if (entry != null) {
				archive.insertLogRow(xdb, row);
			}
		} catch(ManagerException e) {
			e.printStackTrace();
			deleted = -1;
		} finally {
			LogDatabase.setDefaultDb(xdb);
		}
		
		return deleted;
	}
	
	@Override
	public void backupDatabase(String name, OutputStream stream) throws ManagerException {
		try {
			DerbyDatabase db = DerbyDatabase.getInstance();
			archive.backupDatabase(db, stream, name);
			DerbyDatabase.setInstance(db);
		} catch (SQLException e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}

	@Override
	public void restoreDatabase(String name, InputStream stream, String managerIdSource, String itemValue, String itemName, boolean notifySecondaries) throws ManagerException {
		boolean isMergeTool = false;
		ResultSet rsExecute = null;
		try {
			String[] paths = archive.extractDatabase(stream, name);
			String sourcePath = paths[0];
			Properties props= new Properties(); //设置用户名和密码
			props.put("user","user1");
			props.put("password", Credential.MD5.digest("<db-password-seed>").substring(4));
			
			Connection conn = DriverManager.getConnection("jdbc:derby:" + sourcePath + "/KeDB", props);
			//here,update the manager id
			try {
				Statement st = conn.createStatement();
				String sql_orign = "select ITEMJSONVALUE from KETABLESETTINGBASIC where ITEMNAME = 'ORIGINATE' ";
				try {
					rsExecute=st.executeQuery(sql_orign);
					while(rsExecute.next()) {
						String mergetoolflag =  rsExecute.getString("ITEMJSONVALUE");
						// A copy whose ORIGINATE setting is MERGETOOL keeps its own manager id and
						// redundancy settings, and only the local mrs_backup.txt is removed.
						if("MERGETOOL".equals(mergetoolflag)) {
							isMergeTool = true;
							break;
						}
					}
				}finally {
					if(rsExecute!=null) {
						rsExecute.close();
					}
				}
				
				if(isMergeTool) {
					File backupFile = new File("mrs_backup.txt");
					if (backupFile.exists()) {
						backupFile.delete();
					}					
				} else {
					String managerID = managerIdSource;
					// Keeps managerIdSource from its sixteenth character on: a 20-character value
					// leaves 5. A value shorter than 15 throws, the catch below closes the
					// connection, and the restore continues without these edits.
					managerID = managerID.substring(15);
					String sql = "update KETABLESETTINGBASIC set ITEMJSONVALUE = " + "'" + managerID.replace("'", "''") + "'" + " where ITEMNAME = 'MANAGERID' ";
					st.execute(sql);
					
					String sql_1 = " DELETE from KETABLESETTINGBASIC where ITEMNAME like 'MULTIREDUNDANCY%' ";
					st.execute(sql_1);
					
					// An empty or null itemValue adds no extra row, so the copy ends up with no
					// MULTIREDUNDANCY rows at all.
					if (itemValue != null && !itemValue.isEmpty()) {
						String sql_2 = "INSERT INTO KETABLESETTINGBASIC (ITEMNAME, ITEMJSONVALUE) VALUES " 
										+ "('" + String.valueOf(itemName).replace("'", "''") + "', '" + itemValue.replace("'", "''") + "' )";
						st.execute(sql_2);
					}
				}
				
				if (notifySecondaries) {
					// With hosts h1 and h2 this saves
					// {"restoreexecutetime":<millis>,"secondarylist":["h1","h2"]}. substring(1)
					// drops the leading comma. With no secondaries, no flag is saved.
					StringBuilder hosts = new StringBuilder();
					for (SecondaryServer server : ServerMain.getRedundancySettings().getSecondaryList()) {
						hosts.append(",\"" + server.host  + "\"");
					}
					
					if (hosts.length() > 0) {
						String hostList = hosts.toString().substring(1);
						StringBuilder flag = new StringBuilder(); 
						flag.append("{" + "\"restoreexecutetime\":" + System.currentTimeMillis()
										+ "," + "\"secondarylist\":" + "[");
						flag.append(hostList);
						flag.append("]}");
						RestoreFlagStore.save(flag.toString()); 
					}
				}

				st.close();
				conn.close();
			} catch(Exception ee) {
				ee.printStackTrace();
				conn.close();
			}
			try {
				// shutdown=true closes the extracted Derby database before its files are copied,
				// and Derby reports a successful shutdown by throwing SQLException, which is
				// caught here.
				DriverManager.getConnection("jdbc:derby:" + sourcePath + "/KeDB;shutdown=true", props);
			} catch (Exception e){
				e.printStackTrace();
			}
			logger.debug("restoreDatabaseKeepMRS Begin to restore db to keDB........");
			// The server is marked unavailable while restoreFrom replaces the live files. The
			// finally block sets SUCCESS again even when the restore failed.
			ServerMain.setServerStatus(ResultCode.SYSTEM_UNAVAILABLE.getValue());
			DerbyDatabase.restoreFrom(sourcePath);
			if (paths[1].length() > 0) { 
				logger.debug("restoreDatabaseKeepMRS Begin to restore db to keLogDB........ CCKMVersion:" + paths[1]);
				LogDatabase.parseKeyValue(sourcePath);
			}
			
			logger.debug("Begin to delete sourcePath........" + sourcePath);
			Account.deletePath(sourcePath);
			
		} catch (Throwable e1) {
			e1.printStackTrace();
			throw new ManagerException(ResultCode.FAIL);
		}finally {
			ServerMain.setServerStatus(ResultCode.SUCCESS.getValue());
		}
		
	}	
	
	@Override
	public void backupLogDatabase(String name, OutputStream stream) throws ManagerException {
		try {
			DerbyDatabase db = LogDatabase.getDefaultDb();
			archive.backupLogDatabase(db, stream, name);
			LogDatabase.setDefaultDb(db);
		} catch (SQLException e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}	
	
	@Override
	public void restoreLogDatabase(String name, InputStream stream) throws ManagerException {
		try {
			String sourcePath = archive.extractLogDatabase(stream, name);
			LogDatabase.parseKeyValue(sourcePath);
			Account.deletePath(sourcePath);
		}catch (Throwable e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}
	
	@Override
	public BaseEvent handleEvent(BaseEvent event) {
		return null;
	}	

	@Override
	public void startup() {
		
	}

	@Override
	public void shutdown() {
		
	}
	
	@Override
	public RxGroup getRxGroupByDeviceId(String deviceId) throws ManagerException {
		String where = "WHERE deviceId = " + "'" + deviceId + "'";
		DerbyDatabase db = DerbyDatabase.getInstance();
		if(db == null) {
			throw new ManagerException(ResultCode.FAIL);
		}
		
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setClause(" WHERE deviceId = ? ");
		if(parts.addParameter(12, deviceId)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		Object[] row = db.selectFirst(RxDeviceTable.TABLE.columns, RxDeviceTable.TABLE.tableName, parts);
		DerbyDatabase.setInstance(db);
		
		if (row == null) {
			return null;
		} else {
			String head = Integer.toString(((Integer)row[1]).intValue());
			RxGroup instance = getRxGroup(head);
			return instance;
		}
	}

	@Override
	public String[] getFavoriteTargets(String userId) throws ManagerException {
		try {
			Integer.valueOf(userId);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		String where = "WHERE userId = " + userId + " ORDER BY addTime";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		ArrayList<Object[]> rows = xdb.selectWhere(FavoritesTable.table, where);
		DerbyDatabase.setInstance(xdb);

		String[] targetIds = new String[rows.size()];
		for (int i=0; i<rows.size(); ++i) {
			Object[] row = rows.get(i);
			targetIds[i] = (String) row[1];
		}
		
		return targetIds;
	}	
	
	
	@Override
	public String[] getFavoriteGroups(String userid) throws ManagerException {
		try {
			Integer.valueOf(userid);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		String pollingGroupWhere = "WHERE userId = " + userid + " ORDER BY addTime";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		ArrayList<Object[]> pollingGroups = xdb.selectWhere(FavoritesTable2.TABLE, pollingGroupWhere);
		DerbyDatabase.setInstance(xdb);
		String[] groupIds = new String[pollingGroups.size()];
		for (int i=0; i<pollingGroups.size(); ++i) {
			Object[] group = pollingGroups.get(i);
			groupIds[i] = (String) group[1];
		}
		return groupIds;
	}	
	
	@Override
	public int addFavorite(String userid, String videoTarget) throws ManagerException {
		int result = -1;
		try {
			Integer.valueOf(userid);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		//first check favorite existed
		if (!DeviceConfig.isValidId(videoTarget)) {
			parts.setClause(" WHERE userId = " + userid + " AND targetId = ? ");
			if (parts.addParameter(12, videoTarget)<0) {
				DerbyDatabase.setInstance(xdb);
				ManagerException exx = new ManagerException(ResultCode.DATABASE_ERROR);
				throw exx;
			}
			if (xdb.count(FavoritesTable.table, parts) > 0) {
					result = -1;
			} else {
				// at most 50 favorite targets per user
				if (xdb.countWhere(FavoritesTable.table, 
							"WHERE userId = " + userid) < 50) {
					if ((videoTarget != null) && (userid != null)) {
						result = deviceTable.addFavorite(xdb, userid, videoTarget);
					}
				} else {
					result = -2;
				}
			}	
		} else {
			parts.setClause(" WHERE userId = " + userid + " AND id = ? ");
			if (parts.addParameter(12, videoTarget)<0) {
				DerbyDatabase.setInstance(xdb);
				ManagerException exx = new ManagerException(ResultCode.DATABASE_ERROR);
				throw exx;
			}
			if (xdb.count(FavoritesTable2.TABLE, parts) > 0) {
				result = -1;
			} else {
				if ((videoTarget != null) && (userid != null)) {
					result = ledgerTable.addFavorite(xdb, userid, videoTarget);
				}
			}
		}
		
		DerbyDatabase.setInstance(xdb);
		return result;
	}

	@Override
	public int updateFavorite(String userId, String favoriteName) {
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		try {	
			if ((favoriteName != null) && (userId != null)) {
				return deviceTable.updateFavorite(xdb, userId, favoriteName);
			}
		} finally{
			DerbyDatabase.setInstance(xdb);
		}
		return -1;
	}

	@Override
	public int removeFavorite(String userId, String favoriteName) {
		try {
			Integer.valueOf(userId);
		} catch(Exception e) {
			return -1;
		}
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		if (!DeviceConfig.isValidId(favoriteName)) {
			String tableName = FavoritesTable.table.tableName;
			String where = "WHERE targetId = " + "'" + String.valueOf(favoriteName).replace("'", "''") + "'" + " AND userId = " + userId;
			xdb.execute(xdb.deleteStatement(tableName, where));
		} else {
			String tableName = FavoritesTable2.TABLE.tableName;
			String where = "WHERE id = " + "'" + String.valueOf(favoriteName).replace("'", "''") + "'" + " AND userId = " + userId;
			xdb.execute(xdb.deleteStatement(tableName, where));
		}
		DerbyDatabase.setInstance(xdb);
		return 0;	
	}

	@Override
	public void keepLogsForDays(int days) throws ManagerException {
		String where = "WHERE logstamp < " + "{fn TIMESTAMPADD( SQL_TSI_DAY," + 
				-1*days + ", CURRENT_TIMESTAMP)}";
		
		DerbyDatabase xdb = null;
		
		try {
			xdb = LogDatabase.getDefaultDb();
			//write logs to csv.
			exportLogsToCsv(xdb, where,"days");
			xdb.execute(xdb.deleteStatement(LogTable.TABLE.tableName, where));
		} finally {
			if (xdb != null) {
				LogDatabase.setDefaultDb(xdb);
			}
		}
		//regist this action to system log.
		String value = "To keep the system log within " + days + " days.";
		LogEntry entry = new LogEntry(4114,"0",null,
										4, value, new Date());
		((LogEntry)entry).setUserName("System"); 
		addLog(entry);
		
	}

	@Override
	public void keepLogRecords(int records) throws ManagerException {
		
		//check if logs more than records	
		int entries = 0;
		try {
			DerbyDatabase db = LogDatabase.getDefaultDb();
			ResultSet resultSet = db.getStatement().executeQuery("SELECT COUNT(*) FROM ketablelogbasic");
			if(resultSet.next()){
				entries = resultSet.getInt(1);
			}
			LogDatabase.setDefaultDb(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		DerbyDatabase xdb = null;
		if (entries > records) {
			// Above 1000 rows, ids within records of the maximum are kept: max 5000 with records
			// 1000 deletes logid ≤ 4000.
			String where = "WHERE " + "logid " + "<=" + "(SELECT MAX(logid)" + " - " + records + 
					" FROM ketablelogbasic" + ")";
			// At 1000 rows or fewer, everything outside the newest records ids is deleted: 800
			// rows with records 500 removes the oldest 300.
			if(entries<=1000) {
				where = "WHERE " + "logid NOT IN (select logid from ketablelogbasic ORDER BY logid DESC fetch first " + records + " ROWS ONLY)";
			}

			
			try {
				xdb = LogDatabase.getDefaultDb();
				//write logs to csv.
				exportLogsToCsv(xdb, where,"records");
				
				xdb.execute(xdb.deleteStatement(LogTable.TABLE.tableName, where));
			} finally {
				if (xdb != null) {
					LogDatabase.setDefaultDb(xdb);
				}
			}
			
			//regist this action to system log.
			String value = "To keep the system log of " + records + " records.";
			LogEntry entry = new LogEntry(4114, "0", null,
											4, value, new Date());
			((LogEntry)entry).setUserName("System"); 
			addLog(entry);			
		}
	}
	
	
}
