package app.db;

public class BaseConnection {
}
