package com.obterel.KX.manager.cometd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.webservice.StreamResourceTest;

/** Bus events reach a Bayeux client that long-polls /cometd over HTTPS in a logged-in session. */
public class ChannelPublisherTest {
	static final ObjectMapper JSON = new ObjectMapper();

	/** A minimal Bayeux long-polling client: handshake, subscribe, and connect for messages. */
	public static class Bayeux {
		final String clientId;
		public final List<Map<String, Object>> received = new ArrayList<>();

		@SuppressWarnings("unchecked")
		public Bayeux(String... channels) throws Exception {
			Map<String, Object> hs = send("{\"channel\":\"/meta/handshake\",\"version\":\"1.0\","
					+ "\"supportedConnectionTypes\":[\"long-polling\"]}").get(0);
			assertEquals(hs.toString(), Boolean.TRUE, hs.get("successful"));
			clientId = (String) hs.get("clientId");
			send("{\"channel\":\"/meta/connect\",\"clientId\":\"" + clientId
					+ "\",\"connectionType\":\"long-polling\",\"advice\":{\"timeout\":0}}");
			for (String channel : channels) {
				Map<String, Object> sub = send("{\"channel\":\"/meta/subscribe\",\"clientId\":\"" + clientId
						+ "\",\"subscription\":\"" + channel + "\"}").get(0);
				assertEquals(sub.toString(), Boolean.TRUE, sub.get("successful"));
			}
		}

		@SuppressWarnings("unchecked")
		static List<Map<String, Object>> send(String message) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:8443/cometd").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(("[" + message + "]").getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, c.getResponseCode());
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;)
					b.write(buf, 0, n);
			}
			return JSON.readValue(b.toByteArray(), List.class);
		}

		/** Long-polls until a message on the channel whose data holds all the given pairs arrives (10 s at most). */
		@SuppressWarnings("unchecked")
		public Map<String, Object> await(String channel, Object... pairs) throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				for (Map<String, Object> m : received) {
					Map<String, Object> data = (Map<String, Object>) m.get("data");
					boolean all = channel.equals(m.get("channel")) && data != null;
					for (int i = 0; all && i < pairs.length; i += 2)
						all = pairs[i + 1].equals(data.get(pairs[i]));
					if (all)
						return data;
				}
				assertTrue("no " + channel + " message in " + received, System.currentTimeMillis() < end);
				received.addAll(send("{\"channel\":\"/meta/connect\",\"clientId\":\"" + clientId
						+ "\",\"connectionType\":\"long-polling\",\"advice\":{\"timeout\":2000}}"));
			}
		}
	}

	@BeforeClass
	public static void login() throws Exception {
		ServerFixture.start();
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eventsArePushedToTheirChannels() throws Exception {
		Bayeux client = new Bayeux("/system", "/tx", "/overview");
		String msg = "tweb-" + System.nanoTime();
		assertTrue(ServerFixture.call("PUT", "/test/sysmessage?msg=" + msg, "").startsWith("200 {\"ec\":0"));
		Map<String, Object> sys = client.await("/system", "eventType", 4112);
		assertTrue(sys.toString(), ((String) sys.get("sysmessage")).endsWith("says: " + msg + "."));
		assertTrue(sys.toString(), sys.get("gs") instanceof Map);

		// a stream (VMCN type 4) that is added and deleted is announced on /tx, with the entry
		Map<String, Object> added = StreamResourceTest.ok(ServerFixture.json("POST", "/stream/add", "{\"name\":\"tweb-push\"}"));
		String id = (String) ((Map<String, Object>) added.get("stream")).get("id");
		Map<String, Object> tx = client.await("/tx", "eventType", 12353, "subjectId", id);
		assertEquals("tweb-push", ((Map<String, Object>) tx.get("VMCN")).get("name"));
		ServerFixture.json("DELETE", "/stream/" + id, null);
		client.await("/tx", "eventType", 12354, "subjectId", id);
		// each event also refreshes the overview counts, pushed on /overview
		assertTrue(client.await("/overview").containsKey("overview"));
	}
}
