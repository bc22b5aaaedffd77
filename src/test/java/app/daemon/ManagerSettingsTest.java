package app.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.db.DbTables;
import app.db.DerbyDatabase;
import app.devicedb.BaseDataAccess;
import app.manager.facade.ManagerApi;
import encoding.BeanFactory;

public class ManagerSettingsTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static int rows(String name) {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();
		try {
			return db.countWhere(DbTables.TABLE, "WHERE itemName = '" + name + "'");
		} finally {
			DerbyDatabase.setInstance(db);
		}
	}

	private static GlobalSettings copy(GlobalSettings from) {
		GlobalSettings s = new GlobalSettings();
		s.copyFrom(from);
		return s;
	}

	@Test
	public void globalSettingChangedThroughTheFacadeIsARowAndSurvivesAReload() throws Exception {
		ManagerApi facade = ServerMain.getWorkingModeState();
		ManagerSettings settings = ServerMain.getDatabaseService();
		BaseDataAccess store = ServerMain.getSettingsStore();
		String oldName = settings.getGlobalSettings().getManagerName();
		String name = "tdb-manager-" + System.nanoTime();
		GlobalSettings changed = copy(facade.getSystemSettings(""));
		changed.setManagerName(name);
		try {
			facade.saveSystemSettings("", changed, "all");
			assertEquals(1, rows(ManagerSettings.TAG_GLOBAL));
			GlobalSettings stored = BeanFactory.parse(GlobalSettings.class, store.getSetting(ManagerSettings.TAG_GLOBAL));
			assertEquals(name, stored.getManagerName());
			assertEquals(settings.getManagerId(), stored.getManagerId());

			settings.reloadSettings();
			assertEquals(name, settings.getGlobalSettings().getManagerName());
			assertEquals(name, ServerMain.getGlobalSettings().getManagerName());
			assertEquals(name, facade.getSystemSettings("").getManagerName());
		} finally {
			GlobalSettings back = copy(settings.getGlobalSettings());
			back.setManagerName(oldName);
			settings.saveGlobalSettings("", back, "all");
		}
		assertEquals(oldName, BeanFactory.parse(GlobalSettings.class, store.getSetting(ManagerSettings.TAG_GLOBAL)).getManagerName());
	}

	@Test
	public void alertSecurityBackupAndLogSettingsAreSavedAsRowsAndReadBack() throws Exception {
		ManagerApi facade = ServerMain.getWorkingModeState();
		ManagerSettings settings = ServerMain.getDatabaseService();
		String oldAnms = facade.getSettingsGroup("").serialize();
		DbEntry oldSecurity = settings.getSecuritySettingsFor(null);
		BackupSettings oldBackup = settings.getBackupSetting();
		LogDbSettings oldLimits = settings.getLogDbSettings();
		try {
			EventConfig anms = BeanFactory.parse(EventConfig.class, oldAnms);
			anms.ANMS.SMTPSettings.SMTPServer = "tdb-mail.invalid";
			anms.ANMS.SMTPSettings.SMTPPort = 2525;
			anms.ANMS.SysLogSettings.Host = "tdb-syslog.invalid";
			facade.toSettingsMap("", anms);
			BackupSettings backup = BeanFactory.parse(BackupSettings.class, oldBackup.serialize());
			backup.setRepeat(oldBackup.getRepeat() + 2);
			assertEquals(1, settings.saveBackupSettings("", backup));
			DbEntry security = BeanFactory.parse(DbEntry.class, oldSecurity.serialize());
			security.PasswordMinLength = oldSecurity.PasswordMinLength + 3;
			facade.saveSecuritySettings("", security);
			LogDbSettings limits = new LogDbSettings();
			limits.maxLogCount = -1;
			limits.maxLogDays = 3650;
			assertEquals(ResultCode.SUCCESS, facade.saveLogDbSettings("", limits));

			for (String tag : new String[] { ManagerSettings.TAG_ANMS, ManagerSettings.TAG_SECURITY, ManagerSettings.TAG_BACKUPSETTING,
					ManagerSettings.TAG_LOGDB })
				assertEquals(tag, 1, rows(tag));
			settings.reloadSettings();
			assertEquals("tdb-mail.invalid", settings.getANMSSettings().SMTPSettings.SMTPServer);
			assertEquals(2525, facade.getSettingsGroup("").ANMS.SMTPSettings.SMTPPort);
			assertEquals("tdb-syslog.invalid", facade.getSettingsGroup("").ANMS.SysLogSettings.Host);
			assertEquals(oldBackup.getRepeat() + 2,
					BeanFactory.parse(BackupSettings.class, ServerMain.getSettingsStore().getSetting(ManagerSettings.TAG_BACKUPSETTING)).getRepeat());
			assertEquals(oldSecurity.PasswordMinLength + 3, facade.getSecuritySettings("").PasswordMinLength);
			assertEquals(3650, facade.getLogDbSettingsFor("").maxLogDays);
			assertEquals(-1, ServerMain.getLogDbSettings().maxLogCount);
		} finally {
			facade.toSettingsMap("", BeanFactory.parse(EventConfig.class, oldAnms));
			settings.saveBackupSettings("", oldBackup);
			settings.saveSecuritySettings("", oldSecurity);
			facade.saveLogDbSettings("", oldLimits);
		}
		assertEquals(oldSecurity.PasswordMinLength, settings.getSecuritySettingsFor(null).PasswordMinLength);
		assertEquals(oldLimits.maxLogDays, settings.getLogDbSettings().maxLogDays);
		assertEquals(BeanFactory.parse(EventConfig.class, oldAnms).ANMS.SMTPSettings.SMTPServer, settings.getANMSSettings().SMTPSettings.SMTPServer);
	}

	@Test
	public void unsavedSettingsGiveNullOrDefaultsAndBadGlobalSettingsAreRefused() throws Exception {
		BaseDataAccess store = ServerMain.getSettingsStore();
		assertNull(store.getSetting("TDB_NEVER_SAVED"));
		store.saveSetting("TDB_QUOTED'NAME", "one");
		store.saveSetting("TDB_QUOTED'NAME", "two");
		assertEquals("two", store.getSetting("TDB_QUOTED'NAME"));
		assertEquals(1, rows("TDB_QUOTED''NAME"));

		ManagerSettings settings = ServerMain.getDatabaseService();
		String before = store.getSetting(ManagerSettings.TAG_GLOBAL);
		GlobalSettings samePorts = copy(settings.getGlobalSettings());
		samePorts.setHttp(samePorts.getHttps());
		samePorts.setManagerName("tdb-refused");
		try (ServerSocket busy = new ServerSocket(0)) {
			GlobalSettings busyPort = copy(settings.getGlobalSettings());
			busyPort.setHttp(busy.getLocalPort());
			busyPort.setManagerName("tdb-refused");
			for (GlobalSettings bad : new GlobalSettings[] { samePorts, busyPort }) {
				try {
					settings.saveGlobalSettings("", bad, "all");
					fail("saved " + bad.serialize());
				} catch (ManagerException e) {
					assertEquals(ResultCode.PARAMETERS_ERROR, e.getResultCode());
				}
			}
		}
		assertEquals(before, store.getSetting(ManagerSettings.TAG_GLOBAL));
		assertTrue(!settings.getGlobalSettings().getManagerName().equals("tdb-refused"));
	}
}
