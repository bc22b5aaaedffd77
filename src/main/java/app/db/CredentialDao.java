/*
 * Singleton that reads and writes KeTableCredential rows through a DbSession, converting between
 * row arrays and maps keyed "id", "name", "user" and "password". Loading builds a parameterised OR
 * query over the requested ids. Saving fills in missing fields and batch-inserts all entries in
 * one call. Any exception in either method is rethrown wrapped in a RuntimeException.
 */
package app.db;

import app.devicedb.QueryArguments;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CredentialDao {

	private static CredentialDao INSTANCE = new CredentialDao();

	public static CredentialDao getInstance() {
		return INSTANCE;
	}

	@SuppressWarnings("unused")
	private final boolean enabled;

	private CredentialDao() {
		this.enabled = true;
	}

	public HashMap<String, HashMap<String, String>> loadCredentialsById(DbSession dbSession, List<String> idList) {
		StringBuilder where = new StringBuilder();
		HashMap<String, HashMap<String, String>> idMap = new HashMap<String, HashMap<String, String>>();
		QueryArguments qa = new QueryArguments();
		try {
			qa.setStartIndex(0);
			// Each id adds "cid = ? " with a VARCHAR parameter, so two ids give "cid = ?  or cid =
			// ? " with parameters in list order. A null or empty list leaves the filter empty, so
			// every row is selected.
			if (idList != null && !idList.isEmpty()) {
				for (int i = 0; i < idList.size(); i++) {
					String query = CredentialTable.COLUMN_DEFS[CredentialTable.COL_ID].name + " = ? ";
					qa.addParameter(Types.VARCHAR, idList.get(i));
					if (i == idList.size() - 1) {
						where.append(query);
					} else {
						query = query + " or ";
						where.append(query);
					}
				}
			}
			String queryAll = where.toString();
			String sql =
					queryAll.length() > 0 ? "SELECT * FROM " + CredentialTable.TABLE_NAME + " where " + queryAll
							: "SELECT * FROM " + CredentialTable.TABLE_NAME;
			qa.setSql(sql);
			ArrayList<Object[]> result = dbSession.selectRows(CredentialTable.TABLE, qa);
			// Rows are read by the COL_ ordinals, and the resulting maps are keyed by cid.
			for (int i = 0; i < result.size(); i++) {
				Object[] objs = result.get(i);
				String cid = (String) objs[CredentialTable.COL_ID];
				String cname = (String) objs[CredentialTable.COL_NAME];
				String uname = (String) objs[CredentialTable.COL_USER];
				String pwd = (String) objs[CredentialTable.COL_PASSWORD];

				HashMap<String, String> credential = new HashMap<String, String>();
				credential.put("id", cid);
				credential.put("name", cname);
				credential.put("user", uname);
				credential.put("password", pwd);
				idMap.put(cid, credential);
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return idMap;
	}

	public int saveCredentials(DbSession dbSession, List<HashMap<String, String>> credentialList) {
		int returnValue = -1;
		int[] onUpdateIndexes = null;
		try {
			List<Object[]> valueList = new ArrayList<Object[]>();
			for (int i = 0; i < credentialList.size(); i++) {
				HashMap<String, String> credential = credentialList.get(i);
				String cid = credential.get("id");
				// A missing or empty id gets a random UUID, so that entry is inserted as a new
				// row.
				if (cid == null || cid.isEmpty()) {
					UUID uuid = UUID.randomUUID();
					String sUuid = uuid.toString();
					cid = sUuid;
				}
				String cname = credential.get("name");
				// A blank name becomes "Credential" plus the entry's 1-based position, so the
				// third entry becomes "Credential3".
				if (cname == null || cname.trim().equals("")) {
					cname = "Credential" + (i + 1);
				}
				String uname = credential.get("user");
				// Null user and password values are stored as empty strings.
				if (uname == null)
					uname = "";
				String pwd = credential.get("password");
				if (pwd == null)
					pwd = "";
				Object[] rows = new Object[4];
				rows[CredentialTable.COL_ID] = cid;
				rows[CredentialTable.COL_NAME] = cname;
				rows[CredentialTable.COL_USER] = uname;
				rows[CredentialTable.COL_PASSWORD] = pwd;
				valueList.add(rows);
			}
			Tuple<Integer, int[]> updateCount = dbSession.batchInsert(CredentialTable.TABLE, onUpdateIndexes,
					valueList, true, true);
			// The caller gets the first count reported by batchInsert.
			returnValue = updateCount.first;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
		return returnValue;
	}
}
