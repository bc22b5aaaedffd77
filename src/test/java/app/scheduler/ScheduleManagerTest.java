package app.scheduler;

import static com.obterel.KX.manager.main.ServerFixture.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.eventbus.Subscribe;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.BackupSettings;
import app.event.BaseEvent;
import app.event.EntityEvent;
import app.event.ScheduleEvent;

/**
 * A schedule and a configuration backup, both set through the API for the coming minute
 * (schedules and cron4j count in minutes), run at that minute.
 */
public class ScheduleManagerTest {
	private static final List<BaseEvent> events = new CopyOnWriteArrayList<BaseEvent>();
	private static String presetId, time;
	private static Calendar at;
	private static File backupDir;
	private static BackupSettings before;

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
		ServerMain.getMessageBus().register(new Object() {
			@Subscribe
			public void on(BaseEvent e) {
				events.add(e);
			}
		});
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
		String created = json("POST", "/devices/presets", "{\"preset\":{\"name\":\"tsch-sched-" + System.currentTimeMillis()
				+ "\",\"type\":1,\"items\":[{\"rxids\":[\"00000000000000F1\"],\"targetIds\":[\"00000000000000F2\"]}]}}");
		assertTrue(created, created.startsWith("200 {\"ec\":0"));
		presetId = field(created, "id");

		at = Calendar.getInstance();
		if (at.get(Calendar.SECOND) > 55)
			Thread.sleep((61 - at.get(Calendar.SECOND)) * 1000L);
		at = Calendar.getInstance();
		at.add(Calendar.MINUTE, 1);
		String day = new SimpleDateFormat("yyyy-MM-dd").format(at.getTime());
		time = new SimpleDateFormat("HH:mm").format(at.getTime());
		String sched = json("POST", "/devices/presets/schedules", "{\"PresetIds\":[\"" + presetId + "\"],\"StartDate\":\""
				+ day + "\",\"RoutineType\":0,\"ShutdownTime\":\"" + time + "\",\"RestartTime\":\"-\"}");
		assertTrue(sched, sched.startsWith("200 {\"ec\":0"));

		before = ServerMain.getWorkingModeState().getServiceSettings(null);
		backupDir = new File("tsch-backup-" + System.currentTimeMillis()).getAbsoluteFile();
		ServerMain.getWorkingModeState().saveServiceSettings(null,
				new BackupSettings(false, "", backupDir.getPath(), 1, day + " " + time, false, 1));
	}

	public static String field(String body, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"?([^\",}]*)").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	static boolean seen(int type, String presetId) {
		for (BaseEvent e : events) {
			if (e.getEventType() != type)
				continue;
			if (e instanceof EntityEvent && presetId.equals(((EntityEvent) e).getEntity().getId())
					|| e instanceof ScheduleEvent && presetId.equals(((ScheduleEvent) e).getSchedule().getPresetIds()[0])
					|| presetId == null)
				return true;
		}
		return false;
	}

	static void awaitMinute(int type, String presetId) throws InterruptedException {
		for (long end = at.getTimeInMillis() + 15000; !seen(type, presetId) && System.currentTimeMillis() < end;)
			Thread.sleep(200);
	}

	@Test
	public void scheduleRunsItsPresetAtItsTime() throws Exception {
		String listed = json("GET", "/devices/presets/" + presetId + "/schedules", null);
		assertTrue(listed, listed.contains(time));
		awaitMinute(2068, presetId);
		assertTrue("preset " + presetId + " run at " + time, seen(2056, presetId));
		assertTrue("schedule executed event", seen(2068, presetId));

		// a one-time schedule whose time has passed is refused; deleting the preset drops its schedules
		Calendar past = (Calendar) at.clone();
		past.add(Calendar.DATE, -1);
		String refused = json("POST", "/devices/presets/schedules", "{\"PresetIds\":[\"" + presetId + "\"],\"StartDate\":\""
				+ new SimpleDateFormat("yyyy-MM-dd").format(past.getTime()) + "\",\"RoutineType\":0,\"ShutdownTime\":\"" + time + "\"}");
		assertTrue(refused, refused.startsWith("200 {\"ec\":") && !refused.startsWith("200 {\"ec\":0"));
		json("DELETE", "/devices/presets/" + presetId, null);
		String all = "";
		for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (!(all = json("GET", "/devices/presets/schedules", null)).contains(presetId))
				break;
		assertTrue(all, all.startsWith("200 {\"ec\":0") && !all.contains(presetId));
	}

	@Test
	public void configurationBackupRunsAtItsTimeAndCountsDownItsRepeats() throws Exception {
		awaitMinute(4128, null);
		int left = ServerMain.getDatabaseService().getBackupSetting().getRepeat();
		File[] written = backupDir.listFiles((d, n) -> n.startsWith("CCKM_backup_") && n.endsWith(".conf"));
		ServerMain.getWorkingModeState().saveServiceSettings(null, before);
		assertTrue("backup success event", seen(4128, null));
		assertEquals(1, written == null ? 0 : written.length);
		assertTrue(written[0].length() > 0);
		assertEquals("a limited schedule counts down its repeats", 0, left);
	}
}
