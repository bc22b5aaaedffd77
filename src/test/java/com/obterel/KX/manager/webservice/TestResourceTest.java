package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;

/** The diagnostics of /ws/test: dumps of the server's internal state and of its wrapper log. */
public class TestResourceTest {
	@BeforeClass
	public static void login() throws Exception {
		ServerFixture.start();
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
	}

	@Test
	public void objectsAreDumpedByName() throws Exception {
		String users = ServerFixture.call("GET", "/test/object/users", null);
		assertTrue(users, users.startsWith("200 {\"ec\":0") && users.contains("\"administrator\""));
		String sessions = ServerFixture.call("GET", "/test/object/sessions", null);
		assertTrue(sessions, sessions.startsWith("200 {\"ec\":0") && sessions.contains("administrator"));
		for (String name : new String[] { "receivers", "transmitters", "targets", "vmcn", "connections", "systemConfiguration" }) {
			Map<String, Object> r = StreamResourceTest.ok(ServerFixture.call("GET", "/test/object/" + name, null));
			assertEquals(name + " " + r, 0, r.get("ec"));
		}
		assertEquals("FAIL", StreamResourceTest.ok(ServerFixture.call("GET", "/test/object/nosuch", null)).get("em"));
	}

	@Test
	public void probeRunsOnceEnabledAndListsToday() throws Exception {
		assertTrue(ServerFixture.call("PUT", "/test/debug?perform=enable", "").startsWith("200 {\"ec\":0"));
		try {
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()), dates = "";
			// the probe looks for its folder and writes a sample every 10 s
			for (int i = 0; i < 60 && !dates.contains(today); i++, Thread.sleep(500))
				dates = ServerFixture.call("GET", "/test/probe/dates", null);
			assertTrue(dates, dates.contains("\"" + today + "\""));
		} finally {
			FileUtils.deleteDirectory(new File("perform"));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wrapperLogIsReadLineByLineAndOnlyFromItsFolder() throws Exception {
		File log = new File("yajsw/log/wrapper.log.tweb");
		FileUtils.writeStringToFile(log, "INFO|wrapper|2026-01-02 03:04:05|tweb started\n\nWARN|jvm 1|t2|a|b\n",
				StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File("yajsw/wrapper.log.tweb"), "INFO|x|y|outside\n", StandardCharsets.UTF_8);
		try {
			List<Map<String, String>> lines = (List<Map<String, String>>) StreamResourceTest.ok(
					ServerFixture.call("GET", "/test/object/logs?seq=tweb", null)).get("data");
			assertEquals(2, lines.size());
			assertEquals("INFO", lines.get(0).get("lvl"));
			assertEquals("wrapper", lines.get(0).get("src"));
			assertEquals("2026-01-02 03:04:05", lines.get(0).get("t"));
			assertEquals("tweb started", lines.get(0).get("txt"));
			assertEquals("a|b", lines.get(1).get("txt"));
			// "wrapper.log." + "/../../wrapper.log.tweb" would name a file above the log folder
			new File("yajsw/log/wrapper.log.").mkdirs();
			lines = (List<Map<String, String>>) StreamResourceTest.ok(
					ServerFixture.call("GET", "/test/object/logs?seq=/../../wrapper.log.tweb", null)).get("data");
			assertTrue(lines.toString(), lines.isEmpty());
		} finally {
			FileUtils.deleteDirectory(new File("yajsw"));
		}
	}
}
