/*
 * The user group permission table keyed by a VMCN id column.
 */
package db;

import app.db.TableDef;
import database.GroupVmcnPermissionTable;

public class IdLookupDefs {
	public static final TableDef TABLE = GroupVmcnPermissionTable.TABLE;
}
