package app.db;

public class DbTables {
}
