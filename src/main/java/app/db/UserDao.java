/*
 * Users and user groups: the KeTableUserBasic row (name, password, role, description, rfId) with
 * its KeTableUserProfile row, the KeTableGroupBasic rows and the user/group links in
 * KeTableUserGroup. Names and ids are bound as parameters. The insert helpers return the generated
 * id as text, or a negative number as text when nothing was inserted.
 */
package app.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class UserDao {
	private static final Logger LOG = Log.getLogger(UserDao.class);
	private static final UserDao INSTANCE = new UserDao();

	public static UserDao getInstance() {
		return INSTANCE;
	}

	/** The value of the first column of the first row of a one-parameter query, or null. */
	private static String queryFirst(DbSession db, String sql, Object param) {
		try (PreparedStatement ps = db.getConnection().prepareStatement(sql)) {
			ps.setObject(1, param);
			ResultSet rs = ps.executeQuery();
			String value = null;
			if (rs.next()) {
				Object v = rs.getObject(1);
				value = v == null ? "" : String.valueOf(v);
			}
			db.getConnection().commit();
			return value;
		} catch (SQLException ex) {
			LOG.warn("Query failed: " + sql + ": " + ex.getMessage());
			return null;
		}
	}

	private static int parseId(String id) {
		try {
			return Integer.parseInt(id);
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/** The password of the user with this name; null when there is no such user. */
	public String findUserField(DbSession db, String name) {
		return queryFirst(db, "SELECT password FROM " + UserBasicTable.TABLE_NAME + " WHERE userName = ?", name);
	}

	public String findUserId(DbSession db, String userId) {
		return queryFirst(db, "SELECT userId FROM " + UserBasicTable.TABLE_NAME + " WHERE userId = ?", parseId(userId));
	}

	public String findGroupId(DbSession db, String groupId) {
		return queryFirst(db, "SELECT groupId FROM " + GroupBasicTable.tableName + " WHERE groupId = ?", parseId(groupId));
	}

	/** The description of the group with this name ("" when it has none); null when there is no such group. */
	public String findRecordField(DbSession db, String name) {
		return queryFirst(db, "SELECT description FROM " + GroupBasicTable.tableName + " WHERE groupName = ?", name);
	}

	public int countByName(DbSession db, String name) {
		String n = queryFirst(db, "SELECT COUNT(*) FROM " + UserBasicTable.TABLE_NAME + " WHERE userName = ?", name);
		return n == null ? -1 : Integer.parseInt(n);
	}

	public int countGroupRows(DbSession db, String name) {
		String n = queryFirst(db, "SELECT COUNT(*) FROM " + GroupBasicTable.tableName + " WHERE groupName = ?", name);
		return n == null ? -1 : Integer.parseInt(n);
	}

	public ArrayList<Object[]> listUserRows(DbSession db) {
		return db.selectRowsWhere(UserBasicTable.TABLE, "ORDER BY userId");
	}

	public ArrayList<Object[]> listGroupRows(DbSession db) {
		return db.selectRowsWhere(GroupBasicTable.table, "ORDER BY groupId");
	}

	/** Inserts the basic row with a generated id and the user's profile row with its defaults. */
	public String insertUser(DbSession db, Object[] values) {
		try {
			Tuple<Integer, int[]> result = db.insertRow(UserBasicTable.TABLE, new int[] { UserBasicTable.USER_ID_INDEX }, values);
			if (result.first <= 0 || result.second.length == 0) {
				return "-1";
			}
			int id = result.second[0];
			Object[] profile = new Object[UserProfileTable.COLUMNS.length];
			profile[UserProfileTable.USER_ID_INDEX] = id;
			int[] defaults = new int[profile.length - 1];
			for (int i = 0; i < defaults.length; i++) {
				defaults[i] = i + 1;
			}
			db.insertRow(UserProfileTable.TABLE, defaults, profile);
			return String.valueOf(id);
		} catch (SQLException ex) {
			LOG.warn("Insert user failed: " + ex.getMessage());
			return "-1";
		}
	}

	public String insertGroup(DbSession db, Object[] values) {
		try {
			Tuple<Integer, int[]> result = db.insertRow(GroupBasicTable.table, new int[] { GroupBasicTable.GROUP_ID_COLUMN }, values);
			return result.first > 0 && result.second.length > 0 ? String.valueOf(result.second[0]) : "-1";
		} catch (SQLException ex) {
			LOG.warn("Insert group failed: " + ex.getMessage());
			return "-1";
		}
	}

	public int updateUser(DbSession db, Object[] values, int[] columns, String where) {
		return db.updateRow(UserBasicTable.TABLE, values, columns, where);
	}

	public int updateUserFields(DbSession db, Object[] values, int[] columns, String where) {
		return db.updateRow(UserProfileTable.TABLE, values, columns, where);
	}

	public int unlinkUserGroups(DbSession db, String userId) {
		return db.executeUpdate(db.buildDeleteSql(UserGroupTable.TABLE_NAME, "WHERE userId = " + parseId(userId)));
	}

	public int unlinkGroupMembers(DbSession db, String groupId) {
		return db.executeUpdate(db.buildDeleteSql(UserGroupTable.TABLE_NAME, "WHERE groupId = " + parseId(groupId)));
	}

	public int linkUserToGroup(DbSession db, String userId, String groupId) {
		try {
			return db.insertRow(UserGroupTable.TABLE, null, new Object[] { parseId(userId), parseId(groupId) }).first;
		} catch (SQLException ex) {
			LOG.warn("Link of user " + userId + " to group " + groupId + " failed: " + ex.getMessage());
			return -1;
		}
	}
}
