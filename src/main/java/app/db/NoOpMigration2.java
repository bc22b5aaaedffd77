/*
 * Upgrade step that changes nothing; it only casts the schema to DbSession.
 */
package app.db;

final class NoOpMigration2 implements SchemaUpgrade {
	@Override
	public void upgrade(Object schema, int from) {
		DbSession db = (DbSession) schema;
	}
}
