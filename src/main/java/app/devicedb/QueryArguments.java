/*
 * The text and bound values of one parameterised query. In mode 0 the text is a whole statement;
 * in mode 1 (set by setCondition) it is the tail after "SELECT columns FROM table", such as
 * " WHERE deviceId = ? ORDER BY deviceId". addParameter binds the next '?' and returns the number
 * of values bound so far, or -1 when the value cannot be bound.
 */
package app.devicedb;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class QueryArguments {
	public static final int MODE_STATEMENT = 0;
	public static final int MODE_CONDITION = 1;

	private String sql = "";
	private int mode = MODE_STATEMENT;
	private int maxRows = 0;
	private int startIndex = 0;
	private final List<Integer> types = new ArrayList<Integer>();
	private final List<Object> values = new ArrayList<Object>();

	public void setSql(String sql) {
		this.sql = sql == null ? "" : sql;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setCondition(String condition) {
		setMode(MODE_CONDITION);
		setSql(condition);
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/** Number of leading rows skipped before rows are returned. */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public int addParameter(int sqlType, Object value) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.BIGINT:
		case Types.BOOLEAN:
		case Types.TIMESTAMP:
		case Types.DATE:
			break;
		default:
			return -1;
		}
		types.add(sqlType);
		values.add(value);
		return values.size();
	}

	public int getParameterCount() {
		return values.size();
	}

	/** The statement text for a query on the given columns of the given table or tables. */
	public String toSql(String columnList, String tables) {
		if (mode == MODE_CONDITION) {
			return "SELECT " + columnList + " FROM " + tables + " " + sql;
		}
		return sql;
	}

	public void bind(PreparedStatement stmt) throws SQLException {
		if (maxRows > 0) {
			stmt.setMaxRows(startIndex + maxRows);
		}
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			if (value == null) {
				stmt.setNull(i + 1, types.get(i));
			} else {
				stmt.setObject(i + 1, value, types.get(i));
			}
		}
	}
}
