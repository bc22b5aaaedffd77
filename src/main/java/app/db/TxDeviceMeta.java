package app.db;

public class TxDeviceMeta {
}
