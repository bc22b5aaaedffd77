/*
 * Leaves the table unchanged: upgrade does nothing for any oldVersion.
 */
package app.db;

final class PresetScheduleItemTableMigration implements SchemaUpgrade{
    @Override
    public void upgrade(Object db, int oldVersion) {
    }
}
