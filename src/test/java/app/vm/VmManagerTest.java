package app.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.devicedb.ServiceException;
import app.manager.facade.ManagerApi;

/** VmManager's own rules for VMs (type 1) and CN sources (type 3); streams (type 4) are StreamResourceTest's. */
public class VmManagerTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	static DeviceConfig source(int type, String name, String txId) {
		DeviceConfig c = new DeviceConfig("", name, "", type, (byte) 2, "127.0.0.1", 443, 3389, 4, "", "u", "p", 0, "");
		c.setLinkTxId(txId);
		return c;
	}

	static boolean listed(ManagerApi api, int type, String id) throws Exception {
		return Arrays.stream(api.getVmsByType(null, type)).anyMatch(v -> v.getId().equals(id));
	}

	@Test
	public void cnSourceIsAddedListedChangedAndDeletedByList() throws Exception {
		ManagerApi api = ServerMain.getWorkingModeState();
		DeviceConfig a = api.addVm(null, source(3, "tsch-cn-a", "")), b = api.addVm(null, source(3, "tsch-cn-b", ""));
		assertTrue(a.getId(), a.getId().startsWith("F02") && !a.getId().equals(b.getId()));
		assertTrue(listed(api, 3, a.getId()) && listed(api, 3, b.getId()) && !listed(api, 1, a.getId()));

		DeviceConfig changed = api.getVm(null, b.getId());
		changed.setName("tsch-cn-b2");
		changed.setPort2(5900);
		api.updateVm(null, changed);
		assertEquals("tsch-cn-b2", api.getVm(null, b.getId()).getName());
		assertEquals(5900, api.getVm(null, b.getId()).getPort2());

		assertEquals(ResultCode.SUCCESS, api.deleteVms(null, a.getId() + ",F02NOSUCHSOURCE," + b.getId()));
		assertTrue(!listed(api, 3, a.getId()) && !listed(api, 3, b.getId()));
		assertNull(api.getVm(null, a.getId()));
	}

	/** Without a licence VMs count with streams towards eight; CN sources are not limited. */
	@Test
	public void withoutLicenceVmsShareTheLimitOfEightAndCnSourcesDoNot() throws Exception {
		ManagerApi api = ServerMain.getWorkingModeState();
		List<String> mine = new ArrayList<String>();
		try {
			int used = api.getVmsByType(null, 1).length + api.getVmsByType(null, 4).length;
			for (int i = used; i < 8; i++)
				mine.add(api.addVm(null, source(1, "tsch-vm" + i, "")).getId());
			try {
				mine.add(api.addVm(null, source(1, "tsch-vm-over", "")).getId());
				fail("a ninth VM or stream");
			} catch (ServiceException e) {
				assertEquals(ResultCode.EXCEED_LIMIT_NOLICENSE, e.getResultCode());
			}
			mine.add(api.addVm(null, source(3, "tsch-cn-over", "")).getId());
		} finally {
			if (!mine.isEmpty())
				api.deleteVms(null, String.join(",", mine));
		}
		for (String id : mine)
			assertNull(api.getVm(null, id));
	}
}
