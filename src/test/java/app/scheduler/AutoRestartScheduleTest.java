package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.AutoRestartManager;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.SessionInfo;

import app.daemon.GlobalSettings;
import encoding.BeanFactory;
import it.sauronsoftware.cron4j.Scheduler;

/** The automatic restart's schedule and its rule of when a restart is due; no restart is made. */
public class AutoRestartScheduleTest {
	private static final SimpleDateFormat MINUTES = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** The server starts as after an automatic restart, with the snapshot of a receiver's session. */
	@BeforeClass
	public static void startServer() throws Exception {
		SessionInfo osd = new SessionInfo();
		osd.id = "snapshotsession0001";
		osd.username = "administrator";
		osd.sessionType = "OSD";
		osd.maxInactiveInterval = 1800;
		osd.created = osd.lastAccessed = System.currentTimeMillis();
		FileUtils.writeStringToFile(new File("SessionSnap.snap"), BeanFactory.serialize(new SessionInfo[] { osd }),
				StandardCharsets.US_ASCII);
		ServerFixture.start();
	}

	@Test
	public void sessionSnapshotIsRestoredAfterTheRestart() throws Exception {
		assertEquals("OSD", ServerMain.getSessionManager().findSessionById("snapshotsession0001").getConnectionMethod());
		assertFalse(new File("SessionSnap.snap").exists());
	}

	static Object field(Object owner, String name) throws Exception {
		Field f = AutoRestartManager.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * True when the daily job decides to restart today. The job is built without its manager, so a
	 * due restart ends in a NullPointerException instead of restarting this JVM.
	 */
	static boolean due(Calendar trigger, int months) throws Exception {
		Constructor<?> c = Class.forName("com.obterel.KX.manager.main.AutoRestartTask").getDeclaredConstructor(
				AutoRestartManager.class, Calendar.class, Calendar.class, int.class, int.class, String.class);
		c.setAccessible(true);
		try {
			((Runnable) c.newInstance(null, trigger, trigger, 0, months, MINUTES.format(trigger.getTime()))).run();
			return false;
		} catch (NullPointerException e) {
			return true;
		}
	}

	@Test
	public void restartIsScheduledDailyAndDueEveryNMonthsOnItsDay() throws Exception {
		GlobalSettings settings = ServerMain.getGlobalSettings();
		AutoRestartManager restarts = ServerMain.getAutoRestartManager();
		Calendar base = Calendar.getInstance();
		base.add(Calendar.HOUR_OF_DAY, 12);
		try {
			settings.setRestartMonth(2);
			settings.setRestartDateTime(MINUTES.format(base.getTime()));
			restarts.restart();
			Scheduler cron = (Scheduler) field(restarts, "scheduler");
			String id = (String) field(restarts, "taskId");
			assertTrue(cron.isStarted());
			assertEquals(base.get(Calendar.MINUTE) + " " + base.get(Calendar.HOUR_OF_DAY) + " * * *", cron.getSchedulingPattern(id).toString());
			// the scheduled job fires daily but does nothing before its start
			cron.getTaskRunnable(id).run();
		} finally {
			settings.setRestartMonth(0);
			restarts.restart();
		}
		assertNull("interval 0 turns the automatic restart off", field(restarts, "scheduler"));

		Calendar today = Calendar.getInstance();
		today.add(Calendar.MINUTE, -1);
		Calendar yearAgo = (Calendar) today.clone();
		yearAgo.add(Calendar.YEAR, -1);
		Calendar otherDay = (Calendar) yearAgo.clone();
		otherDay.add(Calendar.DATE, 1);
		Calendar tomorrow = (Calendar) today.clone();
		tomorrow.add(Calendar.DATE, 1);
		assertTrue(due(today, 1));
		assertTrue("12 months on, with an interval of 3", due(yearAgo, 3));
		assertTrue("12 months on is no multiple of 5", !due(yearAgo, 5));
		assertTrue("only on the day of the month of the start", !due(otherDay, 1));
		assertTrue("never before the start", !due(tomorrow, 1));
	}
}
