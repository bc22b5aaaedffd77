package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.GlobalSettings;
import app.daemon.ManagerSettings;
import app.devicedb.BaseDataAccess;
import app.event.LogEntry;
import app.event.LogFilter;
import app.devicedb.LogCursor;

public class BackupRestoreTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static byte[] download(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE + path).openConnection();
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return IOUtils.toByteArray(in);
		}
	}

	private static int logs(String word) {
		LogFilter f = new LogFilter();
		f.keyword = word;
		LogCursor<LogEntry> cursor = ServerMain.getMessageBus().queryLogs("", f, 0, 10, 0);
		int n = cursor.count();
		cursor.close();
		return n;
	}

	private static void restore(BaseDataAccess store, byte[] backup, String password) {
		String tag = ManagerSettings.TAG_MREDUNDANCY + ServerMain.getDatabaseService().getManagerId();
		store.restoreDatabase(password, new ByteArrayInputStream(backup), tag, store.getSetting(tag), tag, false);
	}

	private static void assertRefused(BaseDataAccess store, byte[] backup, String password) {
		try {
			restore(store, backup, password);
			fail("restored with password " + password);
		} catch (ManagerException e) {
			assertEquals(ResultCode.FAIL, e.getResultCode());
		}
	}

	@Test
	public void theDailyBackupKeepsOneFileHoldingBothDatabases() throws Exception {
		File folder = new File(ServerMain.getDatabaseService().getBackupSetting().getPath());
		String prefix = "DailyBackup_V" + ServerMain.getWebConfig().getVersion() + "_";
		ServerMain.performFullDbBackup();
		Thread.sleep(1100); // the name holds the second
		ServerMain.performFullDbBackup();
		File[] files = folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".conf"));
		assertEquals(1, files.length);
		File dir;
		try (InputStream in = new FileInputStream(files[0])) {
			dir = BackupWriter.getInstance().extract(in, "");
		}
		try {
			assertTrue(new File(dir, DerbyDatabase.DB_NAME).isDirectory());
			assertTrue(new File(dir, LogDatabase.DB_NAME2).isDirectory());
			assertEquals(ServerMain.getWebConfig().getVersion(), FileUtils.readFileToString(new File(dir, BackupWriter.VERSION_ENTRY), "UTF-8"));
		} finally {
			BackupWriter.deleteAll(dir);
		}
	}

	@Test
	public void bothDatabasesGoIntoOneBackupAndARestoreBringsBackTheOldState() throws Exception {
		String first = ServerFixture.login();
		assertTrue(first, first.startsWith("200 {\"ec\":0"));
		BaseDataAccess store = ServerMain.getSettingsStore();
		ManagerSettings settings = ServerMain.getDatabaseService();
		String tag = "tdb-backup-" + System.nanoTime();
		String oldName = settings.getGlobalSettings().getManagerName();
		store.saveSetting("TDB_BEFORE_BACKUP", tag);
		ServerMain.getMessageBus().logEvent(4114, "0", null, 2, tag + "-before");

		byte[] backup = download("/remoteDemo/databaseBackup?password=tdb-secret");

		store.saveSetting("TDB_AFTER_BACKUP", tag);
		ServerMain.getMessageBus().logEvent(4114, "0", null, 2, tag + "-after");
		GlobalSettings changed = new GlobalSettings();
		changed.copyFrom(settings.getGlobalSettings());
		changed.setManagerName(tag);
		settings.saveGlobalSettings("", changed, "all");

		// refused: a wrong password, no password for an encrypted backup, a file that is no backup;
		// the live databases stay as they are
		assertRefused(store, backup, "wrong");
		assertRefused(store, backup, "");
		assertRefused(store, "no backup at all".getBytes("UTF-8"), "tdb-secret");
		assertEquals(tag, store.getSetting("TDB_AFTER_BACKUP"));
		assertEquals(1, logs(tag + "-after"));

		// sessions borrowed before the restore and handed back after it
		DerbyDatabase busy = DerbyDatabase.getInstanceHolder();
		busy.countWhere(DbTables.TABLE, null);
		DbSession busyLog = LogDatabase.getDefaultDb();
		busyLog.tableExists("KETABLELOGBASIC");
		// requests keep using both databases while the restore runs
		AtomicInteger failures = new AtomicInteger();
		AtomicBoolean stop = new AtomicBoolean();
		Thread[] readers = new Thread[8];
		for (int i = 0; i < readers.length; i++) {
			readers[i] = new Thread(() -> {
				while (!stop.get()) {
					try {
						store.getSetting("TDB_BEFORE_BACKUP");
						store.addLog(new LogEntry(4114, "0", null, 2, "tdb-reader", new Date()));
					} catch (RuntimeException e) {
						failures.incrementAndGet();
					}
				}
			});
			readers[i].start();
		}
		restore(store, backup, "tdb-secret");
		long restoredAt = System.currentTimeMillis();
		stop.set(true);
		for (Thread reader : readers)
			reader.join();
		assertEquals(0, failures.get());
		DerbyDatabase.setInstance(busy);
		LogDatabase.setDefaultDb(busyLog);
		settings.reloadSettings();
		assertEquals(oldName, settings.getGlobalSettings().getManagerName());
		assertEquals(tag, store.getSetting("TDB_BEFORE_BACKUP"));
		assertNull(store.getSetting("TDB_AFTER_BACKUP"));
		assertEquals(1, logs(tag + "-before"));
		assertEquals(0, logs(tag + "-after"));
		assertEquals(ServerMain.getDatabaseService().getManagerId(), store.getSetting(ManagerSettings.TAG_MANAGERID));

		// both databases take writes again
		store.saveSetting("TDB_AFTER_RESTORE", tag);
		assertEquals(tag, store.getSetting("TDB_AFTER_RESTORE"));
		store.addLog(new LogEntry(4114, "0", null, 2, tag + "-restored", new Date()));
		assertEquals(1, logs(tag + "-restored"));
		// a restore ends every web session 5 s after it marks the server unavailable, near its end: log in again for the tests that follow
		Thread.sleep(Math.max(0, restoredAt + 6000 - System.currentTimeMillis()));
		String login = ServerFixture.login();
		assertTrue(login, login.startsWith("200 {\"ec\":0"));
		assertTrue(ServerFixture.call("GET", "/devices/rxs", null).startsWith("200 {\"ec\":0"));
	}
}
