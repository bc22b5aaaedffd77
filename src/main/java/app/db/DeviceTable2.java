package app.db;

public class DeviceTable2 {
}
