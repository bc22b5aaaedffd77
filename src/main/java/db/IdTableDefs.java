/*
 * The user permission table keyed by a VMCN id column.
 */
package db;

import app.db.TableDef;
import database.UserVmcnPermissionTable;

public class IdTableDefs {
	public static final TableDef TABLE = UserVmcnPermissionTable.TABLE;
}
