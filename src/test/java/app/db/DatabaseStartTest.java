package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.user.User;
import db.LogBasicTable;

public class DatabaseStartTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static Map<String, Integer> versions(DbSession db) {
		Map<String, Integer> out = new HashMap<String, Integer>();
		for (Object[] row : db.selectRowsWhere(VersionTable.TABLE, null))
			out.put(((String) row[1]).toUpperCase(), (Integer) row[3]);
		return out;
	}

	/** Every table of the definition list exists and is recorded at its definition's version. */
	private static void assertAllTables(DbSession db, Map<String, Integer> recorded) {
		assertTrue(db.tableExists(VersionTable.TABLE_NAME));
		for (TableDef def : db.getTables()) {
			assertTrue(def.tableName, db.tableExists(def.tableName));
			assertEquals(def.tableName, Integer.valueOf(def.version), recorded.get(def.tableName.toUpperCase()));
		}
	}

	@Test
	public void freshDatabaseGetsEveryTableAndInternalDevices() throws Exception {
		File dir = Files.createTempDirectory("tdb-fresh").toFile();
		DerbyDatabase fresh = new DerbyDatabase() {
			{
				dbPath = new File(dir, "KeDB").getAbsolutePath();
			}
		};
		try {
			fresh.checkDatabaseVersion();
			Map<String, Integer> recorded = versions(fresh);
			assertAllTables(fresh, recorded);
			assertEquals(fresh.getTables().length + 1, recorded.size()); // and KeTableVersion itself
			assertEquals(2, fresh.countWhere(RxBasicTable.table, "WHERE deviceId IN ('0000000000000000', 'FFFFFFFFFFFFFFFF')"));
			assertEquals(2, fresh.countWhere(DeviceTable2.table, null));

			// a profile table recorded at an old version is brought up to the current one
			fresh.setTableVersion(new TableDef(UserProfileTable.TABLE_NAME, UserProfileTable.COLUMNS, null, 1, null, null));
			fresh.checkDatabaseVersion();
			assertEquals(Integer.valueOf(UserProfileTable.VERSION), versions(fresh).get("KETABLEUSERPROFILE"));

			// a version 2 schedule whose PresetId cannot be copied (no such preset) keeps the column
			assertTrue(fresh.executeWithoutLog("ALTER TABLE KeTablePresetSchedules ADD COLUMN PresetId INT"));
			assertTrue(fresh.executeWithoutLog("INSERT INTO KeTablePresetSchedules (RoutineType, PresetId) VALUES (1, 999)"));
			fresh.setTableVersion(new TableDef(PresetSchedulesTable.tableName, PresetSchedulesTable.columns, null, 2, null, null));
			fresh.checkDatabaseVersion();
			assertEquals(Integer.valueOf(2), versions(fresh).get("KETABLEPRESETSCHEDULES"));
			assertTrue(fresh.executeWithoutLog("SELECT PresetId FROM KeTablePresetSchedules"));
		} finally {
			fresh.close();
			DbSession.shutdownDatabase(fresh.dbPath);
			FileUtils.deleteDirectory(dir);
		}
	}

	@Test
	public void aStandbyPeerReadsBothDatabasesThroughTheNetworkServer() throws Exception {
		String url = "jdbc:derby://localhost:" + ServerMain.getPortManager().getDerbyPort() + "/";
		try (Connection kedb = DriverManager.getConnection(url + "KeDB", DbSession.credentials());
				Connection logDb = DriverManager.getConnection(url + "KeLogDB", DbSession.credentials())) {
			ResultSet rs = kedb.createStatement().executeQuery("SELECT itemJsonValue FROM KeTableSettingBasic WHERE itemName = 'MANAGERID'");
			assertTrue(rs.next());
			assertEquals(ServerMain.getDatabaseService().getManagerId(), rs.getString(1));
			rs = logDb.createStatement().executeQuery("SELECT COUNT(*) FROM KeTableLogBasic");
			assertTrue(rs.next() && rs.getInt(1) > 0);
		}
	}

	@Test
	public void startedServerHasBothDatabasesWithDefaultsAndASecondCheckChangesNothing() {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();
		DbSession logDb = LogDatabase.getDefaultDb();
		try {
			Map<String, Integer> before = versions(db);
			assertAllTables(db, before);
			Map<String, Integer> logBefore = versions(logDb);
			assertAllTables(logDb, logBefore);

			User admin = ServerMain.getSettingsStore().getUser("1");
			assertNotNull(admin);
			assertEquals("administrator", admin.getName());
			assertEquals(1, db.countWhere(LocationTable.table, "WHERE name = 'Unallocated'"));
			assertEquals(2, db.countWhere(RxBasicTable.table, "WHERE deviceId IN ('0000000000000000', 'FFFFFFFFFFFFFFFF')"));
			ArrayList<Object[]> users = db.selectRowsWhere(UserBasicTable.TABLE, null);
			int locations = db.countWhere(LocationTable.table, null);

			// what a second start runs on the databases it finds
			ServerMain.getLogStore().start();
			assertEquals(before, versions(db));
			assertEquals(logBefore, versions(logDb));
			assertEquals(users.size(), db.selectRowsWhere(UserBasicTable.TABLE, null).size());
			assertEquals(locations, db.countWhere(LocationTable.table, null));
			assertEquals(2, db.countWhere(RxBasicTable.table, "WHERE deviceId IN ('0000000000000000', 'FFFFFFFFFFFFFFFF')"));
			assertTrue(logDb.tableExists(LogBasicTable.TABLE_NAME));
		} finally {
			DerbyDatabase.setInstance(db);
			LogDatabase.setDefaultDb(logDb);
		}
	}
}
