/*
 * A fixed list of seed rows; each array holds a table name followed by column-name and value
 * pairs. It has two RxBasicTable rows with DEVICEID and DEVICEMAC, and two DeviceTable2 rows with
 * only DEVICEID.
 */
package app.db;

import java.util.ArrayList;

final class DefaultDeviceRows extends ArrayList<String[]> {
	DefaultDeviceRows() {
		add(new String[] { RxBasicTable.table.tableName,
				"DEVICEID",
				"0000000000000000",
				"DEVICEMAC",
				"00:00:00:00:00:00" });
		add(new String[] { RxBasicTable.table.tableName,
				"DEVICEID",
				"FFFFFFFFFFFFFFFF",
				"DEVICEMAC",
				"FF:FF:FF:FF:FF:FF" });
		add(new String[] { DeviceTable2.table.tableName,
				"DEVICEID",
				"0000000000000000"
		});
		add(new String[] { DeviceTable2.table.tableName,
				"DEVICEID",
				"FFFFFFFFFFFFFFFF"
		});
	}
}
