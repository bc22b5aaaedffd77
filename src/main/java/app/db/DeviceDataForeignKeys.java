/*
 * Maps one constraint name to its foreign-key clause, making rxId reference
 * KETABLERXBASIC(DEVICEID) with cascading delete; UserDeviceDataTable hands this map to TableDef
 * as its foreign keys, in insertion order.
 */
package app.db;

import java.util.LinkedHashMap;

//*******************************************************************************
final class DeviceDataForeignKeys extends LinkedHashMap<String, String>
//*******************************************************************************
{
    //***************************************************************************
    DeviceDataForeignKeys()
    //***************************************************************************
    {
        super();
        this.put(
                "FK_KETABLEUSERDEVICEDATA_KETABLERXBASIC",
                "FOREIGN KEY (rxId) REFERENCES KETABLERXBASIC(DEVICEID) ON DELETE CASCADE");
    }
}
