package com.obterel.KX.manager.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.db.BackupWriter;

/** Server info and the database backup download of /ws/remoteDemo. */
public class RemoteDemoResourceTest {
	@BeforeClass
	public static void login() throws Exception {
		ServerFixture.start();
		assertTrue(ServerFixture.login().startsWith("200 {\"ec\":0"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serverInfoNamesVersionModeAndTheCallersSession() throws Exception {
		Map<String, Object> info = (Map<String, Object>) StreamResourceTest.ok(
				ServerFixture.call("GET", "/remoteDemo/serverInfo", null)).get("serverInfo");
		assertEquals(ServerMain.getPortManager().getDerbyPort(), info.get("derbyPort"));
		assertEquals(ServerMain.getWebConfig().getVersion(), info.get("serverVersion"));
		assertEquals(0, info.get("serverMode"));
		assertEquals("Standalone", info.get("serverModeName"));
		String session = null;
		for (HttpCookie c : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies())
			if (c.getName().equals("JSESSIONID"))
				session = c.getValue();
		assertEquals(session, info.get("sessionId"));
		long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) info.get("serverTime")).getTime();
		assertTrue(info.toString(), Math.abs(System.currentTimeMillis() - time) < 60000);
	}

	@Test
	public void databaseBackupIsDownloadedAsAnArchiveOfBothDatabases() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		List<String> before = Arrays.asList(tmp.list());

		// without a password: a plain ZIP of the version and the KeDB and KeLogDB backups
		byte[] plain = download("");
		boolean db = false, logDb = false;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(plain))) {
			ZipEntry first = zip.getNextEntry();
			assertEquals("VERSION", first.getName());
			ByteArrayOutputStream v = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = zip.read(buf)) > 0;)
				v.write(buf, 0, n);
			assertEquals(ServerMain.getWebConfig().getVersion(), v.toString("UTF-8"));
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				db |= e.getName().startsWith("KeDB/");
				logDb |= e.getName().startsWith("KeLogDB/");
			}
		}
		assertTrue(db && logDb);

		// with a password: readable only with it
		byte[] locked = download("tweb-pw");
		String dir = BackupWriter.getInstance().extractLogDb(new ByteArrayInputStream(locked), "tweb-pw");
		assertTrue(new File(dir, "KeDB/service.properties").isFile());
		FileUtils.deleteDirectory(new File(dir));
		try {
			BackupWriter.getInstance().extractDb(new ByteArrayInputStream(locked), "wrong");
			fail("opened with a wrong password");
		} catch (IOException expected) {
		}
		// the server deletes its temporary folder once the reply is written, which may come just
		// after the client has read it all
		String left = leftBackup(tmp, before);
		for (int i = 0; left != null && i < 50; i++) {
			Thread.sleep(100);
			left = leftBackup(tmp, before);
		}
		assertNull("temporary backup left: " + left, left);
	}

	static String leftBackup(File tmp, List<String> before) {
		for (String name : tmp.list())
			if (!before.contains(name) && name.startsWith("remote-demo-db-backup-"))
				return name;
		return null;
	}

	/** Downloads the backup and checks that it comes as a named attachment of the length announced. */
	static byte[] download(String password) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ServerFixture.BASE + "/remoteDemo/databaseBackup?password="
				+ password).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("application/octet-stream", c.getContentType());
		String disposition = c.getHeaderField("Content-Disposition");
		assertTrue(disposition, disposition.matches("attachment; filename=\"CCKM_remote_backup_\\d{14}\\.conf\""));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) > 0;)
				b.write(buf, 0, n);
		}
		assertEquals(c.getContentLengthLong(), b.size());
		return b.toByteArray();
	}
}
