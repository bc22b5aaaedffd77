/*
 * Upgrade step that changes nothing, whatever the stored old version.
 */
package app.db;

final class NoOpMigration implements Scalar {
	@Override
	public void upgrade(Object context, int oldVersion) {
	}
}
