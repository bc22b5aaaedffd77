package app.devicedb;

public class LogCursor<T> {
}
