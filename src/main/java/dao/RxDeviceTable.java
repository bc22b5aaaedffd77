package dao;

public class RxDeviceTable {
}
