/*
 * Reads and writes device, target, preset and polling records in the Derby database behind the
 * BaseDataAccess overrides. Every public method takes the database handle with
 * DerbyDatabase.getInstanceHolder and hands it back with DerbyDatabase.setInstance before each
 * normal return and before each ServiceException it throws, so any new exit path must keep that
 * pairing. Device and target reads fetch a basic row and a property row, by shared ordering or by
 * key. The private build methods then map fixed column positions onto the model setters. Deletes
 * build WHERE text, pass it through buildDeleteSql and executeStatement, and turn the boolean
 * result into 1 or -1.
 */
package app.devicedb;

import app.db.ColumnDef;
import app.db.CredentialDao;
import app.db.DerbyDatabase;
import db.DeviceRequest;
import app.db.DeviceTable;
import app.db.DeviceTable2;
import app.db.PresetBasicTable;
import app.db.PresetItemTable;
import app.db.PresetPollingItemTable;
import app.db.PresetPollingTable;
import app.db.RxBasicTable;
import db.TargetColumns;
import db.TargetSettingsColumns;
import app.db.TxBasicTable;
import app.db.TxPropertyTable;

import app.layout.OperationSet;
import app.layout.WallParams;

import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.IntStringDevice;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * The row arrays from selectRowsWhere and selectOne are indexed by column position. Every numeric
 * index used below must therefore follow the column order of the matching table class, or values
 * land in the wrong fields.
 */
public class DerbyDataAccess extends BaseDataAccess {
    private static final Logger logger = Log.getLogger(DerbyDataAccess.class);

    /**
     * Used only by savePreset, to insert each rebuilt preset item row through the same database
     * handle.
     */
    private DeviceTable deviceTable = DeviceTable.getInstance();
    private DeviceRequest deviceRequest = DeviceRequest.getInstance();
    private CredentialDao credentialDao = CredentialDao.getInstance();

    /**
     * Updates an existing preset by rewriting its basic row and then replacing all of its item
     * rows. An id with no basic row is not inserted; the call fails with ServiceException(FAIL).
     * SneakyThrows lets checked exceptions from this body propagate without a throws clause.
     */
    @Override
    @SneakyThrows
    public Device savePreset(Device preset) {
        int id = preset.getIntId();
        // The id is an int, so it is concatenated without quoting. The same text serves both the
        // existence check and the item delete below.
        String whereClause = "WHERE presetId = " + id;

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        Object[] values, values2;
        // exist
        if(db.existsWhere(PresetBasicTable.table, whereClause)) {
            // Slot 0 is left null and is not listed in setIdx, so the key column is never
            // rewritten; only slots 1 to 8 reach the SET clause.
            values = new Object[PresetBasicTable.columns.length];
            // index from 1
            values[1] = preset.getName();
            values[2] = preset.getDescription();
            values[3] = preset.getType();
            values[4] = (int)preset.getDefaultConnMode();
            WallParams params = preset.getTvwallParams();
            // A null wall layout or a null location is stored as an empty string. getPresets reads
            // an empty params string back as no layout, so a null layout survives the round trip.
            values[5] = (params!=null) ? params.toJson() : "";
            String location = preset.getLocation();
            values[6] = (location!=null) ? location : "";
            values[7] = IntStringDevice.fromNullableString(preset.getLocationId());
            values[8] = preset.getDevKtype();

            // Each entry names a values slot to place in the SET clause, so this list must cover
            // exactly the slots filled above.
            final int[] setIdx = { 1, 2, 3, 4, 5, 6, 7, 8 };
            String condition = "presetId = " + id;
            int count = db.updateRow(PresetBasicTable.table, values, setIdx, condition);
            // updateRow reports failure as -1. The handle is returned before throwing, and the
            // item rows have not been touched at that point.
            if(count==-1) {
                DerbyDatabase.setInstance(db);
                throw new ServiceException(ResultCode.FAIL);
            }

            // All existing item rows for the preset are deleted before the loop inserts the
            // current list. Items dropped from the preset therefore disappear from the table, and
            // repeated saves do not duplicate rows.
            String where = db.buildDeleteSql(PresetItemTable.table.name, whereClause);
            db.executeStatement(where);

            PresetItem[] items = preset.getItems();
            // An empty items array leaves the preset with no item rows at all.
            for(PresetItem entry: items) {
                values2 = new Object[PresetItemTable.columns.length];
                values2[0] = id;
                values2[3] = entry.getPresetItemType();

                String[] ids = entry.getRxids();
                // Id arrays are stored as comma-joined text; for example, rx ids a and b become
                // "a,b". StringUtils.join returns null for a null array, so a missing list is
                // stored as null.
                String idList = StringUtils.join(ids, ",");
                values2[1] = idList;
                ids = entry.getTargetIds();
                idList = StringUtils.join(ids, ",");
                values2[2] = idList;

                OperationSet op = entry.getLayoutOperation();
                // A missing layout operation is stored as an empty string rather than null.
                String str = (op==null) ? "" : op.serialize();
                values2[4] = str;

                deviceTable.insertPresetItem(db, values2);
            }

            DerbyDatabase.setInstance(db);
            return preset;
        }
        else {
            // not exist
            DerbyDatabase.setInstance(db);
            throw new ServiceException(ResultCode.FAIL);
        }
    }


    /**
     * Deletes the Tx basic row for the id and returns 1 when executeStatement reports true,
     * otherwise -1. Unlike the Rx and target removals, it leaves the session cache untouched.
     */
    @Override
    public int removeTxDevice(String deviceId) {
        // quotes are doubled so the id cannot end the SQL string literal
        String whereClause = "WHERE deviceId = '" + StringUtils.replace(deviceId, "'", "''") + "'";
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String whereSql= db.buildDeleteSql(TxBasicTable.table.name, whereClause);
        boolean deleted = db.executeStatement(whereSql);
        DerbyDatabase.setInstance(db);
        return deleted ? 1 : -1;
    }

    @Override
    public int removeRxDevice(String deviceId) {
        // Quotes are doubled as in removeTxDevice, so an id such as ab'c is matched as the literal
        // 'ab''c'.
        String whereClause = "WHERE deviceId = '" + StringUtils.replace(deviceId, "'", "''") + "'";
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String whereSql= db.buildDeleteSql(RxBasicTable.table.name, whereClause);
        boolean deleted = db.executeStatement(whereSql);
        DerbyDatabase.setInstance(db);
        // The session cache entry is removed only after the delete reports success, so a failed
        // delete leaves any cached session in place.
        if(deleted)
            ServerMain.getSessionCache().remove(deviceId, 2);

        return deleted ? 1 : -1;
    }

    @Override
    public int removeTarget(String targetId) {
        // The same quote doubling applies to target ids before they are placed inside the literal.
        String whereClause = "WHERE targetId = '" + StringUtils.replace(targetId, "'", "''") + "'";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String where = db.buildDeleteSql(TargetColumns.table.name, whereClause);
        boolean deleted = db.executeStatement(where);
        DerbyDatabase.setInstance(db);
        if(deleted)
            ServerMain.getSessionCache().remove(targetId, 1);

        return deleted ? 1 : -1;
    }

    @Override
    public int removePreset(String presetId) {
        // Device.toIntId turns the string id into the integer key, so the clause needs no quoting.
        String whereClause = "WHERE presetId = "
                + Device.toIntId(presetId);

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // This method deletes only the preset basic row; it issues no delete against the item
        // table.
        String where = db.buildDeleteSql(PresetBasicTable.table.name, whereClause);
        boolean deleted = db.executeStatement(where);
        DerbyDatabase.setInstance(db);

        return deleted ? 1 : -1;
    }

    @Override
    public int removePolling(String pollingId) {
        int id;
        try {
            // Surrounding whitespace is trimmed before parsing, so " 12 " becomes 12. A null,
            // empty or non-numeric id makes parseInt throw NumberFormatException, and the method
            // returns -1 before taking the database handle.
            id = Integer.parseInt(StringUtils.trim(pollingId));
        } catch (NumberFormatException e) {
            return -1;
        }
        String whereClause = "WHERE PollingId = " + id;

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String where = db.buildDeleteSql(PresetPollingTable.table.name, whereClause);
        boolean deleted = db.executeStatement(where);
        DerbyDatabase.setInstance(db);

        return deleted ? 1 : -1;
    }

    /**
     * Maps one Tx basic row (record1) and its matching property row (record2) onto a
     * TransmitterDevice. Each cast requires the stored type to match. A null in a column unboxed
     * to int, such as record2[41] or record2[45], throws NullPointerException.
     */
    private TransmitterDevice buildTxDevice(Object[] record1, Object[] record2) {
        // Property columns 33 and 35 go to the constructor here and are set again below as the
        // video and audio multicast addresses.
        String ping = (String) record2[33];
        String pong = (String) record2[35];
        TransmitterDevice txDevice = new TransmitterDevice(
                (String)record1[0], (String)record1[1], (String)record2[4],
                IntStringDevice.toNullableString((Integer)record2[44]),
                (Integer) record1[2], (String)record1[6],
                1, (Integer) record1[4], (String)record1[5],
                ping, pong, (Integer)record2[36], (Integer)record2[38],
                (Integer)record2[37], (Integer)record2[39],
                (Integer)record2[31], (String)record2[50]);

        txDevice.setFwVersion((String) record2[2]);
        txDevice.setIpInstallerFlag((Integer) record2[5]);
        txDevice.setDhcpFlag((Boolean) record2[6]);
        txDevice.setIpAddr((String) record2[7]);
        txDevice.setNetmask((String) record2[8]);
        txDevice.setGw((String) record2[9]);
        txDevice.setDnsFlag((Boolean) record2[10]);
        txDevice.setDns1((String) record2[11]);
        txDevice.setDns2((String) record2[12]);
        txDevice.setManagerIP((String) record2[13]);
        txDevice.setManagerPort((Integer) record2[14]);
        txDevice.setModeFlag((Integer) record2[15]);
        txDevice.setPasswdEnFlag((Boolean) record2[16]);
        txDevice.setPassword((String) record2[17]);
        txDevice.setVideoEnFlag((Boolean) record2[18]);
        txDevice.setAudioEnFlag((Boolean) record2[19]);
        txDevice.setUSBEnFlag((Boolean) record2[20]);
        txDevice.setRSEnFlag((Boolean) record2[21]);
        txDevice.setLogToAtenSrvEn((Boolean) record2[23]);
        txDevice.setAtenLogSrvMac((String) record2[24]);
        txDevice.setAtenLogSrvPort((Integer) record2[25]);
        txDevice.setLogToLogSrvEn((Boolean) record2[26]);
        txDevice.setLogSrvIP((String) record2[27]);
        txDevice.setLogSrvPort((Integer) record2[28]);

        txDevice.setVideoMCastEn((Boolean) record2[32]);
        txDevice.setVideoMCastIP((String) record2[33]);
        txDevice.setAudioMCastEn((Boolean) record2[34]);
        txDevice.setAudioMCastIP((String) record2[35]);
        txDevice.setVideoQty((Integer) record2[40]);

        // Column 41 packs four flags: 0x0008 exclusive, 0x0004 occupy, 0x0002 share and 0x0001
        // view-only. For example, 0x000A enables exclusive and share and disables occupy and
        // view-only.
        int rs = (Integer) record2[41];
        txDevice.setExeclusiveEn( ((rs & 0x0008)!=0) );
        txDevice.setOccupyEn( ((rs & 0x0004)!=0) );
        txDevice.setShareEn( ((rs & 0x0002)!=0) );
        txDevice.setViewOnlyEn( ((rs & 0x0001)!=0) );

        // Only the two lowest bits of column 45 are read, and each becomes 0 or 1. Bit 0x01 sets
        // the cursor mode and bit 0x02 the peripheral port select, so 3 gives 1 and 1, and 2 gives
        // 0 and 1.
        int mode = (int)record2[45];
        txDevice.setMSCursorMode((mode&0x01)!=0 ? 1:0);
        txDevice.setPeripheralPortSelect((mode&0x02)!=0 ? 1:0);

        txDevice.setOccupyPriority((Integer)record2[46]);
        txDevice.setRelayBypassEn((Integer)record2[47]);
        txDevice.setDoSelect((Integer)record2[48]);
        txDevice.setNCNOSelect((Integer)record2[49]);

        // The remaining fields come from the basic row, columns 7 to 11, not from the property
        // row.
        txDevice.setRfIdOption((Integer)record1[7]);

        txDevice.setAlarmEffect((Integer)record1[8]);
        txDevice.setAlarmDataExist((Integer)record1[9]);
        txDevice.setSt200((Integer)record1[10]);
        txDevice.setAlarmFileName((String)record1[11]);

        return txDevice;
    }


    /**
     * Reads both Tx tables in full, ordered by deviceId, and pairs row i of one with row i of the
     * other. If the row counts differ, the pairing cannot line up, so the method returns the
     * handle and throws ServiceException(FAIL).
     */
    @Override
    public TransmitterDevice[] getTxDevices() throws ServiceException {
        String whereClause = "ORDER BY deviceId";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList<Object[]> basics = db.selectRowsWhere(TxBasicTable.table, whereClause);
        int size = basics.size();
        TransmitterDevice[] array = new TransmitterDevice[size];
        ArrayList<Object[]> properties = db.selectRowsWhere(TxPropertyTable.table, whereClause);
        if(properties.size()!=size) {
            DerbyDatabase.setInstance(db);
            throw new ServiceException(ResultCode.FAIL);
        }

        for(int i=0; i<array.length; i++) {
            array[i] = buildTxDevice(basics.get(i), properties.get(i));
        }

        DerbyDatabase.setInstance(db);
        return array;
    }

    /**
     * Maps an Rx basic row (object1) and a DeviceTable2 row (object2) onto an RxDevice. The
     * loginRequired argument goes to the constructor, and column 22 is then passed separately to
     * setLoginRequired.
     */
    private RxDevice buildRxDevice(Object[] object1, Object[] object2, boolean loginRequired) {
        RxDevice device = new RxDevice((String)object1[0],
                (String)object1[1],
                (String)object2[4],
                IntStringDevice.toNullableString((Integer)object2[42]),
                (Integer) object1[2],
                (String)object1[6],
                1,
                (Integer)object1[4],
                (String)object1[5],
                (String)object2[33],
                (String)object2[31],
                (String)object2[32],
                loginRequired);

        // The alarm columns of the basic row are read in the order 7, 8, 10, 9, each matched to
        // its own setter.
        device.setAlarmEffect((Integer)object1[7]);
        device.setAlarmDataExist((Integer)object1[8]);
        device.setAlarmFileName((String)object1[10]);
        device.setSt200((Integer)object1[9]);

        device.setFwVersion((String)object2[2]);
        device.setIpInstallerFlag((Integer)object2[5]);
        device.setDhcpFlag((Boolean)object2[6]);
        device.setIpAddr((String)object2[7]);
        device.setNetmask((String)object2[8]);
        device.setGw((String)object2[9]);

        // Columns 44 to 48 hold a second address block and a further integer setting, read between
        // the first address fields and the DNS fields.
        device.setDhcp1Flag((Boolean)object2[44]);
        device.setIp1Addr((String)object2[45]);
        device.setNet1mask((String)object2[46]);
        device.setG1w((String)object2[47]);
        device.setReMd((Integer)object2[48]);

        device.setDnsFlag((Boolean)object2[10]);
        device.setDns1((String)object2[11]);
        device.setDns2((String)object2[12]);
        device.setManagerIP((String)object2[13]);
        device.setManagerPort((Integer)object2[14]);
        device.setModeFlag((Integer)object2[15]);
        device.setPasswdEnFlag((Boolean)object2[16]);
        device.setPassword((String)object2[17]);
        device.setVideoEnFlag((Boolean)object2[18]);
        device.setAudioEnFlag((Boolean)object2[19]);
        device.setUSBEnFlag((Boolean)object2[20]);
        device.setResetDefaultFlag((Boolean)object2[21]);
        device.setLoginRequired((Boolean)object2[22]);
        device.setLogToAtenSrvEn((Boolean)object2[23]);
        device.setAtenLogSrvMac((String)object2[24]);
        device.setAtenLogSrvPort((Integer)object2[25]);
        device.setLogToLogSrvEn((Boolean)object2[26]);
        device.setLogSrvIP((String)object2[27]);
        device.setLogSrvPort((Integer)object2[28]);
        // Columns 31 to 33 were already given to the constructor and are set again here through
        // their setters.
        device.setTxAudioIP((String)object2[31]);
        device.setTxUSBIP((String)object2[32]);
        device.setTxVideoIP((String)object2[33]);
        device.setExpandInfo((String)object2[49]);

        // byteValue keeps only the low 8 bits, so a stored 0x105 becomes permission code 5.
        byte code =((Integer)object2[43]).byteValue();
        device.setPerm(code);

        return device;
    }

    @Override
    public RxDevice[] getRxDevices() throws ServiceException {
        // Rows with the ids 0000000000000000 and FFFFFFFFFFFFFFFF are excluded. The same clause is
        // applied to both tables so the two result lists stay aligned by position.
        StringBuilder builder = new StringBuilder("WHERE (deviceId <> '0000000000000000') AND (deviceId <> 'FFFFFFFFFFFFFFFF')");
        builder.append(" ORDER BY deviceId");
        String whereClause = builder.toString();

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList<Object[]> basics = db.selectRowsWhere(RxBasicTable.table, whereClause);
        int size = basics.size();
        RxDevice[] array = new RxDevice[size];
        ArrayList<Object[]> properties = db.selectRowsWhere(DeviceTable2.table, whereClause);
        // The handle is returned before the size check, so the throw below needs no separate
        // hand-back.
        DerbyDatabase.setInstance(db);
        if(properties.size()!=size) {
            throw new ServiceException(ResultCode.FAIL);
        }

        // The global Rx login setting is read once and passed to every device built in this call.
        boolean isLoginRequired = ServerMain.getGlobalSettings().isRxLoginRequired();
        for(int i=0; i<array.length; i++) {
            array[i] = buildRxDevice(basics.get(i), properties.get(i), isLoginRequired);
        }
        return array;
    }


    /**
     * Maps a target basic row (object1) and its settings row (object2) to a DeviceInfo. Columns 3
     * and 15 of the settings row must be non-null Booleans, since they are unboxed.
     */
    private DeviceInfo buildTarget(Object[] object1, Object[] object2) {
        // Column 2 packs two bytes, and the low byte and the next byte are passed separately, so
        // 0x0203 yields 3 and 2. Bits above the lowest 16 are dropped.
        int connectedDevice = (Integer)object2[2];

        // Only the low 8 bits of the type column are kept.
        byte targetType = ((Integer)object2[1]).byteValue();
        DeviceInfo device = new DeviceInfo((String)object1[0],
                (String)object1[1],
                (String)object1[2],
                (String)object1[3],
                IntStringDevice.toNullableString((Integer)object2[14]),
                targetType,
                (byte)(connectedDevice & 0x0ff),
                (byte)((connectedDevice & 0x0ff00)>>8),
                (boolean)((Boolean)object2[3]),
                (boolean)((Boolean)object2[15]),
                (String)object2[5],
                (String)object2[6],
                (String)object2[7],
                (String)object2[8]);

        // Settings columns 11 to 13 become the three video group ids, in that order.
        String[] videoEntity = new String[3];
        videoEntity[0] = (String)object2[11];
        videoEntity[1] = (String)object2[12];
        videoEntity[2] = (String)object2[13];
        device.setVideoGroupIds(videoEntity);

        return device;
    }

    /**
     * Prunes stale target rows before reading them. First it deletes settings rows that point at a
     * missing Tx device. Then it logs and deletes basic rows left without a settings row.
     * Afterwards both target tables are read ordered by targetId and paired by index.
     */
    @Override
    public DeviceInfo[] getTargets() {
        String whereClause = "ORDER BY targetId";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String targetBasicTable = "KeTableTargetBasic";
        String targetSettingsTable = "KeTableTargetProperty";
        String targetColumnId = TargetColumns.columns[0].name;
        String txTable = "KeTableTxBasic";
        String txColumnId = TxBasicTable.columns[0].name;

        // Settings columns 5 to 8 and 11 to 13 are the seven Tx id references that the cleanup
        // checks against the Tx table's first column.
        String t0col = TargetSettingsColumns.columns[5].name;
        String t1col = TargetSettingsColumns.columns[6].name;
        String t2col = TargetSettingsColumns.columns[7].name;
        String t3col = TargetSettingsColumns.columns[8].name;

        String gMainCol = TargetSettingsColumns.columns[11].name;
        String gSubJpegCol = TargetSettingsColumns.columns[12].name;
        String gSubH264Col = TargetSettingsColumns.columns[13].name;

        // drop target properties that still point at Tx devices which no longer exist
        String propertyCleanupSql =
                "DELETE FROM " + targetSettingsTable + " T "
                        + "where "
                        + " (T." + t0col + " IS NOT NULL AND T." + t0col + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + t0col + "))"
                        + "  OR "
                        + " (T." + t1col + " IS NOT NULL AND T." + t1col + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + t1col + "))"
                        + "  OR "
                        + " (T." + t2col + " IS NOT NULL AND T." + t2col + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + t2col + "))"
                        + "  OR "
                        + " (T." + t3col + " IS NOT NULL AND T." + t3col + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + t3col + "))"
                        + "  OR "
                        + " (T." + gMainCol + " IS NOT NULL AND T." + gMainCol + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + gMainCol + "))"
                        + "  OR "
                        + " (T." + gSubJpegCol + " IS NOT NULL AND T." + gSubJpegCol + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + gSubJpegCol + "))"
                        + "  OR "
                        + " (T." + gSubH264Col + " IS NOT NULL AND T." + gSubH264Col + " <> '' AND NOT EXISTS (SELECT 1 FROM " + txTable + " D WHERE D." + txColumnId + " = T." + gSubH264Col + ")) ";
        // A settings row is deleted when any one of the seven columns holds a non-empty id with no
        // matching Tx row. Null or empty references never trigger a delete. For example, a row
        // whose t1col names an id absent from the Tx table is removed even if its other references
        // are valid.
        db.executeStatement(propertyCleanupSql);

        String whereNotExistsClause =
                " WHERE NOT EXISTS (SELECT 1 FROM " + targetSettingsTable
                        + " WHERE " + targetSettingsTable + "." + targetColumnId
                        + " = " + targetBasicTable + "." + targetColumnId + " )";

        // The orphan ids are selected before the delete below so they can still be logged. Because
        // the settings cleanup ran first, this includes every target whose settings row was just
        // removed.
        java.util.List<Object[]> orphanedTargets = db.selectAllWhere(
                new ColumnDef[]{ TargetColumns.columns[0] },
                targetBasicTable,
                whereNotExistsClause
        );
        for (Object[] orphan : orphanedTargets) {
            String targetId = (String) orphan[0];
            logger.warn("The Target with TargetID({}) has been deleted because its corresponding Tx Device no longer exists.", targetId);
        }

        // Deletes exactly the basic rows found above, so every remaining basic row has a settings
        // row before the paired read.
        String sqlForTarget = "DELETE FROM " + targetBasicTable
                + " WHERE NOT EXISTS (SELECT 1 FROM "
                + targetSettingsTable + " WHERE "
                + targetSettingsTable + "." + targetColumnId + " = "
                + targetBasicTable + "." + targetColumnId + " )";
        db.executeStatement(sqlForTarget);

        ArrayList<Object[]> basics = db.selectRowsWhere(TargetColumns.table, whereClause);
        int size = basics.size();
        DeviceInfo[] array = new DeviceInfo[size];
        ArrayList<Object[]> settings = db.selectRowsWhere(TargetSettingsColumns.table, whereClause);
        // The handle is returned here because building the targets needs no further database
        // access.
        DerbyDatabase.setInstance(db);

        for(int i=0; i<array.length; i++) {
            array[i] = buildTarget(basics.get(i), settings.get(i));
        }

        return array;
    }

    /**
     * Builds polling entries in two passes. The first pass groups the item table's preset ids by
     * polling id. The second reads each polling row and attaches its list.
     */
    @Override
    public PollingEntry[] getPollings() {

        // Rows are appended in arrival order, so ordering by sortIndex within each PollingId
        // leaves every list in sortIndex order.
        String whereClause2 = " ORDER BY PollingId ASC, sortIndex ASC ";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList<Object[]> ids = db.selectRowsWhere(PresetPollingItemTable.table, whereClause2);
        int idx = 0;
        int size = ids.size();
        HashMap<Integer, List<Integer>> pollingRelations = new HashMap<Integer, List<Integer>>();
        // Column 0 is the polling id and column 1 the preset id. Rows (1,10), (1,7), (2,3),
        // arriving in that order, yield {1=[10,7], 2=[3]}.
        while (idx < size) {
            Object[] object = ids.get(idx);
            int pollingId = (int) object[0];
            int presetId = (int) object[1];
            if (pollingRelations.containsKey(pollingId)) {
                ArrayList<Integer> list = (ArrayList<Integer>) pollingRelations.get(pollingId);
                list.add(presetId);
                pollingRelations.put(pollingId, list);
            } else {
                ArrayList<Integer> list = new ArrayList<Integer>();
                list.add(presetId);
                pollingRelations.put(pollingId, list);
            }
            ++idx;
        }

        String whereClause1 = " ORDER BY PollingId ";
        ArrayList<Object[]> temp = db.selectRowsWhere(PresetPollingTable.table,
                whereClause1);
        int length = temp.size();
        PollingEntry[] pollings = new PollingEntry[length];
        for (idx = 0; idx < length; ++idx) {
            Object[] arr = temp.get(idx);
            // Column 0 of the polling row is the polling id and serves as the key into the map
            // built above.
            int deviceId = (int) arr[0];
            String name = (String) arr[1];
            String description = (String) arr[2];
            int defaultInterval = (int) arr[3];
            int cycle = (int) arr[4];
            // A polling with no item rows gets null from the map for its list, and setPresetList
            // is skipped.
            PollingEntry pollingEntry = new PollingEntry(deviceId, name, description,
                    defaultInterval, cycle, pollingRelations.get(deviceId));
            if (pollingRelations.containsKey(deviceId)) {
                List<Integer> ids_ = pollingRelations.get(deviceId);
                pollingEntry.setPresetList(ids_);
            }
            pollings[idx] = pollingEntry;
        }

        DerbyDatabase.setInstance(db);

        return pollings;
    }

    /**
     * Reads every preset basic row ordered by presetId, then runs a separate item query for each
     * preset, so the query count grows with the number of presets.
     */
    @Override
    public Device[] getPresets() {
        String whereClause = "ORDER BY presetId";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList<Object[]> basics = db.selectRowsWhere(PresetBasicTable.table, whereClause);
        int size = basics.size();
        Device[] devices = new Device[size];
        for(int i=0; i<size; i++) {
            Object[] object = basics.get(i);
            int id = (Integer) object[0];
            // Column 4 is narrowed to byte and column 3 is passed as int. The integer key is
            // turned back into its string form with Device.toIdString.
            int type = (Integer)object[4];
            devices[i] = new Device(Device.toIdString(id), (String)object[1], (String)object[2],
                    (String)object[8], (int)object[3], (byte)type);

            String params = (String)object[5];
            // Null or empty params mean no wall layout, which matches the empty string savePreset
            // writes when the layout is null.
            if( params!=null && params.length()>0 ) {
                devices[i].setTvwallParams( WallParams.parse(params) );
            }

            // A null location id column becomes a null location id string through
            // toNullableString.
            devices[i].setLocationId(IntStringDevice.toNullableString( (Integer)object[7] ));


            ArrayList<PresetItem> list = new ArrayList<PresetItem>();

            String whereClause1 = "WHERE presetId = " + id;
            ArrayList<Object[]> items = db.selectRowsWhere(PresetItemTable.table, whereClause1);
            for(Object[] objects : items) {
                // type is reused here for each item's type from column 3. Columns 1 and 2 are
                // passed in the comma-joined form that savePreset wrote.
                type = (int) objects[3];
                String ids = (String) objects[1];
                String targets = (String) objects[2];
                String operation = (String) objects[4];
                PresetItem item = new PresetItem(type, ids, targets, operation);
                list.add(item);
            }
            // A preset with no item rows gets an empty array rather than null.
            devices[i].setItems(list.toArray(new PresetItem[0]));
        }

        DerbyDatabase.setInstance(db);
        return devices;
    }


    /**
     * Looks up one Rx device by id with two parameterised single-row queries, one per table. It
     * returns null when addParameter returns a negative count or when no basic row matches, and it
     * hands the handle back on each of those paths.
     */
    @Override
    public RxDevice findRxDevice(String deviceId) {
        String whereClause = "WHERE deviceId = '" + deviceId + "'";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        QueryArguments args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE deviceId = ? ");
        int count = args.addParameter(Types.VARCHAR, deviceId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }
        Object[] object1 = db.selectOne(RxBasicTable.table.columns, RxBasicTable.table.name, args);
        if(object1==null) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        // A fresh QueryArguments is built for the second table, binding the same condition and
        // parameter again.
        args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE deviceId = ? ");
        count = args.addParameter(Types.VARCHAR, deviceId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        Object[] object2 = db.selectOne(DeviceTable2.table.columns, DeviceTable2.table.name, args);

        // As in getRxDevices, the global login setting is read on every call and passed to the
        // builder.
        boolean isLoginRequired = ServerMain.getGlobalSettings().isRxLoginRequired();
        RxDevice rxDevice = buildRxDevice(object1, object2, isLoginRequired);

        DerbyDatabase.setInstance(db);

        return rxDevice;
    }

    /**
     * Uses the same two-query pattern as findRxDevice against the target basic and settings
     * tables. It returns null when binding fails or no basic row matches.
     */
    @Override
    public DeviceInfo findTarget(String targetId) {
        String whereClause = "WHERE targetId = '" + targetId + "'";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        QueryArguments args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE targetId = ? ");
        int count = args.addParameter(Types.VARCHAR, targetId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }
        Object[] object1 = db.selectOne(TargetColumns.table.columns, TargetColumns.table.name, args);
        if(object1==null) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE targetId = ? ");
        count = args.addParameter(Types.VARCHAR, targetId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        Object[] object2 = db.selectOne(TargetSettingsColumns.table.columns, TargetSettingsColumns.table.name, args);

        DeviceInfo device = buildTarget(object1, object2);
        DerbyDatabase.setInstance(db);

        return device;
    }

    /**
     * Uses the same two-query pattern against the Tx basic and property tables and builds the
     * result with buildTxDevice. It returns null when binding fails or no basic row matches.
     */
    @Override
    public TransmitterDevice findTxDevice(String deviceId) {
        String whereClause = "WHERE deviceId = '" + deviceId + "'";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        QueryArguments args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE deviceId = ? ");
        int count = args.addParameter(Types.VARCHAR, deviceId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }
        Object[] object1 = db.selectOne(TxBasicTable.table.columns, TxBasicTable.table.name, args);
        if(object1==null) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        args = new QueryArguments();
        args.setMaxRows(1);
        args.setCondition(" WHERE deviceId = ? ");
        count = args.addParameter(Types.VARCHAR, deviceId);
        if(count<0) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        Object[] object2 = db.selectOne(TxPropertyTable.table.columns, TxPropertyTable.table.name, args);

        TransmitterDevice transmitterDevice = buildTxDevice(object1, object2);
        DerbyDatabase.setInstance(db);

        return transmitterDevice;
    }

}
