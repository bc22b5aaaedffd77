package database;

public class DeviceView {
}
