/*
 * Wraps a ResultSet opened through DbSession and exposes it as an Enumeration of row arrays
 * decoded by ColumnDef.readRow. The constructors differ only in which DbSession query opens the
 * set: paged or not, and with parameters or raw filter text. position counts the rows advanced and
 * becomes -1 past the end. lastRow keeps the final row number once the end is reached, so seek and
 * backward moves can resume from there. hasMoreElements advances the cursor, so it must be called
 * once before each nextElement, which only reads the current row.
 */
package app.db;

import app.devicedb.QueryArguments;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CursorEnumeration implements Enumeration<Object[]> {

	private ResultSet resultSet;
	private ColumnDef[] columns;
	private String tableName;
	private int position;
	private int lastRow;

	final DbSession session;
	/**
	 * The assertion switch is taken from DbSession's class, so the checks in seek and movePrevious
	 * run only when assertions are enabled for that class.
	 */
	private static final boolean assertionsDisabled = !DbSession.class.desiredAssertionStatus();

	public CursorEnumeration(DbSession dbSession, TableDef table, QueryArguments qa, int startRow, int rowCount) {
		this(dbSession, table.columns, table.tableName, qa, startRow, rowCount);
	}

	public CursorEnumeration(DbSession dbSession, TableDef table, String where, int startRow, int rowCount) {
		this(dbSession, table.columns, table.tableName, where, startRow, rowCount);
	}

	public CursorEnumeration(DbSession dbSession, TableDef table, QueryArguments qa) {
		this(dbSession, table.columns, table.tableName, qa);
	}

	public CursorEnumeration(DbSession dbSession, TableDef table, String where) {
		this(dbSession, table.columns, table.tableName, where);
	}

	public CursorEnumeration(DbSession dbSession, ColumnDef[] columns, String tableName, QueryArguments qa,
			int startRow, int rowCount) {
		this.session = dbSession;
		bind(columns, tableName);
		resultSet = dbSession.queryPage(columns, tableName, qa, startRow, rowCount);
	}

	public CursorEnumeration(DbSession dbSession, ColumnDef[] columns, String tableName, String where, int startRow,
			int rowCount) {
		this.session = dbSession;
		bind(columns, tableName);
		resultSet = dbSession.queryPageWhere(columns, tableName, where, startRow, rowCount);
	}

	public CursorEnumeration(DbSession dbSession, ColumnDef[] columns, String tableName, QueryArguments qa) {
		this.session = dbSession;
		bind(columns, tableName);
		resultSet = dbSession.queryColumns(columns, tableName, qa);
	}

	public CursorEnumeration(DbSession dbSession, ColumnDef[] columns, String tableName, String where) {
		this.session = dbSession;
		bind(columns, tableName);
		resultSet = dbSession.queryColumnsWhere(columns, tableName, where);
	}

	private void bind(ColumnDef[] columns, String tableName) {
		this.columns = columns;
		this.tableName = tableName;
		position = 0;
		// A lastRow of -1 means the end of the result set has not been seen yet.
		lastRow = -1;
	}

	public boolean isOpen() {
		// This is true whenever the query returned a ResultSet; close does not change it.
		return resultSet != null;
	}

	public boolean isScrollable() {
		boolean scrollable = false;
		if (resultSet != null) {
			try {
				scrollable = resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY;
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return scrollable;
	}

	public int getPosition() {
		return position;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int count() {
		int count = 0;
		try {
			// Jumps to the last row to read its number, then rewinds to before the first row,
			// which needs a scrollable set. An empty set returns 0.
			if (resultSet.last()) {
				count = resultSet.getRow();
				resultSet.beforeFirst();
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return count;
	}

	public int seek(int index) {
		int skip;
		// Past the end, the base is lastRow + 1, and an index above lastRow does nothing. For
		// example, at position 3, seek(5) moves forward 2. With lastRow 10, seek(8) gives 8 - 11 =
		// -3 and moves back 3.
		if (position == -1) {
			if (!assertionsDisabled && (lastRow == -1)) {
				throw new AssertionError();
			}
			if (index > lastRow) {
				return 0;
			}
			skip = lastRow + 1;
		} else {
			skip = position;
		}
		skip = index - skip;
		if (skip == 0) {
			return 0;
		}
		return move(skip);
	}

	public int move(int skip) {
		if (resultSet == null) {
			return 0;
		}
		int skipped = 0;
		try {
			if (skip > 0) {
				// Each next() advances one row. At the end, lastRow is set once, position becomes
				// -1, and the number of rows actually skipped is returned.
				while (skipped < skip) {
					if (resultSet.next()) {
						++position;
						++skipped;
					} else {
						if (lastRow == -1) {
							lastRow = position;
						}
						position = -1;
						break;
					}
				}
			} else {
				// Backward moves need a scrollable set, and the result is returned as a negative
				// count.
				if (!isScrollable()) {
					return 0;
				}
				skip = -skip;
				while (skipped < skip && movePrevious()) {
					++skipped;
				}
				skipped = -skipped;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return skipped;
	}

	private boolean movePrevious() {
		boolean move = false;
		try {
			// Coming back from past the end restores position to lastRow, and running off the
			// start sets position 0. The method returns true only when the cursor actually moved
			// back by one row.
			if (resultSet.previous()) {
				if (position == -1) {
					if (!assertionsDisabled && (lastRow == -1))
						throw new AssertionError();

					position = lastRow;
				} else {
					--position;
				}
				move = true;
			} else {
				move = position > 0;
				position = 0;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return move;
	}

	public boolean moveBack() {
		if (isScrollable()) {
			return movePrevious();
		}
		return false;
	}

	@Override
	public boolean hasMoreElements() {
		boolean hasMore = false;
		try {
			// The cursor moves here, not in nextElement. At the end, lastRow is recorded only the
			// first time and position becomes -1.
			if (resultSet != null && resultSet.next()) {
				hasMore = true;
				++position;
			} else {
				if (lastRow == -1) {
					lastRow = position;
				}
				position = -1;
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
			Logger.getLogger(DbSession.class.getName()).log(Level.SEVERE, null, ex);
		}
		return hasMore;
	}

	/**
	 * Reads the current row of the result set
	 */
	public Object[] readRow() {
		try {
			// Decodes all the columns of the current row in order; returns null after an
			// SQLException.
			return ColumnDef.readRow(resultSet, columns);
		} catch (SQLException ex) {
			ex.printStackTrace();
			Logger.getLogger(DbSession.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public void close() {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public Object[] nextElement() {
		// Only reads the row that the last hasMoreElements call moved to.
		return readRow();
	}
}
