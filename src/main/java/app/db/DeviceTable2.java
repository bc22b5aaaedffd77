/*
 * The receiver property table KeTableRxProperty: one row per receiver, keyed by the deviceId of
 * its KeTableRxBasic row, with the receiver's versions, network, manager, security, log and
 * transmitter-address settings. Positions 34 to 40 are kept free for receiver options.
 */
package app.db;

public class DeviceTable2 {
	public static final String tableName = "KeTableRxProperty";
	public static final int version = 1;
	private static final String[] columnDefs = {
		"deviceId", "VARCHAR(32)", "NOT NULL REFERENCES " + RxBasicTable.tableName + "(deviceId) ON DELETE CASCADE", "",
		"hardware", "VARCHAR(16)", "", "",
		"firmware", "VARCHAR(16)", "", "",
		"fpga", "VARCHAR(16)", "", "",
		"description", "VARCHAR(256)", "", "",
		"ipInstaller", "INT", "DEFAULT 0", "",
		"ipDhcp", "BOOLEAN", "DEFAULT true", "",
		"ipAddress", "VARCHAR(64)", "", "",
		"ipNetmask", "VARCHAR(64)", "", "",
		"ipGateway", "VARCHAR(64)", "", "",
		"ipDnsFlag", "BOOLEAN", "DEFAULT true", "",
		"ipDns1", "VARCHAR(64)", "", "",
		"ipDns2", "VARCHAR(64)", "", "",
		"managerIP", "VARCHAR(64)", "", "",
		"managerPort", "INT", "DEFAULT 0", "",
		"modeFlag", "INT", "DEFAULT 0", "",
		"passwdEnFlag", "BOOLEAN", "DEFAULT false", "",
		"password", "VARCHAR(256)", "", "",
		"videoEnFlag", "BOOLEAN", "DEFAULT false", "",
		"audioEnFlag", "BOOLEAN", "DEFAULT false", "",
		"usbEnFlag", "BOOLEAN", "DEFAULT false", "",
		"resetDefaultFlag", "BOOLEAN", "DEFAULT false", "",
		"loginRequired", "BOOLEAN", "DEFAULT false", "",
		"logToAtenEn", "BOOLEAN", "DEFAULT false", "",
		"logToAtenMac", "VARCHAR(64)", "", "",
		"logToAtenPort", "INT", "DEFAULT 9000", "",
		"logToSyslogEn", "BOOLEAN", "DEFAULT false", "",
		"logToSyslogIP", "VARCHAR(64)", "", "",
		"logToSyslogPort", "INT", "DEFAULT 514", "",
		"tmSynMgr", "BOOLEAN", "DEFAULT false", "",
		"tmSynNtp", "BOOLEAN", "DEFAULT false", "",
		"txAudioIP", "VARCHAR(64)", "", "",
		"txUsbIP", "VARCHAR(64)", "", "",
		"txVideoIP", "VARCHAR(64)", "", "",
		"rxOption1", "INT", "DEFAULT 0", "",
		"rxOption2", "INT", "DEFAULT 0", "",
		"rxOption3", "INT", "DEFAULT 0", "",
		"rxOption4", "INT", "DEFAULT 0", "",
		"rxOption5", "INT", "DEFAULT 0", "",
		"rxOption6", "INT", "DEFAULT 0", "",
		"rxOption7", "INT", "DEFAULT 0", "",
		"location", "VARCHAR(64)", "", "",
		"locationId", "INT", "DEFAULT 0", "",
		"perm", "INT", "DEFAULT 0", "",
		"ipDhcp1", "BOOLEAN", "DEFAULT true", "",
		"ipAddress1", "VARCHAR(64)", "", "",
		"ipNetmask1", "VARCHAR(64)", "", "",
		"ipGateway1", "VARCHAR(64)", "", "",
		"reMd", "INT", "DEFAULT 0", "",
		"expandinfo", "VARCHAR(4096)", "", "",
	};
	public static final ColumnDef[] columns = ColumnDef.parseColumns(columnDefs);
	public static final TableDef table = new TableDef(tableName, columns, null, version);
}
