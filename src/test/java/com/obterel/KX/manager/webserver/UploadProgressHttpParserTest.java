package com.obterel.KX.manager.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.cometd.ChannelPublisherTest;
import com.obterel.KX.manager.main.ServerFixture;

/** A multipart upload that names an X-Progress-ID reports its progress on the CometD channel /upload. */
public class UploadProgressHttpParserTest {
	@BeforeClass
	public static void login() throws Exception {
		ServerFixture.start();
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
	}

	@Test
	public void uploadReportsProgressUntilFinished() throws Exception {
		ChannelPublisherTest.Bayeux client = new ChannelPublisherTest.Bayeux("/upload");
		String id = "tweb-up-" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XX\r\nContent-Disposition: form-data; name=\"soundFile\"; filename=\"a.wav\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(new byte[300000]);
		body.write("\r\n--XX--\r\n".getBytes(StandardCharsets.US_ASCII));

		// an upload for a receiver that does not exist: refused, but its progress is still reported
		HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE
				+ "/devices/rxs/tweb-nosuch/alarmSoundImport?X-Progress-ID=" + id).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setFixedLengthStreamingMode(body.size());
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XX");
		c.setRequestProperty("Accept", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			// sent in parts 20 ms apart, so progress is reported on its way, not only at start and end
			for (int off = 0; off < body.size(); off += 10000, Thread.sleep(20)) {
				out.write(body.toByteArray(), off, Math.min(10000, body.size() - off));
				out.flush();
			}
		}
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getContentType(), c.getContentType().startsWith("application/json"));
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			String reply = in.useDelimiter("\\A").next();
			assertTrue(reply, reply.startsWith("{\"ec\":1,\"em\":\"FAIL\""));
		}

		Map<String, Object> done = client.await("/upload", "subjectId", id, "finished", Boolean.TRUE);
		assertEquals(4121, done.get("eventType"));
		assertEquals(body.size(), ((Number) done.get("uploaded")).intValue());
		assertEquals(body.size(), ((Number) done.get("length")).intValue());
		Map<String, Object> first = client.await("/upload", "subjectId", id, "finished", Boolean.FALSE);
		assertTrue(first.toString(), ((Number) first.get("uploaded")).intValue() < body.size());
		int between = 0;
		for (Map<String, Object> m : client.received) {
			Object uploaded = m.get("data") instanceof Map ? ((Map<?, ?>) m.get("data")).get("uploaded") : null;
			if (uploaded != null && ((Number) uploaded).intValue() > 0 && ((Number) uploaded).intValue() < body.size())
				between++;
		}
		assertTrue(client.received.toString(), between > 1);
	}
}
