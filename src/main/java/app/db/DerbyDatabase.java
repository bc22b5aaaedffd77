/*
 * The configuration database KeDB in the working directory. Sessions are pooled: each caller
 * borrows one with getInstanceHolder (or getInstance) and hands it back with setInstance, and a
 * session is never used by two callers at once. startDatabase boots the embedded database and,
 * once setPort has named a port, a Derby network server on it so that a standby manager can read
 * the database. TABLES lists every table that a fresh KeDB gets.
 */
package app.db;

import dao.ReceiverList;
import dao.RedundancyPriorityTable;
import database.AppConnection;
import database.ConnectionEvent;
import database.DeviceView;
import database.GroupVmcnPermissionTable;
import database.StatsBase;
import database.UserPresetPermissionTable;
import database.UserRxPermissionTable;
import database.UserVmcnPermissionTable;
import db.ParserListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.derby.drda.NetworkServerControl;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DerbyDatabase extends DbSession implements InstanceHolder {
	private static final Logger LOG = Log.getLogger(DerbyDatabase.class);

	public static final String DB_NAME = "KeDB";

	private static final TableDef[] TABLES = {
		TxBasicTable.TABLE, RxBasicTable.table, TxPropertyTable.TABLE, DeviceTable2.table,
		TargetColumns.table, TargetSettingsColumns.table, TgroupBasicTable.TABLE, TargetTgroupTable.TABLE,
		RgroupBasicTable.table, RxRgroupTable.table,
		PresetBasicTable.table, PresetItemTable.table, PresetPollingTable.table, PresetPollingItemTable.table,
		PresetSchedulesTable.table, PresetScheduleItemTable.table,
		UserBasicTable.TABLE, UserProfileTable.TABLE, GroupBasicTable.table, UserGroupTable.TABLE,
		PasswordHistoryTable.TABLE, UserDeviceDataTable.TABLE, LogCheckPointTable.TABLE,
		ConnectionEvent.TABLE, StatsBase.TABLE, AppConnection.TABLE, DeviceView.TABLE, VmcnTable.TABLE, VmcnTxTable.TABLE,
		UserRxPermissionTable.TABLE, GroupRxPermissionTable.table, UserPresetPermissionTable.TABLE,
		GroupPresetPermissionTable.table, UserVmcnPermissionTable.TABLE, GroupVmcnPermissionTable.TABLE,
		DbTables.TABLE, FavoritesTable.table, FavoritesTable2.TABLE,
		RedundancyBasicTable.table, RedundancyPriorityTable.TABLE, ReceiverList.TABLE, TxDeviceMeta.TABLE,
		LocationTable.table, ParserListener.table, GeneralNotificationTable.TABLE, DITriggerTable.TABLE,
		CredentialTable.TABLE, AlertTable.TABLE,
	};

	private static final ArrayDeque<DerbyDatabase> idle = new ArrayDeque<DerbyDatabase>();
	private static int borrowed;
	private static int maxBorrowed;
	private static volatile boolean dbUp;
	private static int port;
	private static NetworkServerControl networkServer;

	public DerbyDatabase() {
		this.dbPath = DB_NAME;
	}

	@Override
	protected TableDef[] getTables() {
		return TABLES;
	}

	@Override
	public int getMaxQueueSize() {
		synchronized (idle) {
			return maxBorrowed;
		}
	}

	public static DerbyDatabase getInstanceHolder() {
		synchronized (idle) {
			DerbyDatabase db = idle.poll();
			if (db == null) {
				db = new DerbyDatabase();
			}
			borrowed++;
			maxBorrowed = Math.max(maxBorrowed, borrowed);
			return db;
		}
	}

	public static DerbyDatabase getInstance() {
		return getInstanceHolder();
	}

	public static void setInstance(DerbyDatabase db) {
		if (db == null) {
			return;
		}
		synchronized (idle) {
			borrowed = Math.max(0, borrowed - 1);
			if (!idle.contains(db)) {
				idle.push(db);
			}
		}
	}

	public static boolean isDbUp() {
		return dbUp;
	}

	public static void setDbUp(boolean up) {
		dbUp = up;
	}

	/** Boots KeDB (creating it when absent). An SQLException is thrown undeclared. */
	@SneakyThrows
	public static void startDatabase() {
		loadDriver();
		DriverManager.getConnection("jdbc:derby:" + DB_NAME + ";create=true", credentials()).close();
		dbUp = true;
		startNetworkServer();
	}

	/** Sets the port of the network server and starts the server when the database is up. */
	public static void setPort(int derbyPort) {
		port = derbyPort;
		if (dbUp) {
			startNetworkServer();
		}
	}

	private static synchronized void startNetworkServer() {
		if (port <= 0 || networkServer != null) {
			return;
		}
		try {
			NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("0.0.0.0"), port, USER, PASSWORD);
			server.start(new PrintWriter(System.out, true));
			networkServer = server;
			LOG.info("Derby network server started on port " + port);
		} catch (Exception ex) {
			LOG.warn("Cannot start the Derby network server on port " + port + ": " + ex.getMessage());
		}
	}

	/** Closes every pooled session and shuts KeDB down; startDatabase opens it again. */
	public static void shutdownDefault() {
		synchronized (idle) {
			for (DerbyDatabase db : idle) {
				db.close();
			}
			idle.clear();
		}
		dbUp = false;
		shutdownDatabase(DB_NAME);
	}

	/** Moves a damaged KeDB aside so that the next start creates a blank one. */
	public static void moveCorruptDatabase() {
		try {
			FileUtils.moveDirectory(new File(DB_NAME), new File(DB_NAME + "_Corrupt_" + System.currentTimeMillis()));
		} catch (IOException e) {
			LOG.warn("Cannot move the corrupt database: " + e.getMessage());
		}
	}

	/** Replaces KeDB by the backup copy in path/KeDB and boots it again; no session opens KeDB meanwhile. */
	public static void restoreFrom(String path) throws SQLException {
		synchronized (RESTORE_LOCK) {
			shutdownDefault();
			loadDriver();
			DriverManager.getConnection("jdbc:derby:" + DB_NAME + ";restoreFrom=" + path + "/" + DB_NAME, credentials()).close();
			dbUp = true;
		}
	}
}
