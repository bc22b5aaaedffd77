package app.db;

public class DeviceRequest {
}
