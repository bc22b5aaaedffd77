package app.db;

public class DbSession {
}
