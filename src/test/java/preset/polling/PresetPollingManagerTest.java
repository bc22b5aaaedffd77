package preset.polling;

import static app.scheduler.ScheduleManagerTest.field;
import static com.obterel.KX.manager.main.ServerFixture.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.common.eventbus.Subscribe;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.event.EntityEvent;

public class PresetPollingManagerTest {
	/** Ids of the presets run, in order. */
	private static final List<String> runs = new CopyOnWriteArrayList<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
		ServerMain.getMessageBus().register(new Object() {
			@Subscribe
			public void on(EntityEvent e) {
				if (e.getEventType() == 2056 && e.getEntity() != null)
					runs.add(e.getEntity().getId());
			}
		});
	}

	static String preset(String name) throws Exception {
		String r = json("POST", "/devices/presets", "{\"preset\":{\"name\":\"" + name + System.currentTimeMillis()
				+ "\",\"type\":1,\"items\":[{\"rxids\":[\"00000000000000F1\"],\"targetIds\":[\"00000000000000F2\"]}]}}");
		assertTrue(r, r.startsWith("200 {\"ec\":0"));
		return field(r, "id");
	}

	@Test
	public void startedPollingStepsThroughItsPresetsUntilStopped() throws Exception {
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
		String p1 = preset("tsch-poll-a"), p2 = preset("tsch-poll-b");
		String name = "tsch-poll-" + System.currentTimeMillis();
		String added = json("POST", "/devices/presets/polling/add", "{\"name\":\"" + name + "\",\"interval\":5,\"state\":0,\"presetIds\":[\""
				+ p1 + "\",\"" + p2 + "\"]}");
		assertTrue(added, added.startsWith("200 {\"ec\":0"));
		Matcher m = Pattern.compile("\\{[^{}]*\"name\":\"" + name + "\"[^{}]*\\}").matcher(json("GET", "/devices/presets/polling/list", null));
		assertTrue(m.find());
		String id = field(m.group(), "id");
		Thread.sleep(1000);
		assertTrue("an added, stopped polling runs nothing: " + runs, !runs.contains(p1) && !runs.contains(p2));

		String started = json("POST", "/devices/presets/polling/start", "[\"" + id + "\"]");
		assertTrue(started, started.startsWith("200 {\"ec\":0"));
		for (long end = System.currentTimeMillis() + 15000; runs.size() < 3 && System.currentTimeMillis() < end;)
			Thread.sleep(100);
		assertEquals(p1 + "," + p2 + "," + p1, String.join(",", runs.subList(0, Math.min(3, runs.size()))));
		String listed = json("GET", "/devices/presets/polling/" + id, null);
		assertTrue(listed, listed.contains("\"state\":1"));
		ServerMain.getPollingManager().reload(); // as init does at a restart
		assertTrue("an active polling stays active after reload", ServerMain.getPollingManager().isActive(id));

		String stopped = json("POST", "/devices/presets/polling/stop", "[\"" + id + "\"]");
		assertTrue(stopped, stopped.startsWith("200 {\"ec\":0"));
		int count = runs.size();
		Thread.sleep(6000);
		assertEquals("a stopped polling runs no more", count, runs.size());
		assertTrue(json("GET", "/devices/presets/polling/" + id, null).contains("\"state\":0"));

		assertTrue(json("DELETE", "/devices/presets/polling/" + id, null).startsWith("200 {\"ec\":0"));
		json("DELETE", "/devices/presets/" + p1, null);
		json("DELETE", "/devices/presets/" + p2, null);
	}
}
