package app.devicedb;

public class LogStore {
}
