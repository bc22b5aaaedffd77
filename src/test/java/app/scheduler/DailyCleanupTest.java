package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.LogDbSettings;
import app.daemon.ManagerSettings;
import app.devicedb.LogCursor;
import app.event.LogEntry;
import app.event.LogFilter;

public class DailyCleanupTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	static boolean logged(String text, Date at) throws Exception {
		LogFilter f = new LogFilter();
		f.from = new Date(at.getTime() - 86400000L);
		f.to = new Date(at.getTime() + 86400000L);
		for (LogCursor<LogEntry> c = ServerMain.getWorkingModeState().queryLogs(null, f, 0, 1000, 0); c.hasMoreElements();)
			if (text.equals(c.nextElement().getContent()))
				return true;
		return false;
	}

	static File[] backups(File dir, String prefix) {
		File[] files = dir.listFiles((d, n) -> n.startsWith(prefix));
		return files == null ? new File[0] : files;
	}

	@Test
	public void dailyTaskTrimsOldLogsAndKeepsOneFullBackup() throws Exception {
		// armed for the coming 00:01 once the server is active
		Field f = ServerMain.class.getDeclaredField("dailyCleanupTask");
		f.setAccessible(true);
		ScheduledTask daily = (ScheduledTask) f.get(null);
		assertTrue("daily cleanup armed", daily != null && daily.isRunning());
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(daily.getNextTime());
		assertEquals(0, due.get(Calendar.HOUR_OF_DAY));
		assertEquals(1, due.get(Calendar.MINUTE));
		assertTrue(due.getTimeInMillis() > System.currentTimeMillis() && due.getTimeInMillis() <= System.currentTimeMillis() + 86400000L);

		File dir = new File(ServerMain.getDatabaseService().getBackupSetting().getPath());
		String prefix = "DailyBackup_V" + ServerMain.getWebConfig().getVersion() + "_";
		LogDbSettings limits = new LogDbSettings();
		limits.maxLogDays = 365;
		// stored directly: saving through the settings would also start a cleanup run beside the daily one
		ServerMain.getSettingsStore().saveSetting(ManagerSettings.TAG_LOGDB, limits.serialize());

		Date old = new Date(System.currentTimeMillis() - 400 * 86400000L), recent = new Date(System.currentTimeMillis() - 300 * 86400000L);
		String tag = "tsch-cleanup-" + System.currentTimeMillis();
		ServerMain.getLogStore().addLog(new LogEntry(4114, "0", null, 2, tag + "-old", old));
		ServerMain.getLogStore().addLog(new LogEntry(4114, "0", null, 2, tag + "-recent", recent));
		assertTrue(logged(tag + "-old", old));
		File stale = new File(dir, prefix + "20000101000000.conf"), other = new File(dir, "DailyBackup_V0.0.0_20000101000000.conf");
		assertTrue(stale.createNewFile() && other.createNewFile());

		daily.run();
		assertFalse("a log older than maxLogDays is removed", logged(tag + "-old", old));
		assertTrue(logged(tag + "-recent", recent));
		File[] kept = backups(dir, prefix);
		assertEquals("one full backup of this version is kept", 1, kept.length);
		assertTrue(kept[0].length() > 0 && !kept[0].equals(stale));
		assertTrue("backups of other versions stay", other.delete());

		ServerMain.getWorkingModeState().saveLogDbSettings(null, new LogDbSettings());
	}
}
