/*
 * Describes KeTableTxProperty, which holds per-device settings linked to KeTableTxBasic by
 * deviceId with ON DELETE CASCADE, so removing a device drops its property rows. The table is at
 * schema version 9. TxPropertyMigration adds the columns that versions 6 to 9 introduced, reading
 * their definitions from SCHEMA through the *_COLUMN indexes.
 */
package app.db;

public class TxPropertyTable {
	public static final String TABLE_NAME = "KeTableTxProperty";
	/**
	 * Raising this number needs a matching step in TxPropertyMigration that adds the new columns
	 * and records the new version.
	 */
	public static final int VERSION = 9;
	/**
	 * Four strings per column, in order. Appending at the end keeps every existing index valid,
	 * while inserting in the middle shifts every later *_COLUMN constant. The foreign key takes
	 * its table name from TxBasicTable.TABLE_NAME, so renaming that table follows through here.
	 */
	public static final String[] COLUMNS =
		{
			"deviceId", "VARCHAR(32)", "NOT NULL REFERENCES " + TxBasicTable.TABLE_NAME + "(deviceId) ON DELETE CASCADE", "",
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
			"rsEnFlag", "BOOLEAN", "DEFAULT false", "",
			
			"logToDevEn", "BOOLEAN", "DEFAULT false", "",
			"logToAtenEn", "BOOLEAN", "DEFAULT false", "",
			"logToAtenMac", "VARCHAR(64)", "", "",
			"logToAtenPort", "INT", "DEFAULT 9000", "",
			"logToSyslogEn", "BOOLEAN", "DEFAULT false", "",
			"logToSyslogIP", "VARCHAR(64)", "", "",
			"logToSyslogPort", "INT", "DEFAULT 514", "",
			
			"tmSynMgr", "BOOLEAN", "DEFAULT false", "",
			"tmSynNtp", "BOOLEAN", "DEFAULT false", "",
			
			"txEdidMode", "INT", "DEFAULT 0", "",
			"txVideoMCastEn", "BOOLEAN", "DEFAULT false", "",
			"txVideoMCastIp", "VARCHAR(64)", "", "",
			"txAudioMCastEn", "BOOLEAN", "DEFAULT false", "",
			"txAudioMCastIp", "VARCHAR(64)", "", "",
			"txBgRefresh", "INT", "DEFAULT 0", "",
			
			"txBandwidth", "INT", "DEFAULT 0", "",
			"txColorDepth", "INT", "DEFAULT 0", "",
			"txSampleRate", "INT", "DEFAULT 0", "",
			"txVideoQty", "INT", "DEFAULT 0", "",
			"txOperationMode", "INT", "DEFAULT 0", "", 
			"txStatisticTime", "BIGINT", "DEFAULT 0", "",

			"location", "VARCHAR(64)", "", "",
			"locationId", "INT", "DEFAULT 0", "",

			"txOptionMode1", "INT", "DEFAULT 0", "",

			"txOccupyPriority", "INT", "DEFAULT 0", "",
			"txRelayBypassEn", "INT", "DEFAULT 0", "",
			"txDoSelect", "INT", "DEFAULT 0", "",
			"txNCNOSelect", "INT", "DEFAULT 0", "",

			"expandinfo", "VARCHAR(4096)", "", ""
		};
	/**
	 * Built once at class load; the migration and the index constants below both rely on this
	 * array's order.
	 */
	public static final ColumnDef[] SCHEMA = ColumnDef.parseColumns(COLUMNS);
	private static final Scalar MIGRATION = new TxPropertyMigration();
	/**
	 * Carries version 9 and the migration object together with the column list.
	 */
	public static final TableDef TABLE = new TableDef(TABLE_NAME, SCHEMA, null, VERSION, MIGRATION);
	
	/**
	 * One constant per COLUMNS entry, 0 to 50 in order; expandinfo, the 51st column, is 50.
	 */
	public static final int DEVICE_ID_COLUMN = 0;
	public static final int HARDWARE_COLUMN = 1;
	public static final int FIRMWARE_COLUMN = 2;
	public static final int FPGA_COLUMN = 3;
	public static final int DESCRIPTION_COLUMN = 4;
	/**
	 * ipInstaller to managerPort, indexes 5 to 14; ipDhcp and ipDnsFlag default to true, while the
	 * other BOOLEAN columns default to false.
	 */
	public static final int IP_INSTALLER_COLUMN = 5;
	public static final int IP_DHCP_COLUMN = 6;
	public static final int IP_ADDRESS_COLUMN = 7;
	public static final int IP_NETMASK_COLUMN = 8;
	public static final int IP_GATEWAY_COLUMN = 9;
	public static final int IP_DNS_FLAG_COLUMN = 10;
	public static final int IP_DNS1_COLUMN = 11;
	public static final int IP_DNS2_COLUMN = 12;
	public static final int MANAGER_IP_COLUMN = 13;
	public static final int MANAGER_PORT_COLUMN = 14;
	/**
	 * modeFlag to rsEnFlag, indexes 15 to 21; modeFlag is the only INT among them.
	 */
	public static final int MODE_FLAG_COLUMN = 15;
	public static final int PASSWD_EN_FLAG_COLUMN = 16;
	public static final int PASSWORD_COLUMN = 17;
	public static final int VIDEO_EN_FLAG_COLUMN = 18;
	public static final int AUDIO_EN_FLAG_COLUMN = 19;
	public static final int USB_EN_FLAG_COLUMN = 20;
	public static final int RS_EN_FLAG_COLUMN = 21;
	public static final int LOG_TO_DEV_EN_COLUMN = 22;
	/**
	 * These three constant names differ from their column names: they index the logTo columns at
	 * positions 23 to 25, between logToDevEn and logToSyslogEn.
	 */
	public static final int LOG_TO_VENDOR_EN_COLUMN = 23;
	public static final int LOG_TO_VENDOR_MAC_COLUMN = 24;
	public static final int LOG_TO_VENDOR_PORT_COLUMN = 25;
	public static final int LOG_TO_SYSLOG_EN_COLUMN = 26;
	public static final int LOG_TO_SYSLOG_IP_COLUMN = 27;
	public static final int LOG_TO_SYSLOG_PORT_COLUMN = 28;
	public static final int TM_SYN_MGR_COLUMN = 29;
	public static final int TM_SYN_NTP_COLUMN = 30;
	/**
	 * txEdidMode to txStatisticTime, indexes 31 to 42; txStatisticTime is the only BIGINT column
	 * in the table.
	 */
	public static final int TX_EDID_MODE_COLUMN = 31;
	public static final int TX_VIDEO_MCAST_EN_COLUMN = 32;
	public static final int TX_VIDEO_MCAST_IP_COLUMN = 33;
	public static final int TX_AUDIO_MCAST_EN_COLUMN = 34;
	public static final int TX_AUDIO_MCAST_IP_COLUMN = 35;
	public static final int TX_BG_REFRESH_COLUMN = 36;
	public static final int TX_BANDWIDTH_COLUMN = 37;
	public static final int TX_COLOR_DEPTH_COLUMN = 38;
	public static final int TX_SAMPLE_RATE_COLUMN = 39;
	public static final int TX_VIDEO_QTY_COLUMN = 40;
	public static final int TX_OPERATION_MODE_COLUMN = 41;
	public static final int TX_STATISTIC_TIME_COLUMN = 42;
	/**
	 * Added by the version 6 migration step.
	 */
	public static final int LOCATION_COLUMN = 43;	
	/**
	 * Added by the version 7 migration step.
	 */
	public static final int LOCATION_ID_COLUMN = 44;
	/**
	 * From here through index 49, the five columns that the version 8 step adds together.
	 */
	public static final int TX_OPTION_MODE1_COLUMN = 45;

	public static final int TX_OCCUPY_PRIORITY_COLUMN = 46;
	public static final int TX_RELAY_BYPASS_EN_COLUMN = 47;
	public static final int TX_DO_SELECT_COLUMN = 48;
	public static final int TX_NCNO_SELECT_COLUMN = 49;
	/**
	 * Added by the version 9 step and currently the last column, so a new column would take index
	 * 51.
	 */
	public static final int EXPANDINFO_COLUMN = 50;
	
	/**
	 * Bit masks, not column indexes; each trailing comment gives the bit. FLAG_VALUE_2B equals
	 * FLAG_VALUE_2 and FLAG_VALUE_1B equals FLAG_VALUE_1, so the B pair tests the same bits.
	 */
	public static final int FLAG_VALUE_1 = 1; 	// bit(0): 0x01
	public static final int FLAG_VALUE_2 = 2; 	// bit(1): 0x02
	public static final int FLAG_VALUE_8 = 8; 	// bit(3): 0x08
	public static final int FLAG_VALUE_4 = 4; 	// bit(2): 0x04
	public static final int FLAG_VALUE_2B = 2; 	// bit(1): 0x02
	public static final int FLAG_VALUE_1B = 1; 	// bit(0): 0x01
}
