package app.devicedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.LogDbSettings;
import app.daemon.ManagerSettings;
import app.db.DbSession;
import app.db.LogDatabase;
import app.event.EventManager;
import app.event.LogEntry;
import app.event.LogFilter;
import db.LogBasicTable;

public class LogStoreTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static LogFilter keyword(String word) {
		LogFilter f = new LogFilter();
		f.keyword = word;
		return f;
	}

	/** The contents of one page, closing the cursor; the first element is the match count. */
	private static List<String> page(LogFilter filter, int start, int count, int direction) {
		LogCursor<LogEntry> cursor = ServerMain.getMessageBus().queryLogs("", filter, start, count, direction);
		List<String> out = new ArrayList<String>();
		out.add(String.valueOf(cursor.count()));
		while (cursor.hasMoreElements())
			out.add(cursor.nextElement().getContent());
		cursor.close();
		return out;
	}

	private static int count(String word) {
		return Integer.parseInt(page(keyword(word), 0, 0, 0).get(0));
	}

	private static int countAll() {
		DbSession db = LogDatabase.getDefaultDb();
		try {
			return db.countWhere(LogBasicTable.TABLE, null);
		} finally {
			LogDatabase.setDefaultDb(db);
		}
	}

	@Test
	public void eventsAreWrittenToTheLogAndQueriedInPages() {
		EventManager bus = ServerMain.getMessageBus();
		String tag = "tdb-page-" + System.nanoTime();
		for (int i = 0; i < 5; i++)
			bus.logEvent(4114, "1", null, i % 2 == 0 ? 2 : 4, tag + "-" + i);
		StringBuilder longText = new StringBuilder(tag + "-long-");
		while (longText.length() < 600)
			longText.append('x');
		ServerMain.getLogStore().addLog(new LogEntry(4114, "0", null, 2, longText.toString(), new Date(0)));

		assertEquals("[6, " + tag + "-4, " + tag + "-3]", page(keyword(tag), 0, 2, 0).toString());
		assertEquals("[6, " + tag + "-2, " + tag + "-1]", page(keyword(tag), 2, 2, 0).toString());
		List<String> oldestFirst = page(keyword(tag), 0, 2, 1);
		assertEquals(512, oldestFirst.get(1).length());
		assertTrue(oldestFirst.get(1).endsWith("x..."));
		assertEquals(tag + "-0", oldestFirst.get(2));
		assertEquals(7, page(keyword(tag), 0, -1, 0).size());

		LogFilter severe = keyword(tag);
		severe.severity = 4;
		severe.userId = "1";
		assertEquals("[2, " + tag + "-3, " + tag + "-1]", page(severe, 0, 10, 0).toString());
		LogFilter badUser = keyword(tag);
		badUser.userId = "1 OR 1=1";
		assertEquals("[0]", page(badUser, 0, 10, 0).toString());
		assertEquals("[0]", page(keyword(tag + "'--"), 0, 10, 0).toString());
		LogFilter range = keyword(tag);
		range.to = new Date(1000);
		assertEquals("[1, " + longText.substring(0, 509) + "...]", page(range, 0, 10, 0).toString());
	}

	@Test
	public void oldLogsAreTrimmedByTheSavedLimitsAndByRecordCount() throws Exception {
		String tag = "tdb-trim-" + System.nanoTime();
		Date old = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400));
		ServerMain.getLogStore().addLog(new LogEntry(4114, "0", null, 2, tag + "-old", old));
		ServerMain.getMessageBus().logEvent(4114, "0", null, 2, tag + "-new");
		File archive = new File("log-cleanup-archive");
		int archived = archive.isDirectory() ? archive.list().length : 0;
		String keptNote = "To keep the system log within 365 days.";
		int notes = count(keptNote);

		// the days limit saved as a setting is applied at once by the daily cleanup task
		ManagerSettings settings = ServerMain.getDatabaseService();
		LogDbSettings oldLimits = settings.getLogDbSettings();
		LogDbSettings limits = new LogDbSettings();
		limits.maxLogDays = 365;
		try {
			settings.saveLogDbSettings("", limits);
			// the note is written after the delete, on the cleanup's thread
			for (int i = 0; i < 100 && !(page(keyword(tag), 0, 10, 0).get(0).equals("1") && count(keptNote) == notes + 1); i++)
				Thread.sleep(100);
		} finally {
			settings.saveLogDbSettings("", oldLimits);
		}
		assertEquals("[1, " + tag + "-new]", page(keyword(tag), 0, 10, 0).toString());
		assertEquals(notes + 1, count(keptNote));
		File[] csv = archive.listFiles();
		assertEquals(archived + 1, csv.length);
		boolean found = false;
		for (File f : csv)
			found |= FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(tag + "-old");
		assertTrue(found);

		// cleared by hand up to a date
		ServerMain.getLogStore().addLog(new LogEntry(4114, "0", null, 2, tag + "-cleared", old));
		assertEquals(1, ServerMain.getWorkingModeState().getLogCount("", new Date(old.getTime() + 1000)));
		assertEquals("[1, " + tag + "-new]", page(keyword(tag), 0, 10, 0).toString());

		// by record count: nothing goes while the log is within the limit, then the oldest row
		LogStore store = ServerMain.getLogStore();
		store.keepLogRecords(900); // the rule below is the one for logs of at most 1000 rows
		int all = countAll();
		int recordNotes = count("To keep the system log of " + (all - 1) + " records.");
		store.keepLogRecords(all + 5);
		assertEquals(all, countAll());
		DbSession db = LogDatabase.getDefaultDb();
		Object[] oldest;
		try {
			oldest = db.selectRow(LogBasicTable.TABLE, "WHERE logId = (SELECT MIN(logId) FROM KeTableLogBasic)");
		} finally {
			LogDatabase.setDefaultDb(db);
		}
		store.keepLogRecords(all - 1);
		assertEquals(all, countAll()); // one gone, one "To keep the system log of ... records." added
		assertEquals(recordNotes + 1, count("To keep the system log of " + (all - 1) + " records."));
		db = LogDatabase.getDefaultDb();
		try {
			assertEquals(0, db.countWhere(LogBasicTable.TABLE, "WHERE logId = " + oldest[0]));
		} finally {
			LogDatabase.setDefaultDb(db);
		}
		// the removed row goes back in, so that other tests still find it
		LogEntry back = new LogEntry((Integer) oldest[2], String.valueOf(oldest[3]), (String) oldest[5], (Integer) oldest[7],
				(String) oldest[8], (Date) oldest[1]);
		back.setUserName((String) oldest[4]);
		back.setDeviceName((String) oldest[6]);
		store.addLog(back);
	}
}
