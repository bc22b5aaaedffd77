/*
 * Describes one table column and maps its SQL type text to a java.sql.Types code, plus a maximum
 * length for CHAR and VARCHAR. parseColumns builds definitions from flat name, type, constraint
 * and default quadruples. validate checks string values against maxLength. readValue and readRow
 * turn the current ResultSet row into Java objects by each column's sqlType, with JDBC ordinals
 * one higher than the array index.
 */
package app.db;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;

public class ColumnDef {

	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_LENGTH = -1;
	public static final int RESULT_CONVERSION_FAILED = -2;
	public static final int RESULT_TOO_LONG = -3;
	/**
	 * Only RESULT_TRUNCATED comes with a replacement value; the negative codes come with none.
	 */
	public static final int RESULT_TRUNCATED = 3;

	public static final int FLAG_CLEAR = 0;
	public static final int FLAG_SET = 1;

	public String name;
	public String type;
	public String constraint;
	public String defaultValue;
	public int sqlType;
	/**
	 * The maximum length when validating a column value against its type; a
	 * value of -1 indicates maximum length checking is not necessary
	 */
	public int maxLength;

	public ColumnDef(String name, String type, String constraint, String defaultValue) {
		this.name = name;
		this.type = type;
		this.constraint = constraint;
		this.defaultValue = defaultValue;
		// The type text is matched by prefix, so "INTEGER" also maps to Types.INTEGER.
		if (this.type.startsWith("INT")) {
			sqlType = java.sql.Types.INTEGER;
		} else if (this.type.startsWith("SMALLINT")) {
			sqlType = java.sql.Types.SMALLINT;
		} else if (this.type.startsWith("CHAR")) {
			sqlType = java.sql.Types.CHAR;
			int end = this.type.lastIndexOf(')');
			if (end == -1) {
				maxLength = -1;
			} else {
				// Index 5 skips "CHAR(", so "CHAR(16)" yields 16. Type text with no ')' leaves
				// maxLength at -1.
				String lengthText = this.type.substring(5, end);
				maxLength = Integer.parseInt(lengthText);
			}
		} else if (this.type.startsWith("VARCHAR")) {
			sqlType = java.sql.Types.VARCHAR;
			int end = this.type.lastIndexOf(')');
			if (end == -1)
				maxLength = -1;
			else {
				// Index 8 skips "VARCHAR(", so "VARCHAR(64)" gives substring(8, 10), which is 64.
				String lengthText = this.type.substring(8, end);
				maxLength = Integer.parseInt(lengthText);
			}
		} else if (this.type.startsWith("BOOLEAN")) {
			sqlType = java.sql.Types.BOOLEAN;
		} else if (this.type.startsWith("DATE")) {
			sqlType = java.sql.Types.DATE;
		} else if (this.type.startsWith("TIMESTAMP")) {
			sqlType = java.sql.Types.TIMESTAMP;
		} else if (this.type.startsWith("BLOB")) {
			sqlType = java.sql.Types.BLOB;
		} else if (this.type.startsWith("CLOB")) {
			sqlType = java.sql.Types.CLOB;
		} else {
			// Unrecognised type text maps to Types.NULL, which readValue always reads as null.
			sqlType = java.sql.Types.NULL;
		}
	}

	/**
	 * Only non-null CHAR or VARCHAR values with a known length are checked; every other value is
	 * OK. With maxLength 64 and a 70-char value, truncateStrings true returns TRUNCATED with the
	 * first 64 chars, and false returns TOO_LONG. A non-String value is checked through its
	 * toString, and any throw gives CONVERSION_FAILED.
	 */
	public ValidationResult validate(Object value, boolean truncateStrings) {
		String text;
		if ((sqlType == java.sql.Types.VARCHAR || sqlType == java.sql.Types.CHAR) && value != null
				&& maxLength != -1) {
			if (value instanceof String) {
				text = (String) value;
			} else {
				try {
					text = value.toString();
				} catch (Throwable t) {
					return new ValidationResult(RESULT_CONVERSION_FAILED);
				}
			}
			int length = text.length();
			if (length > maxLength) {
				if (truncateStrings)
					return new ValidationResult(RESULT_TRUNCATED, text.substring(0, maxLength));
				else
					return new ValidationResult(RESULT_TOO_LONG);
			}
		}
		return new ValidationResult(RESULT_OK);
	}

	public static ColumnDef[] parseColumns(String[] string) {
		// Elements beyond the last full group of four are ignored.
		int count = string.length / 4;
		ColumnDef[] defs = new ColumnDef[count];
		int index = 0;
		for (int i = 0; i < count; i++) {
			String name = string[index++];
			String type = string[index++];
			String constraint = string[index++];
			String defaultValue = string[index++];
			defs[i] = new ColumnDef(name, type, constraint, defaultValue);
		}
		return defs;
	}

	/**
	 * Returns the first column whose name matches exactly, case-sensitively, or null if none
	 * matches.
	 */
	public static ColumnDef findColumn(ColumnDef[] columns, String name) {
		for (int i = 0; i < columns.length; i++) {
			ColumnDef column = columns[i];
			if (column.name.equals(name))
				return column;
		}
		return null;
	}

	/**
	 * Columns for a grouped count: the named column followed by COUNT(*) as an INT, so rows read
	 * as (value, count).
	 */
	public static ColumnDef[] groupCount(ColumnDef[] columns, String name) {
		return new ColumnDef[] { findColumn(columns, name), new ColumnDef("COUNT(*)", "INT", "", "") };
	}

	public static Object readValue(ResultSet rs, int sqlType, int ordinal) throws SQLException {
		Object value = null;
		// The case labels are the numeric values of the java.sql.Types constants that the
		// constructor assigns.
		switch (sqlType) {
		case 0:
			value = null;
			break;
		case 16:
			value = rs.getBoolean(ordinal);
			break;
		case 1:
			// CHAR values are trimmed of padding. For SQL NULL, getString returns null and the
			// value is null.
			value = StringUtils.trim(rs.getString(ordinal));
			break;
		case 12:
			value = rs.getString(ordinal);
			break;
		case 4:
			value = new Integer(rs.getInt(ordinal));
			break;
		case 5:
			value = new Integer(rs.getShort(ordinal));
			break;
		case 91:
			value = rs.getDate(ordinal);
			break;
		case 93:
			value = rs.getTimestamp(ordinal);
			break;
		case 2004:
			// Only whether a BLOB is present is reported, as 1 or 0, never its content.
			value = (rs.getBlob(ordinal) == null) ? 0 : 1;
			break;
		case 2005:
			Reader reader = null;
			try {
				reader = rs.getCharacterStream(ordinal);
				// The whole CLOB is read into a String; any failure yields null.
				value = readAll(reader);
			} catch (Exception ex) {
				value = null;
			}
			break;
		default:
			value = null;
			break;
		}
		return value;
	}

	public static Object[] readRow(ResultSet rs, ColumnDef[] columns) throws SQLException {
		int count = columns.length;
		Object[] objects = new Object[count];
		try {
			for (int i = 0; i < count; i++) {
				ColumnDef column = columns[i];
				// JDBC ordinals start at 1, so the result set's columns must be in the same order
				// as the array.
				objects[i] = readValue(rs, column.sqlType, i + 1);
			}
			return objects;
		} catch (Exception ex) {
			// Any failure, including runtime exceptions, is rethrown as an SQLException carrying
			// the original's text.
			throw new SQLException(ex.toString());
		}
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuffer buffer = new StringBuffer(8192);
		char[] cbuf = new char[8192];
		int len;
		// Reads chunks of up to 8192 chars until read returns -1 at end of stream.
		while ((len = reader.read(cbuf)) != -1)
			buffer.append(cbuf, 0, len);
		return buffer.toString();
	}
}
