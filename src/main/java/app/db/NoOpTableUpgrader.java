/*
 * Leaves the table and its rows untouched, whatever previous version is given.
 */
package app.db;

/**
 * A SchemaUpgrade that leaves the table unchanged.
 */
final class NoOpTableUpgrader implements SchemaUpgrade {

    @Override
    public void upgrade(Object dbSession, int previousVersion) {
    }

}
