/*
 * The upgrade step a table definition carries: it brings the table from the stored version to
 * the definition's version.
 */
package app.db;

public interface Scalar extends SchemaUpgrade {
}
