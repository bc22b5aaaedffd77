package com.obterel.KX.manager.webservice;

import static com.obterel.KX.manager.main.ServerFixture.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/** Streams (type-4 video sources) and their credentials over /ws/stream, logged in over HTTPS. */
public class StreamResourceTest {
	static final ObjectMapper JSON = new ObjectMapper();

	@BeforeClass
	public static void login() throws Exception {
		ServerFixture.start();
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
	}

	/** The JSON object of a "200 {...}" reply. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> ok(String reply) throws Exception {
		assertTrue(reply, reply.startsWith("200 "));
		return JSON.readValue(reply.substring(4), Map.class);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> stream(String id) throws Exception {
		Map<String, Object> r = ok(json("GET", "/stream/" + id, null));
		assertEquals(r.toString(), 0, r.get("ec"));
		return (Map<String, Object>) r.get("stream");
	}

	@SuppressWarnings("unchecked")
	static List<String> listedIds() throws Exception {
		Map<String, Object> r = ok(json("GET", "/stream/list", null));
		assertEquals(r.toString(), 0, r.get("ec"));
		List<String> ids = new ArrayList<>();
		for (Map<String, Object> s : (List<Map<String, Object>>) r.get("streams")) {
			assertEquals(4, s.get("type"));
			ids.add((String) s.get("id"));
		}
		return ids;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void streamIsAddedChangedListedAndDeleted() throws Exception {
		Map<String, Object> added = ok(json("POST", "/stream/add",
				"{\"name\":\"tweb-cam\",\"ip\":\"127.0.0.1\",\"port\":554,\"conType\":9,\"type\":1,\"locID\":77,"
						+ "\"opt\":\"rtsp\",\"authUser\":\"u1\",\"authPsw\":\"p1\"}"));
		assertEquals(added.toString(), 0, added.get("ec"));
		String id = (String) ((Map<String, Object>) added.get("stream")).get("id");
		assertTrue(id, id.startsWith("F04"));
		assertTrue(listedIds().contains(id));
		Map<String, Object> s = stream(id);
		assertEquals("tweb-cam", s.get("name"));
		assertEquals("u1", s.get("authUser"));
		int locId = (Integer) s.get("locID");
		assertTrue("the server's own location, not the body's", locId != 77);

		Map<String, Object> put = ok(json("PUT", "/stream/" + id, "{\"name\":\"tweb-cam2\",\"ip\":\"127.0.0.2\",\"port\":8554,"
				+ "\"locID\":" + locId + ",\"opt\":\"rtsp2\",\"authUser\":\"u2\",\"authPsw\":\"p2\"}"));
		assertEquals(put.toString(), 0, put.get("ec"));
		s = stream(id);
		assertEquals("tweb-cam2", s.get("name"));
		assertEquals("127.0.0.2", s.get("ip"));
		assertEquals("u2", s.get("authUser"));
		assertEquals("p2", s.get("authPsw"));
		assertEquals("rtsp2", s.get("opt"));

		Map<String, Object> kp = ok(json("PUT", "/stream/" + id + "/keypair?authPsw=p3&port=9554&RID=5", null));
		assertEquals(kp.toString(), 0, kp.get("ec"));
		s = stream(id);
		assertEquals("p3", s.get("authPsw"));
		assertEquals(9554, s.get("port"));
		assertEquals("tweb-cam2", s.get("name"));

		// an unknown location is refused by both updates, and the stream stays as it was
		assertEquals("PARAMETERS_ERROR", ok(json("PUT", "/stream/" + id + "/keypair?locID=9999", null)).get("em"));
		assertEquals("PARAMETERS_ERROR", ok(json("PUT", "/stream/" + id, "{\"name\":\"x\",\"locID\":9999}")).get("em"));
		assertEquals("tweb-cam2", stream(id).get("name"));

		assertEquals(0, ok(json("DELETE", "/stream/" + id, null)).get("ec"));
		assertFalse(listedIds().contains(id));
		assertEquals("FAIL", ok(json("GET", "/stream/" + id, null)).get("em"));
	}

	@Test
	public void unknownStreamAndBadBodyAreRefused() throws Exception {
		assertEquals("VMCN_NOT_EXIST", ok(json("PUT", "/stream/F04NOSUCHSTREAM", "{\"name\":\"x\",\"locID\":"
				+ ServerMain.getDeviceManager().getCurrentAccountId() + "}")).get("em"));
		assertEquals("VMCN_NOT_EXIST", ok(json("PUT", "/stream/F04NOSUCHSTREAM/keypair?name=x", null)).get("em"));
		assertEquals("FAIL", ok(json("GET", "/stream/F04NOSUCHSTREAM", null)).get("em"));
		String bad = json("POST", "/stream/add", "{\"name\": tweb-bad");
		assertTrue(bad, bad.startsWith("400"));
		bad = json("PUT", "/stream/F04NOSUCHSTREAM", "[1,2");
		assertTrue(bad, bad.startsWith("400"));
		for (String id : listedIds())
			assertFalse(id, "tweb-bad".equals(stream(id).get("name")));
	}

	/** Without a licence at most eight streams and VMs together may be stored. */
	@Test
	@SuppressWarnings("unchecked")
	public void withoutLicenceStreamsAreLimitedToEight() throws Exception {
		int before = listedIds().size();
		List<String> mine = new ArrayList<>();
		try {
			for (int i = 0; i < 9; i++) {
				Map<String, Object> r = ok(json("POST", "/stream/add", "{\"name\":\"tweb-lim" + i + "\",\"ip\":\"127.0.0.1\"}"));
				if (r.get("ec").equals(0)) {
					mine.add((String) ((Map<String, Object>) r.get("stream")).get("id"));
					continue;
				}
				assertEquals(r.toString(), "EXCEED_LIMIT_NOLICENSE", r.get("em"));
				break;
			}
			assertTrue(mine.toString(), mine.size() < 9 && before + mine.size() <= 8);
		} finally {
			if (!mine.isEmpty())
				assertEquals(0, ok(json("DELETE", "/stream/" + String.join(",", mine), null)).get("ec"));
		}
		for (String id : mine)
			assertFalse(listedIds().contains(id));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void credentialsAreStoredAndReadBack() throws Exception {
		Map<String, Object> r = ok(json("GET", "/stream/credentials", null));
		assertEquals(r.toString(), 0, r.get("ec"));
		List<Map<String, String>> before = (List<Map<String, String>>) r.get("credentials");
		assertFalse(before.isEmpty());
		if (before.get(0).get("id").isEmpty())
			assertEquals("none stored: one placeholder", "Credential1", before.get(0).get("name"));
		List<Map<String, String>> list = new ArrayList<>();
		for (Map<String, String> c : before)
			if (!c.get("id").isEmpty() && !c.get("id").equals("tweb-cred"))
				list.add(c);
		list.add(JSON.readValue("{\"id\":\"tweb-cred\",\"name\":\"twebCred\",\"user\":\"cam-user" + System.nanoTime() + "\",\"password\":\"cam-pw\"}",
				Map.class));
		assertEquals(0, ok(json("POST", "/stream/credentials", JSON.writeValueAsString(list))).get("ec"));
		List<Map<String, String>> after = (List<Map<String, String>>) ok(json("GET", "/stream/credentials", null)).get("credentials");
		assertTrue(after.toString(), after.contains(list.get(list.size() - 1)));
		assertEquals(after.toString(), list.size(), after.size());
	}
}
