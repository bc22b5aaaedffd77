package com.obterel.KX.manager.devices;

import static com.obterel.KX.manager.devices.DeviceManagerTest.api;
import static com.obterel.KX.manager.devices.DeviceManagerTest.ec;
import static com.obterel.KX.manager.devices.DeviceManagerTest.listed;
import static org.junit.Assert.*;

import org.codehaus.jackson.JsonNode;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

/** Targets without a transmitter and presets: added, changed and removed over the web API. */
public class TargetPresetTest {
	static final String U = Long.toString(System.nanoTime(), 36);

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
		ServerFixture.login();
	}

	@Test
	public void targetIsAddedChangedAndRemoved() throws Exception {
		JsonNode t = api("POST", "/devices/targets", "{\"target\":{\"name\":\"tdevT" + U + "\",\"description\":\"d\"}}")
				.get("data").get("target");
		String id = t.get("id").getTextValue();
		assertFalse(t.get("bound").getBooleanValue());
		assertNotNull(ServerMain.getDeviceManager().getTarget(id));
		assertTrue(listed(api("GET", "/devices/targets?unboundOnly=true", null).get("targets"), id));
		assertFalse(listed(api("GET", "/devices/targets?boundOnly=true", null).get("targets"), id));
		assertEquals("NAME_DUPLICATES", ec(api("POST", "/devices/targets", "{\"target\":{\"name\":\"tdevT" + U + "\"}}")));

		JsonNode changed = api("PUT", "/devices/targets/" + id,
				"{\"target\":{\"id\":\"" + id + "\",\"name\":\"tdevU" + U + "\",\"description\":\"d2\"}}");
		assertEquals("tdevU" + U, changed.get("data").get("target").get("name").getTextValue());
		assertEquals("d2", ServerMain.getDeviceManager().getTarget(id).getDescription());
		assertEquals("FAIL", ec(api("PUT", "/devices/targets/7D0EFFFF", "{\"target\":{\"id\":\"7D0EFFFF\",\"name\":\"x\"}}")));

		assertEquals(id, api("DELETE", "/devices/targets/" + id, null).get("Target").get("id").getTextValue());
		assertNull(ServerMain.getDeviceManager().getTarget(id));
		assertEquals("DEVICE_NOT_FOUND", ec(api("DELETE", "/devices/targets/" + id, null)));
	}

	@Test
	public void presetIsCreatedChangedAndDeleted() throws Exception {
		String body = "{\"preset\":{\"name\":\"tdevP" + U + "\",\"type\":1,\"items\":[]}}";
		JsonNode p = api("POST", "/devices/presets", body).get("data").get("preset");
		String id = p.get("id").getTextValue();
		assertTrue(listed(api("GET", "/devices/presets?type=1", null).get("presets"), id));
		assertEquals("NAME_DUPLICATES", ec(api("POST", "/devices/presets", body)));

		api("PUT", "/devices/presets/" + id, "{\"preset\":{\"id\":\"" + id + "\",\"name\":\"tdevQ" + U + "\",\"type\":1,\"items\":[]}}");
		assertEquals("tdevQ" + U, api("GET", "/devices/presets/" + id, null).get("data").get("preset").get("name").getTextValue());
		assertEquals("FAIL", ec(api("PUT", "/devices/presets/7D0EFFFF", "{\"preset\":{\"id\":\"7D0EFFFF\",\"name\":\"x\",\"type\":1,\"items\":[]}}")));

		assertEquals(id, api("DELETE", "/devices/presets/" + id, null).get("Preset").get("id").getTextValue());
		assertFalse(listed(api("GET", "/devices/presets", null).get("presets"), id));
		assertNull(ServerMain.getDeviceManager().getPreset(id));
	}

	@Test
	public void favouriteIsAddedListedAndRemoved() throws Exception {
		String id = api("POST", "/devices/targets", "{\"target\":{\"name\":\"tdevF" + U + "\"}}").get("data").get("target")
				.get("id").getTextValue();
		assertEquals("SUCCESS", ec(api("POST", "/devices/targets/favorites/" + id, null)));
		assertTrue(listed(api("GET", "/devices/targets/favorites", null).get("favorites"), id));
		assertEquals("SUCCESS", ec(api("DELETE", "/devices/targets/favorites/" + id, null)));
		assertFalse(listed(api("GET", "/devices/targets/favorites", null).get("favorites"), id));
		api("DELETE", "/devices/targets/" + id, null);
	}
}
