/*
 * One session on an embedded Derby database: a JDBC connection (auto-commit off) with its
 * statement, opened on first use from dbPath as user user1. Every helper commits the work it did
 * and rolls back on an SQLException; read helpers turn a failure into an empty result, write
 * helpers into false or -1. WHERE text passed to the select helpers is appended as given after
 * "SELECT columns FROM table" (so it carries its own WHERE, ORDER BY and so on); the predicate
 * passed to the update helpers is put after " WHERE ". checkDatabaseVersion creates every table
 * of getTables() that is missing, records its version in KeTableVersion and runs the upgrader of
 * each table whose recorded version is older. The KeDB sessions are borrowed with
 * getInstanceHolder and handed back with setInstance (see DerbyDatabase). While this server works
 * in a redundancy group, every committed write is also queued for the peers (replicate).
 */
package app.db;

import app.devicedb.QueryArguments;
import com.obterel.KX.manager.main.KeDbRecord;
import com.obterel.KX.manager.main.RedundantDbThread;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Credential;

import redundancy.ServerGroup;

public class DbSession {
	private static final Logger LOG = Log.getLogger(DbSession.class);

	public static final String USER = "user1";
	public static final String PASSWORD = Credential.MD5.digest("DB_SECRET_PLACEHOLDER").substring(4);
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
	static final Object RESTORE_LOCK = new Object();

	protected String dbPath = DerbyDatabase.DB_NAME;
	public Connection connection;
	private Statement statement;

	public static void loadDriver() {
		try {
			Class.forName(DRIVER).newInstance();
		} catch (Exception ex) {
			LOG.warn("Cannot load the Derby driver", ex);
		}
	}

	public static Properties credentials() {
		Properties props = new Properties();
		props.put("user", USER);
		props.put("password", PASSWORD);
		return props;
	}

	/** Shuts down one embedded database; Derby reports a clean shutdown as SQLState 08006. */
	public static void shutdownDatabase(String name) {
		try {
			DriverManager.getConnection("jdbc:derby:" + name + ";shutdown=true", credentials());
		} catch (SQLException ex) {
			if (!"08006".equals(ex.getSQLState())) {
				LOG.warn("Shutdown of " + name + " failed: " + ex.getMessage());
			}
		}
	}

	public static DbSession getInstanceHolder() {
		return DerbyDatabase.getInstanceHolder();
	}

	public static void setInstance(DbSession session) {
		if (session instanceof DerbyDatabase) {
			DerbyDatabase.setInstance((DerbyDatabase) session);
		}
	}

	/** Inserts the internal device rows (DefaultDeviceRows) that are not there yet. */
	public static void insertInternalDevices(Connection conn) {
		for (String[] row : new DefaultDeviceRows()) {
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for (int i = 1; i < row.length; i += 2) {
				cols.append(i > 1 ? ", " : "").append(row[i]);
				marks.append(i > 1 ? ", ?" : "?");
			}
			try {
				PreparedStatement check = conn.prepareStatement("SELECT COUNT(*) FROM " + row[0] + " WHERE " + row[1] + " = ?");
				check.setString(1, row[2]);
				ResultSet rs = check.executeQuery();
				boolean present = rs.next() && rs.getInt(1) > 0;
				check.close();
				if (present) {
					continue;
				}
				PreparedStatement insert = conn.prepareStatement("INSERT INTO " + row[0] + " (" + cols + ") VALUES (" + marks + ")");
				for (int i = 2, p = 1; i < row.length; i += 2, p++) {
					insert.setString(p, row[i]);
				}
				insert.executeUpdate();
				insert.close();
				if (!conn.getAutoCommit()) {
					conn.commit();
				}
			} catch (SQLException ex) {
				LOG.warn("Cannot insert internal device " + row[2] + " into " + row[0] + ": " + ex.getMessage());
			}
		}
	}

	/**
	 * Opens the connection on first use, and again when a shutdown (restore) has closed it; not
	 * while a restore holds RESTORE_LOCK, whose shutdown and restoreFrom no other connect may split.
	 */
	public Connection getConnection() {
		try {
			if (connection == null || connection.isClosed()) {
				synchronized (RESTORE_LOCK) {
					loadDriver();
					statement = null;
					connection = DriverManager.getConnection("jdbc:derby:" + dbPath + ";create=true", credentials());
					connection.setAutoCommit(false);
				}
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("Cannot open database " + dbPath + ": " + ex.getMessage(), ex);
		}
		return connection;
	}

	public Statement getStatement() {
		try {
			if (statement == null || statement.isClosed()) {
				statement = getConnection().createStatement();
			}
		} catch (SQLException ex) {
			throw new IllegalStateException(ex);
		}
		return statement;
	}

	/** Closes the statement and the connection; the next use opens them again. */
	public void close() {
		try {
			if (connection != null && !connection.isClosed()) {
				connection.rollback();
				connection.close();
			}
		} catch (SQLException ex) {
			LOG.ignore(ex);
		}
		statement = null;
		connection = null;
	}

	protected TableDef[] getTables() {
		return new TableDef[0];
	}

	private void commit() throws SQLException {
		getConnection().commit();
	}

	private void rollback() {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException ex) {
			LOG.ignore(ex);
		}
	}

	private static void closeQuietly(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException ex) {
				LOG.ignore(ex);
			}
		}
	}

	// ---------------------------------------------------------------- schema

	public boolean tableExists(String upperName) {
		try {
			DatabaseMetaData meta = getConnection().getMetaData();
			ResultSet rs = meta.getTables(null, null, upperName.toUpperCase(), new String[] { "TABLE" });
			boolean found = rs.next();
			rs.close();
			return found;
		} catch (SQLException ex) {
			LOG.warn("tableExists " + upperName + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Creates the table with its constraint, indexes and foreign keys, then records its version.
	 * Index strings have the form "NAME=column list".
	 */
	public void createTable(TableDef def) {
		String sql = "CREATE TABLE " + def.tableName + " (" + def.describe();
		if (def.constraint != null && def.constraint.length() > 0) {
			sql += ", " + def.constraint;
		}
		if (!executeStatement(sql + ")")) {
			return;
		}
		if (def.indexNames != null) {
			for (String index : def.indexNames) {
				int eq = index.indexOf('=');
				executeStatement("CREATE INDEX " + index.substring(0, eq).trim() + " ON " + def.tableName + " (" + index.substring(eq + 1) + ")");
			}
		}
		if (def.foreignKeys != null) {
			for (Map.Entry<String, String> fk : def.foreignKeys.entrySet()) {
				executeStatement("ALTER TABLE " + def.tableName + " ADD CONSTRAINT " + fk.getKey() + " " + fk.getValue());
			}
		}
		setTableVersion(def);
	}

	public void dropTable(String tableName) {
		if (tableExists(tableName)) {
			executeStatement("DROP TABLE " + tableName);
		}
	}

	/** Writes the version of the definition into KeTableVersion, adding the row if needed. */
	public void setTableVersion(TableDef def) {
		String name = def.tableName.toUpperCase();
		String appVersion = def.appVersion == null ? "1.0.091.1" : def.appVersion;
		try {
			PreparedStatement upd = getConnection().prepareStatement("UPDATE " + VersionTable.TABLE_NAME
					+ " SET publicVersion = ?, internalVersion = ? WHERE UPPER(tableName) = ?");
			upd.setString(1, appVersion);
			upd.setInt(2, def.version);
			upd.setString(3, name);
			int n = upd.executeUpdate();
			upd.close();
			if (n == 0) {
				PreparedStatement ins = getConnection().prepareStatement("INSERT INTO " + VersionTable.TABLE_NAME
						+ " (tableName, publicVersion, internalVersion) VALUES (?, ?, ?)");
				ins.setString(1, name);
				ins.setString(2, appVersion);
				ins.setInt(3, def.version);
				ins.executeUpdate();
				ins.close();
			}
			commit();
		} catch (SQLException ex) {
			rollback();
			LOG.warn("setTableVersion " + name + ": " + ex.getMessage());
		}
	}

	/** The recorded version of a table, or 0 when none is recorded. */
	private int getTableVersion(String tableName) {
		try {
			PreparedStatement ps = getConnection().prepareStatement("SELECT internalVersion FROM " + VersionTable.TABLE_NAME
					+ " WHERE UPPER(tableName) = ?");
			ps.setString(1, tableName.toUpperCase());
			ResultSet rs = ps.executeQuery();
			int version = rs.next() ? rs.getInt(1) : 0;
			ps.close();
			commit();
			return version;
		} catch (SQLException ex) {
			rollback();
			return 0;
		}
	}

	/**
	 * Creates the version table and every missing table of this database, and upgrades each table
	 * whose recorded version is below its definition. Fails with SQLException (thrown
	 * undeclared) when the database cannot be opened.
	 */
	public void checkDatabaseVersion() {
		getConnection();
		if (!tableExists(VersionTable.TABLE_NAME)) {
			createTable(VersionTable.TABLE);
		}
		boolean fresh = false;
		for (TableDef def : getTables()) {
			if (!def.getEnabled()) {
				continue;
			}
			if (!tableExists(def.tableName)) {
				createTable(def);
				fresh = true;
				continue;
			}
			int old = getTableVersion(def.tableName);
			if (old < def.version) {
				LOG.info("Upgrading " + def.tableName + " from version " + old + " to " + def.version);
				if (def.upgrader != null) {
					def.upgrader.upgrade(this, old);
				} else {
					setTableVersion(def);
				}
			}
		}
		if (fresh && this instanceof DerbyDatabase) {
			insertInternalDevices(connection);
		}
	}

	public void compressTable(String tableName) {
		try {
			java.sql.CallableStatement cs = getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, ?)");
			cs.setString(1, USER.toUpperCase());
			cs.setString(2, tableName.toUpperCase());
			cs.setShort(3, (short) 1);
			cs.execute();
			cs.close();
			commit();
		} catch (SQLException ex) {
			rollback();
			LOG.warn("compressTable " + tableName + ": " + ex.getMessage());
		}
	}

	// ---------------------------------------------------------------- plain statements

	public boolean executeStatement(String sql) {
		try {
			getStatement().execute(sql);
			commit();
			replicate(sql, null, null, null, null);
			return true;
		} catch (SQLException ex) {
			rollback();
			LOG.warn("SQL failed: " + sql + ": " + ex.getMessage());
			return false;
		}
	}

	/** Like executeStatement, but a failure is not logged. */
	public boolean executeWithoutLog(String sql) {
		try {
			getStatement().execute(sql);
			commit();
			replicate(sql, null, null, null, null);
			return true;
		} catch (SQLException ex) {
			rollback();
			return false;
		}
	}

	/** Returns the update count, or -1 on failure. */
	public int executeUpdate(String sql) {
		try {
			int n = getStatement().executeUpdate(sql);
			commit();
			replicate(sql, null, null, null, null);
			return n;
		} catch (SQLException ex) {
			rollback();
			LOG.warn("SQL failed: " + sql + ": " + ex.getMessage());
			return -1;
		}
	}

	/** Runs the statements as one JDBC batch and returns the update counts. */
	public int[] executeBatch(List<String> sqls) {
		Statement st = null;
		try {
			st = getConnection().createStatement();
			for (String sql : sqls) {
				st.addBatch(sql);
			}
			int[] counts = st.executeBatch();
			st.close();
			commit();
			for (String sql : sqls) {
				replicate(sql, null, null, null, null);
			}
			return counts;
		} catch (BatchUpdateException ex) {
			rollback();
			LOG.warn("Batch failed: " + ex.getMessage());
			return ex.getUpdateCounts();
		} catch (SQLException ex) {
			rollback();
			LOG.warn("Batch failed: " + ex.getMessage());
			return new int[0];
		} finally {
			closeQuietly(st);
		}
	}

	/**
	 * Runs the statements one by one in one transaction and returns, per statement, its update
	 * count or an error code: -700 duplicate key, -600 foreign key violation, -800 value too long,
	 * -900 any other failure. The transaction is committed only when no statement failed.
	 */
	public int[] executeBatchCollectErrors(List<String> sqls) throws SQLException {
		int[] results = new int[sqls.size()];
		boolean failed = false;
		Statement st = getConnection().createStatement();
		try {
			for (int i = 0; i < results.length; i++) {
				try {
					results[i] = st.executeUpdate(sqls.get(i));
				} catch (SQLException ex) {
					failed = true;
					String state = String.valueOf(ex.getSQLState());
					results[i] = state.equals("23505") ? -700 : state.equals("23503") ? -600 : state.equals("22001") ? -800 : -900;
				}
			}
		} finally {
			st.close();
		}
		if (failed) {
			rollback();
		} else {
			commit();
			for (String sql : sqls) {
				replicate(sql, null, null, null, null);
			}
		}
		return results;
	}

	public String buildDeleteSql(String tableName, String where) {
		return "DELETE FROM " + tableName + (where == null ? "" : " " + where);
	}

	public String buildTruncateSql(String tableName) {
		return "TRUNCATE TABLE " + tableName;
	}

	// ---------------------------------------------------------------- selects

	private static String columnList(ColumnDef[] columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sb.append(i > 0 ? ", " : "").append(columns[i].name);
		}
		return sb.toString();
	}

	private ArrayList<Object[]> readAll(ColumnDef[] columns, String sql, QueryArguments args) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(sql);
			if (args != null) {
				args.bind(ps);
			}
			ResultSet rs = ps.executeQuery();
			int skip = args == null ? 0 : args.getStartIndex();
			while (rs.next()) {
				if (skip > 0) {
					skip--;
					continue;
				}
				rows.add(ColumnDef.readRow(rs, columns));
			}
			ps.close();
			commit();
		} catch (SQLException ex) {
			closeQuietly(ps);
			rollback();
			LOG.warn("Query failed: " + sql + ": " + ex.getMessage());
		}
		return rows;
	}

	public ArrayList<Object[]> selectAllWhere(ColumnDef[] columns, String tables, String where) {
		return readAll(columns, "SELECT " + columnList(columns) + " FROM " + tables + (where == null ? "" : " " + where), null);
	}

	public ArrayList<Object[]> selectRowsWhere(TableDef def, String where) {
		return selectAllWhere(def.columns, def.tableName, where);
	}

	/** The first row, or null. */
	public Object[] selectRow(TableDef def, String where) {
		ArrayList<Object[]> rows = selectRowsWhere(def, where);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public boolean existsWhere(TableDef def, String where) {
		return countWhere(def, where) > 0;
	}

	/** Number of rows matching the WHERE text, or -1 on failure. */
	public int countWhere(TableDef def, String where) {
		try {
			ResultSet rs = getStatement().executeQuery("SELECT COUNT(*) FROM " + def.tableName + (where == null ? "" : " " + where));
			int n = rs.next() ? rs.getInt(1) : 0;
			rs.close();
			commit();
			return n;
		} catch (SQLException ex) {
			rollback();
			LOG.warn("Count failed on " + def.tableName + ": " + ex.getMessage());
			return -1;
		}
	}

	/** Number of rows matching the parameterised condition, or -1 on failure. */
	public int count(TableDef def, QueryArguments args) {
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(args.toSql("COUNT(*)", def.tableName));
			args.bind(ps);
			ResultSet rs = ps.executeQuery();
			int n = rs.next() ? rs.getInt(1) : 0;
			ps.close();
			commit();
			return n;
		} catch (SQLException ex) {
			closeQuietly(ps);
			rollback();
			LOG.warn("Count failed on " + def.tableName + ": " + ex.getMessage());
			return -1;
		}
	}

	public ArrayList<Object[]> selectJoined(ColumnDef[] columns, String tables, QueryArguments args) {
		return readAll(columns, args.toSql(columnList(columns), tables), args);
	}

	public ArrayList<Object[]> selectRows(TableDef def, QueryArguments args) {
		return selectJoined(def.columns, def.tableName, args);
	}

	/** The first matching row, or null. */
	public Object[] selectOne(ColumnDef[] columns, String tableName, QueryArguments args) {
		ArrayList<Object[]> rows = selectJoined(columns, tableName, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * Groups the rows by the leading columns; the last column is the aggregate (see
	 * ColumnDef.groupCount).
	 */
	public ArrayList<Object[]> countGroups(ColumnDef[] columns, String tableName) {
		StringBuilder group = new StringBuilder();
		for (int i = 0; i < columns.length - 1; i++) {
			group.append(i > 0 ? ", " : "").append(columns[i].name);
		}
		return selectAllWhere(columns, tableName, "GROUP BY " + group);
	}

	private ResultSet openCursor(String sql, QueryArguments args, int startRow, int rowCount) {
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if (args != null) {
				args.bind(ps);
			}
			if (rowCount > 0) {
				ps.setMaxRows(startRow + rowCount);
			}
			ps.closeOnCompletion();
			ResultSet rs = ps.executeQuery();
			if (startRow > 0) {
				rs.absolute(startRow);
			}
			return rs;
		} catch (SQLException ex) {
			closeQuietly(ps);
			rollback();
			LOG.warn("Query failed: " + sql + ": " + ex.getMessage());
			return null;
		}
	}

	/** A scrollable cursor over rows startRow .. startRow + rowCount - 1, positioned before them. */
	public ResultSet queryPage(ColumnDef[] columns, String tableName, QueryArguments args, int startRow, int rowCount) {
		return openCursor(args.toSql(columnList(columns), tableName), args, startRow, rowCount);
	}

	public ResultSet queryPageWhere(ColumnDef[] columns, String tableName, String where, int startRow, int rowCount) {
		return openCursor("SELECT " + columnList(columns) + " FROM " + tableName + (where == null ? "" : " " + where), null, startRow, rowCount);
	}

	public ResultSet queryColumns(ColumnDef[] columns, String tableName, QueryArguments args) {
		return openCursor(args.toSql(columnList(columns), tableName), args, args.getStartIndex(), args.getMaxRows());
	}

	public ResultSet queryColumnsWhere(ColumnDef[] columns, String tableName, String where) {
		return queryPageWhere(columns, tableName, where, 0, 0);
	}

	// ---------------------------------------------------------------- writes

	/**
	 * Inserts one row; the columns listed in defaultColumns take their DEFAULT (identity) values.
	 * Returns the update count with the generated keys.
	 */
	public Tuple<Integer, int[]> insertRow(TableDef def, int[] defaultColumns, Object[] values) throws SQLException {
		String sql = def.insertSql(defaultColumns);
		PreparedStatement ps = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		try {
			def.bindInsertValues(ps, values, defaultColumns);
			int n = ps.executeUpdate();
			int[] keys = generatedKeys(ps);
			commit();
			replicate(sql, def, defaultColumns, values.clone(), null);
			return new Tuple<Integer, int[]>(n, keys);
		} catch (SQLException ex) {
			rollback();
			throw ex;
		} finally {
			ps.close();
		}
	}

	private static int[] generatedKeys(Statement st) {
		ArrayList<Integer> keys = new ArrayList<Integer>();
		try {
			ResultSet rs = st.getGeneratedKeys();
			while (rs != null && rs.next()) {
				Object key = rs.getObject(1);
				if (key instanceof Number) {
					keys.add(((Number) key).intValue());
				}
			}
		} catch (SQLException ex) {
			LOG.ignore(ex);
		}
		int[] out = new int[keys.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = keys.get(i);
		}
		return out;
	}

	/**
	 * Inserts the rows in one transaction. With updateExisting, a row whose first column matches
	 * a stored row replaces that row's other columns instead. With stopOnError, the first failure
	 * rolls everything back and is thrown; otherwise failed rows are skipped. Returns the number of
	 * rows written and the count per row.
	 */
	public Tuple<Integer, int[]> batchInsert(TableDef def, int[] defaultColumns, List<Object[]> rows, boolean updateExisting,
			boolean stopOnError) throws SQLException {
		int[] counts = new int[rows.size()];
		int total = 0;
		int[] others = new int[def.columnCount - 1];
		for (int i = 0; i < others.length; i++) {
			others[i] = i + 1;
		}
		PreparedStatement ins = getConnection().prepareStatement(def.insertSql(defaultColumns));
		PreparedStatement upd = getConnection().prepareStatement("UPDATE " + def.tableName + def.updateSql(others) + " WHERE "
				+ def.columns[0].name + " = ?");
		try {
			for (int r = 0; r < counts.length; r++) {
				Object[] row = rows.get(r);
				try {
					int n = 0;
					if (updateExisting) {
						def.bindUpdateValues(upd, row, others);
						upd.setObject(others.length + 1, row[0]);
						n = upd.executeUpdate();
					}
					if (n == 0) {
						def.bindInsertValues(ins, row, defaultColumns);
						n = ins.executeUpdate();
					}
					counts[r] = n;
					total += n;
				} catch (SQLException ex) {
					if (stopOnError) {
						throw ex;
					}
					counts[r] = -1;
				}
			}
			commit();
			// The peer gets the written rows as one insert batch; with updateExisting each row's
			// stored copy is deleted there first (by the first column, the one updates match on).
			List<Object[]> written = new ArrayList<Object[]>();
			for (int r = 0; r < counts.length; r++) {
				if (counts[r] > 0) {
					written.add(rows.get(r));
					if (updateExisting) {
						replicate("DELETE FROM " + def.tableName + " WHERE " + def.columns[0].name + " = ?", def, others, rows.get(r), null);
					}
				}
			}
			if (!written.isEmpty()) {
				replicate(def.insertSql(defaultColumns), def, defaultColumns, null, written);
			}
		} catch (SQLException ex) {
			rollback();
			throw ex;
		} finally {
			ins.close();
			upd.close();
		}
		return new Tuple<Integer, int[]>(total, counts);
	}

	/** Writes the listed columns of the rows matching the predicate; -1 on failure. */
	public int updateRow(TableDef def, Object[] values, int[] columns, String where) {
		String sql = "UPDATE " + def.tableName + def.updateSql(columns) + (where == null ? "" : " WHERE " + where);
		PreparedStatement ps = null;
		try {
			ps = getConnection().prepareStatement(sql);
			def.bindUpdateValues(ps, values, columns);
			int n = ps.executeUpdate();
			ps.close();
			commit();
			// The peer binds the values in column order (TableDef.bindInsertValues skips the
			// columns listed), so the columns are set there in ascending order.
			int[] sorted = columns.clone();
			Arrays.sort(sorted);
			replicate("UPDATE " + def.tableName + def.updateSql(sorted) + (where == null ? "" : " WHERE " + where), def,
					def.invertIndexes(sorted), values.clone(), null);
			return n;
		} catch (SQLException ex) {
			closeQuietly(ps);
			rollback();
			LOG.warn("Update failed: " + sql + ": " + ex.getMessage());
			return -1;
		}
	}

	/** Like updateRow; with validate, over-long strings are cut to their column length first. */
	public int updateRowChecked(TableDef def, Object[] values, int[] columns, String where, boolean validate) {
		if (validate && def.validate(values, columns) < 0) {
			return -1;
		}
		return updateRow(def, values, columns, where);
	}

	// ---------------------------------------------------------------- redundancy

	/**
	 * Hands a committed write on, as a KeDbRecord, to the queue of every enabled status holder
	 * while this server is in a redundancy group; a holder is enabled only while this server works.
	 * With def set, sql is prepared on the peer and def binds params there, leaving out the
	 * columns listed in paramTypes. RedundantDbThread applies records over its own connections to
	 * the peer, never through a DbSession, so nothing it applies is handed on again. On the log
	 * database it runs plain SQL and single prepared writes, so batches of log rows stay here.
	 */
	private void replicate(String sql, TableDef def, int[] paramTypes, Object[] params, List<Object[]> rows) {
		ServerGroup group = ServerGroup.getInstance();
		if (group.isStandalone() || (rows != null && this instanceof LogDatabase)) {
			return;
		}
		KeDbRecord record = new KeDbRecord(this instanceof LogDatabase ? 1 : 0, sql, System.currentTimeMillis());
		record.table = def;
		record.preparedSql = sql;
		record.paramTypes = paramTypes;
		record.params = params;
		record.batchRows = rows;
		for (int i = 0; i < ServerGroup.MAX_SERVERS; i++) {
			RedundantDbThread holder = group.getStatusHolder(i);
			if (holder != null && holder.isEnabled()) {
				holder.queue.enqueueFirst(record);
			}
		}
	}
}
