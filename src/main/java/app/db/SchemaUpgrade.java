package app.db;

/**
 * This interface is used to run the code that reconfigures the database
 * when upgrading from one version to another version.
 * The code needs to know what version to update from.
 *
 */
public interface SchemaUpgrade {

    public void upgrade(Object obj, int oldVersion);
}
