/*
 * Takes the table's earlier version number. For versions 0 and 1 it rebuilds the table from
 * GroupRxPermissionTable's current columns, losing all stored rows; for 2 or higher it does
 * nothing.
 */
package app.db;

/**
 * Upgrades the schema for the Group RX Permission table.
 */
final class GroupRxTableUpgrader implements SchemaUpgrade {
    @Override
    public void upgrade(Object dbSession, int previousVersion) {
        // Throws ClassCastException if given anything other than a DbSession.
        DbSession session = (DbSession)dbSession;
        if(previousVersion < 2){
            // Tables older than version 2 are dropped and recreated with the current columns
            session.dropTable(GroupRxPermissionTable.tableName);
            // The constraint text repeats the private one in GroupRxPermissionTable and must stay
            // identical to it; the drop comes first because the new table reuses the same name.
            TableDef recreateTable = new TableDef(GroupRxPermissionTable.tableName, GroupRxPermissionTable.columnDefs,
                    "CONSTRAINT consPermGroupRx PRIMARY KEY(groupId, deviceId)", GroupRxPermissionTable.version,
                    null, null);
            session.createTable(recreateTable);
        }
    }
}
