package com.obterel.KX.manager.switches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.cometd.ChannelPublisherTest;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.devicedb.ServiceException;
import app.manager.facade.ManagerApi;
import app.manager.facade.QueryParams;

public class SwitchManagerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	static boolean listed(ManagerApi api, String id, boolean reload) throws Exception {
		return Arrays.stream(api.getSwitches(null, reload)).anyMatch(s -> id.equals(s.getId()));
	}

	@Test
	public void switchIsAddedListedAndChanged() throws Exception {
		ManagerApi api = ServerMain.getWorkingModeState();
		String id = "tsch-sw-" + System.currentTimeMillis();
		SwitchInfo sw = api.addSwitch(null, new SwitchInfo(id, "core", "rack 1", 1, "00:11:22:33:44:55", 0, "{\"community\":\"public\"}"));
		assertEquals(id, sw.getId());
		assertTrue(listed(api, id, false) && listed(api, id, true));
		try {
			api.addSwitch(null, new SwitchInfo(id, "again", "", 1, "", 0, ""));
			fail("a second switch with the same id");
		} catch (ServiceException e) {
			assertEquals(ResultCode.SWITCH_DUPLICATES, e.getResultCode());
		}

		QueryParams params = new QueryParams();
		params.put("name", "core-2");
		params.put("locID", "3");
		params.put("port", "161");
		assertEquals(ResultCode.SUCCESS, api.setSwitchParams(null, id, params));
		SwitchInfo stored = ServerMain.getLogStore().getSwitch(id);
		assertEquals("core-2", stored.getName());
		assertEquals(3, stored.getLocID());
		assertEquals("rack 1", stored.getDescription());
		assertTrue(stored.getSnmp_Json(), stored.getSnmp_Json().contains("\"community\":\"public\"") && stored.getSnmp_Json().contains("\"port\":\"161\""));
		stored.setDescription("rack 2");
		assertEquals("rack 2", api.updateSwitch(null, stored).getDescription());
		assertEquals("rack 2", api.getSwitch(null, id).getDescription());

		assertEquals(ResultCode.SWITCH_NOT_FOUND, api.setSwitchParams(null, id + "x", params));
		assertNull("an unknown switch is not updated", api.updateSwitch(null, new SwitchInfo(id + "x", "", "", 0, "", 0, "")));
		assertTrue(!listed(api, id + "x", true));

		// no manager or facade call removes a switch: the store's delete cleans up, a reload drops it
		assertEquals(1, ServerMain.getLogStore().deleteSwitch(id));
		assertTrue(!listed(api, id, true));
		assertNull(api.findSwitch(null, id));
	}

	/** A switch added and changed through the facade is published on /sw, once per change. */
	@Test
	@SuppressWarnings("unchecked")
	public void switchChangesArePublishedOnSw() throws Exception {
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
		ChannelPublisherTest.Bayeux client = new ChannelPublisherTest.Bayeux("/sw");
		ManagerApi api = ServerMain.getWorkingModeState();
		String id = "tsch-ev-" + System.currentTimeMillis();
		try {
			api.addSwitch(null, new SwitchInfo(id, "edge", "", 1, "", 0, ""));
			client.await("/sw", "eventType", 24577, "subjectId", id);
			QueryParams params = new QueryParams();
			params.put("name", "edge-2");
			assertEquals(ResultCode.SUCCESS, api.setSwitchParams(null, id, params));
			Map<String, Object> changed = client.await("/sw", "eventType", 24579, "subjectId", id);
			assertEquals("edge-2", ((Map<String, Object>) changed.get("switch")).get("name"));
		} finally {
			ServerMain.getLogStore().deleteSwitch(id);
		}
	}
}
