/*
 * Manages the Derby log database KeLogDB as a DbSession whose only table is LogBasicTable.TABLE.
 * Static helpers hand session handling to one shared RedundancyWorkingControl.
 * createOrUpgradeTables loads the driver and initialises that control once. addMissingConstraints
 * opens its own JDBC connection to compress the log table, parseKeyValue restores the database
 * from a directory, and configureAuthentication moves the database directory aside and resets the
 * control.
 */
package app.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import db.LogBasicTable;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class LogDatabase extends DbSession{
	public static final String DB_NAME2 = "KeLogDB";
	
	private static final String LOG_TABLE_NAME = "KETABLELOGBASIC";

	private static final Logger LOG = Log.getLogger(LogDatabase.class);

	/**
	 * Shared by every static helper: it holds the active and default sessions and the initialised
	 * state that createOrUpgradeTables checks.
	 */
	private static RedundancyWorkingControl<DbSession> manager = new RedundancyWorkingControl<DbSession>(LogDatabase.class);

	public LogDatabase() {
		this.dbPath = DB_NAME2;
	}
		
	public static void configureAuthentication() {
		try {
			// Renames the KeLogDB directory with a millisecond timestamp suffix, so a later
			// connect with create=true finds no store under that name. A failed move is only
			// printed, and reset still runs.
			FileUtils.moveDirectory(new File("KeLogDB"), new File("KeLogDB" + "_Corrupt_" + System.currentTimeMillis()));
		} catch (IOException e) {
			e.printStackTrace();
		}
		manager.reset();
	}
	
	@Override
	protected TableDef[] getTables(){
		return TABLES;
	}

	private static final TableDef[] TABLES =
	{
		LogBasicTable.TABLE
	};
	
	public static void createOrUpgradeTables() {
		// Later calls see an initialised control and do nothing.
		if (!manager.isInitialized()) {
			loadDriver();
			manager.initialize();
		}
	}
	
	/**
	 * Compresses KETABLELOGBASIC in place with SYSCS_COMPRESS_TABLE and returns true once that
	 * call has run, even if the following commit throws. Returns false when the table is absent or
	 * an earlier SQLException occurs; such an exception is printed after a rollback.
	 */
	public static boolean addMissingConstraints() {
		boolean wenJianDong = false;
		java.sql.Connection conn = null;
		java.sql.Statement stmt = null;
		java.sql.ResultSet rs = null;
		java.sql.CallableStatement cstmt = null;

		long start = System.currentTimeMillis();
		LOG.debug("KeLogDB physical size before startup optimization: {} bytes.", Long.valueOf(getPhysicalSize()));	

		try {
			loadDriver();

			Properties props = new Properties();
			props.put("user", "user1");
			props.put("password", PASSWORD);
			
			conn = DriverManager.getConnection("jdbc:derby:" + "KeLogDB" + ";create=true", props);
			conn.setAutoCommit(false);
			stmt = conn.createStatement();
			// Reads the schema and table name as stored in the system catalog, matching the name
			// case-insensitively, and passes both to the compress procedure.
			rs = stmt.executeQuery("SELECT SCHEMANAME, TABLENAME FROM SYS.SYSSCHEMAS S, SYS.SYSTABLES T WHERE S.SCHEMAID = T.SCHEMAID AND T.TABLETYPE = 'T' AND UPPER(T.TABLENAME) = '" + "KETABLELOGBASIC" + "'");
			if (rs.next()) {
				cstmt = conn.prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
				cstmt.setString(1, rs.getString(1));
				cstmt.setString(2, rs.getString(2));
				// A non-zero third argument selects Derby's sequential mode, which works on one
				// index at a time.
				cstmt.setShort(3,(short)1);
				cstmt.execute();
				wenJianDong = true;
			}
			conn.commit();
		} catch (java.sql.SQLException ex) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (java.sql.SQLException ex2) {
					ex2.printStackTrace();
				}
			}
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (java.sql.SQLException ex3) {
				}
			}
			if (cstmt != null) {
				try {
					cstmt.close();
				} catch (java.sql.SQLException ex3) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (java.sql.SQLException ex3) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (java.sql.SQLException ex3) {
				}
			}
			

			// Logged from finally, so the timing and the later size appear even when the compress
			// failed.
			long elapsed = System.currentTimeMillis() - start;
			LOG.debug("KeLogDB physical size after startup optimization: {} bytes, elapsed: {} ms.", Long.valueOf(getPhysicalSize()), Long.valueOf(elapsed));	

		}
		
		return wenJianDong;
	}
	
	/**
	 * Returns 0 when no store exists and -1 when sizeOfDirectory throws IllegalArgumentException,
	 * so the size logs can tell these two cases apart.
	 */
	private static long getPhysicalSize() {
		File f = new File("KeLogDB");
		if (!f.exists()) {
			return 0;
		}
		if (f.isFile()) {
			return f.length();
		}
		try {
			return FileUtils.sizeOfDirectory(f);
		} catch (IllegalArgumentException ex) {
			return -1;
		}
	}

	public static DbSession getActiveDb() {
		return manager.getActive();
	}

	public static void setActiveDb(final DbSession value) {
		manager.setActive(value);
	}

	public static DbSession getDefaultDb() {
		return manager.getDefault();
	}

	public static void setDefaultDb(final DbSession value) {
		manager.setDefault(value);
	}

	public static void openAccess() {
		manager.openAccess();
	}

	public static void closeAccess() {
		manager.closeAccess();
	}

	/**
	 * Access is closed before Derby shuts the database down, and the control is reset only after
	 * the shutdown.
	 */
	public static void resetDatabase() {
		closeAccess();
		shutdownDatabase("KeLogDB");
		manager.reset();
	}
		
	/**
	 * The database is reset before the restore and again after it. Any SQLException from the
	 * restoring connection propagates to the caller. No session opens KeLogDB in between.
	 */
	public static void parseKeyValue(String lbd) throws java.sql.SQLException{
		synchronized (RESTORE_LOCK) {
			resetDatabase();
			loadDriver();

			Properties props = new Properties();
			props.put("user", "user1");
			props.put("password", PASSWORD);
			// Derby's restoreFrom attribute rebuilds KeLogDB from the copy at lbd + "/KeLogDB".
			Connection conn = DriverManager.getConnection("jdbc:derby:" + DB_NAME2 + ";restoreFrom=" + lbd + "/" + DB_NAME2, props);
			try {
				conn.commit();
			} finally {
				conn.close();
			}
			resetDatabase();
		}
	}
	/**
	 * Creates nothing: it only calls compressTable for KeTableLogBasic.
	 */
	public void createLogTable() {
		compressTable("KeTableLogBasic");
	}
}
