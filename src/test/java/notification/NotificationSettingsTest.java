package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.TrapRegistry;
import app.db.DerbyDatabase;

public class NotificationSettingsTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static boolean trapsSelected(boolean selected, int... types) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			boolean all = true;
			for (int t : types)
				all &= TrapRegistry.getInstance().isTrapSelected(t) == selected;
			if (all)
				return true;
		}
		return false;
	}

	/**
	 * Choosing the fiber-link-down event for traps also chooses its lower and upper SFP companions,
	 * which the listing hides; an unknown event id fails alone and makes the batch partial.
	 */
	@Test
	public void fiberEventCarriesItsCompanionsAndUnknownIdsFail() throws Exception {
		NotificationManager notifications = ServerMain.getAlertManager();
		try {
			CertInfo r = notifications.updateNotifications(Arrays.asList(new NotificationSetting(285, 1, 4), new NotificationSetting(99999, 1, 4)));
			assertEquals(-200, r.getStatus());
			assertEquals(Arrays.asList(1, -150), r.getResults());
			assertTrue(trapsSelected(true, 285, 321, 323));
			boolean listed = false;
			for (NotificationSetting n : notifications.getNotifications()) {
				assertTrue("" + n.getEventId(), n.getEventId() != 321 && n.getEventId() != 323 && n.getEventId() != 99999);
				listed |= n.getEventId() == 285 && n.getValue() == 4;
			}
			assertTrue(listed);
		} finally {
			assertEquals(100, notifications.updateNotifications(Arrays.asList(new NotificationSetting(285, 1, 0))).getStatus());
		}
		assertTrue(trapsSelected(false, 285, 321, 323));
	}

	/** Removing triggers by a list without a valid id removes none. */
	@Test
	public void removingNoValidTriggerIdKeepsTheTriggers() throws Exception {
		NotificationManager notifications = ServerMain.getAlertManager();
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();
		try {
			assertTrue(db.executeWithoutLog("INSERT INTO KeTableTxBasic (deviceId, deviceMac) VALUES ('7D0E0E0300000001', 'tntf-mac')"));
			assertEquals(100, notifications.setTriggers(Arrays.asList(new NotificationRecord(0, "tntf-trigger", "7D0E0E0300000001", 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0))).getStatus());
			assertEquals(0, notifications.removeTriggers(Collections.<Integer>emptyList()));
			assertEquals(0, notifications.removeTriggers(Arrays.asList(0, -1)));
			assertEquals(1, notifications.getAllTriggers().size());
		} finally {
			db.executeWithoutLog("DELETE FROM KeTableTxBasic WHERE deviceId = '7D0E0E0300000001'");
			DerbyDatabase.setInstance(db);
		}
	}
}
