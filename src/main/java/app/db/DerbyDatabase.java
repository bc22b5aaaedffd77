package app.db;

public class DerbyDatabase extends DbSession implements InstanceHolder {
}
