/*
 * Settings rows, log rows and backup archives of the data store. Settings are name/value rows of
 * KETABLESETTINGBASIC; log rows go to KETABLELOGBASIC in KeLogDB. backupDatabase writes KeDB alone,
 * backupLogDatabase KeLogDB alone (BackupWriter writes both with the version); the extract methods
 * unpack an archive into a temporary directory for a Derby restore.
 */
package dao;

import app.db.BackupWriter;
import app.db.DbSession;
import app.db.DbTables;
import app.db.LogDatabase;
import db.LogBasicTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class Account {
	private static final Logger LOG = Log.getLogger(Account.class);
	private static final Account INSTANCE = new Account();
	private static final int[] IDENTITY = { 0 };

	public static Account getInstance() {
		return INSTANCE;
	}

	/** Adds a setting row; with validate, an over-long value is cut to the column length. */
	public int insertSetting(DbSession db, String name, String value, boolean validate) {
		Object[] row = new Object[DbTables.COLUMNS.length];
		row[1] = name;
		row[2] = value;
		if (validate && DbTables.TABLE.validate(row, new int[] { 1, 2 }) < 0) {
			return -1;
		}
		try {
			return db.insertRow(DbTables.TABLE, IDENTITY, row).first;
		} catch (SQLException ex) {
			LOG.warn("Cannot save setting " + name + ": " + ex.getMessage());
			return -1;
		}
	}

	/** Writes a log row through the log database's default session. */
	public int insertLog(Object[] row) {
		DbSession db = LogDatabase.getDefaultDb();
		try {
			return insertLogRow(db, row);
		} finally {
			LogDatabase.setDefaultDb(db);
		}
	}

	public int insertLogRow(DbSession db, Object[] row) {
		try {
			return db.insertRow(LogBasicTable.TABLE, IDENTITY, row).first;
		} catch (SQLException ex) {
			LOG.warn("Cannot write log row: " + ex.getMessage());
			return -1;
		}
	}

	/** Deletes the log rows matching the WHERE text (all rows when null); returns the count or -1. */
	public int deleteLogs(DbSession db, String where) {
		return db.executeUpdate(db.buildDeleteSql(LogBasicTable.TABLE.tableName, where));
	}

	public void backupDatabase(DbSession db, OutputStream stream, String password) throws SQLException {
		write(db, null, stream, password);
	}

	public void backupLogDatabase(DbSession logDb, OutputStream stream, String password) throws SQLException {
		write(null, logDb, stream, password);
	}

	private static void write(DbSession db, DbSession logDb, OutputStream stream, String password) throws SQLException {
		try {
			BackupWriter.getInstance().write(db, logDb, stream, "", password);
		} catch (IOException ex) {
			throw new SQLException("Cannot write the backup: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Unpacks a backup holding KeDB. Returns the directory and, when the backup also holds
	 * KeLogDB, the version it was written with ("-" if none), else "".
	 */
	public String[] extractDatabase(InputStream stream, String password) throws IOException {
		String dir = BackupWriter.getInstance().extractDb(stream, password);
		String log = "";
		if (new File(dir, LogDatabase.DB_NAME2).isDirectory()) {
			File version = new File(dir, "VERSION");
			log = version.exists() ? FileUtils.readFileToString(version, StandardCharsets.UTF_8) : "";
			if (log.isEmpty()) {
				log = "-";
			}
		}
		return new String[] { dir, log };
	}

	public String extractLogDatabase(InputStream stream, String password) throws IOException {
		return BackupWriter.getInstance().extractLogDb(stream, password);
	}

	public static void deletePath(String path) {
		try {
			BackupWriter.deleteAll(new File(path));
		} catch (IOException ex) {
			LOG.warn("Cannot delete " + path + ": " + ex.getMessage());
		}
	}
}
