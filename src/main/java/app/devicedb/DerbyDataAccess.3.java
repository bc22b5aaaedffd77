/*
 * Stores transmitter, receiver, target, preset-polling and video-wall records in Derby tables.
 * Every public method takes a database handle from DerbyDatabase.getInstanceHolder and hands it
 * back through DerbyDatabase.setInstance before each return and before each thrown
 * ServiceException. Device and target additions insert a basic row first, then fill the wider
 * property or settings row through a private helper. Each helper builds a sparse value array, a
 * matching column-index list and a quoted WHERE clause. Polling entries use prepared statements on
 * the raw connection, and the header row and its ordered items are committed together or rolled
 * back together.
 */
package app.devicedb;

import app.db.DerbyDatabase;
import app.db.DeviceTable;
import app.db.PresetBasicTable;
import app.db.PresetItemTable;
import app.db.PresetPollingItemTable;
import app.db.PresetPollingTable;
import app.db.RxBasicTable;
import app.db.RxPropertyTable;
import app.db.TargetColumns;
import app.db.TargetSettingsColumns;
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
import com.obterel.KX.manager.main.ErrorCode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Helper results of -1 are read as failure and turned into a ServiceException carrying
 * ErrorCode.FAIL; modify methods first check the row exists and lock the table object while they
 * update it.
 */
public class DerbyDataAccess extends BaseDataAccess {
	/**
	 * Used only to log failed rollbacks in the polling methods.
	 */
	private static final Logger logger = Log.getLogger(DerbyDataAccess.class);
	/**
	 * Shared table helper that performs the inserts, existence checks and property updates for
	 * device rows.
	 */
	private DeviceTable deviceTable = DeviceTable.getInstance();

	/**
	 * Quotes a value as an SQL string literal by doubling each embedded single quote, so a'b
	 * becomes 'a''b'. A null value goes through String.valueOf and becomes the literal 'null'.
	 */
	private static String sqlString(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Fills the transmitter property row. Array slots match column positions, and only the slots
	 * listed in paramIndexes further down are set here.
	 */
	private int updateDeviceSettings(DerbyDatabase derbyDb, TransmitterDevice tx) {
		Object[] params = new Object[TxPropertyTable.columns.length];
		
		params[2] = tx.getFwVersion();
		params[3] = tx.getFPGAVersion();
		params[4] = tx.getDescription();
		params[5] = tx.getIpInstallerFlag();
		params[6] = tx.isDhcpFlag();
		params[7] = tx.getIpAddr();
		params[8] = tx.getNetmask();
		params[9] = tx.getGw();
		params[10] = tx.isDnsFlag();
		params[11] = tx.getDns1();
		params[12] = tx.getDns2();
		params[13] = tx.getManagerIP();
		params[14] = tx.getManagerPort();
		params[15] = tx.getModeFlag();
		params[16] = tx.isPasswdEnFlag();
		params[17] = tx.getPassword();
		params[18] = tx.isVideoEnFlag();
		params[19] = tx.isAudioEnFlag();
		params[20] = tx.isUSBEnFlag();
		params[21] = tx.isRSEnFlag();
		params[23] = tx.isLogToAtenSrvEn();
		params[24] = tx.getAtenLogSrvMac();
		params[25] = tx.getAtenLogSrvPort();
		params[26] = tx.isLogToLogSrvEn();
		params[27] = tx.getLogSrvIP();
		params[28] = tx.getLogSrvPort();
		params[31] = tx.getEdid();
		params[32] = tx.isVideoMCastEn();
		params[33] = tx.getVideoMCastIP();
		params[34] = tx.isAudioMCastEn();
		params[35] = tx.getAudioMCastIP();
		params[36] = tx.getBGRefresh();
		params[37] = tx.getBandwidthLimit();
		params[38] = tx.getColorDepth();
		params[39] = tx.getSampleRate();
		params[40] = tx.getVideoQty();
		// Occupy mode bits: exclusive, occupy, share, view only
		int mode = 0;
		if (tx.isExeclusiveEn()) {
			mode |= 0x08;
		}
		if (tx.isOccupyEn()) {
			mode |= 0x04;
		}
		if (tx.isShareEn()) {
			mode |= 0x02;
		}
		if (tx.isViewOnlyEn()) {
			mode |= 0x1;
		}
		params[41] = mode;
		// Slots 42 and 22, 29 and 30 are not filled, and they are also absent from paramIndexes;
		// keep the array and the index list in step when a column is added.
		params[43] = tx.getLocation();
		params[44] = IntStringDevice.toNullableString(tx.getLocationId());
		
		// Bit 0 is set when the cursor mode is positive and bit 1 when a peripheral port is
		// selected, so both set gives 3 and neither gives 0.
		int peripheralMode = 0;
		if (tx.getMSCursorMode() > 0) 	peripheralMode |= 0x01;
		if (tx.getPeripheralPortSelect() > 0) 	peripheralMode |= 0x02;
		params[45] = peripheralMode;
		
		params[46] = tx.getOccupyPriority();

		params[47] = tx.getRelayBypassEn();
		params[48] = tx.getDoSelect();
		params[49] = tx.getNCNOSelect();
		params[50] = tx.getExpandInfo();
		
		// Names exactly the slots filled above; an index listed here without a value would pass a
		// null for that column.
		int[] paramIndexes = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
				23, 24, 25, 26, 27, 28, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
				43, 44, 45, 46, 47, 48, 49, 50};
		// The id is embedded as a quoted literal through sqlString rather than bound as a
		// parameter.
		String whereClause = "deviceId = " + sqlString(tx.getId());
		return deviceTable.updateTxProperty(derbyDb, params,
				paramIndexes, whereClause);
	}
	
	@Override
	@SneakyThrows
	public TransmitterDevice addDevice(TransmitterDevice tx) {
		// Basic-row values in column order; slot 6 needs a non-null active IP address because
		// getHostAddress is called on it.
		Object[] buf = new Object[TxBasicTable.columns.length];
		buf[0] = tx.getId();
		buf[1] = tx.getName();
		buf[2] = tx.getMode();
		buf[3] = 1;
		buf[4] = tx.getDeviceType();
		buf[5] = tx.getMacAddressStr();
		buf[6] = tx.getActiveIPAddr().getHostAddress();
		buf[7] = tx.getRfIdOption();
		buf[8] = 0x01;
		buf[9] = null;
		buf[10] = tx.getSt200();
		buf[11] = "";
	

		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		// A null key means the basic row was not inserted, which ends in ServiceException FAIL.
		Object[] key = deviceTable.insertTxBasic(derbyDb, buf);
		if (key != null) {
			// Alarm fields are set on the passed object itself before the property update, so the
			// caller's instance carries them on return.
			tx.setAlarmEffect(0x01);
			tx.setAlarmDataExist(0);
			
			//Update TX field
			int ret = updateDeviceSettings(derbyDb, tx);
			// A -1 from the property update fails the whole call even though the basic row was
			// already inserted.
			if (ret == -1){
				DerbyDatabase.setInstance(derbyDb);				
				throw new ServiceException(ErrorCode.FAIL);
			}
		} else {
			DerbyDatabase.setInstance(derbyDb);	
			throw new ServiceException(ErrorCode.FAIL);			
		}
		
		DerbyDatabase.setInstance(derbyDb);	
		return tx;
		
	}

	/**
	 * Rewrites receiver basic columns 1 to 7, including the alarm effect taken from the device,
	 * matching rows by quoted deviceId.
	 */
	private int updateAlarmEffect(DerbyDatabase derbyDb, RxDevice rx) {
		Object[] value = new Object[RxBasicTable.columns.length];
		value[1] = rx.getName();
		value[2] = rx.getMode();
		value[3] = 1;
		value[4] = rx.getDeviceType();
		value[5] = rx.getMacAddressStr();
		value[6] = rx.getActiveIPAddr().getHostAddress();
		value[7] = rx.getAlarmEffect();

		int[] paramIndexes = {1, 2, 3, 4, 5, 6, 7};
		String whereClause = "deviceId = " + sqlString(rx.getId());
		return derbyDb.updateRow(RxBasicTable.table, value, paramIndexes,whereClause);
	}
	
	/**
	 * Fills the receiver property row at its column positions; slots 29 to 40 are neither filled
	 * nor listed in paramIndexes.
	 */
	private int updateDeviceProfile(DerbyDatabase derbyDb, RxDevice rx) {
		Object[] value = new Object[RxPropertyTable.columns.length];
		value[2] = rx.getFwVersion();
		value[3] = rx.getFPGAVersion();
		value[4] = rx.getDescription();
		value[5] = rx.getIpInstallerFlag();
		value[6] = rx.isDhcpFlag();
		value[7] = rx.getIpAddr();
		value[8] = rx.getNetmask();
		value[9] = rx.getGw();
		value[10] = rx.isDnsFlag();
		value[11] = rx.getDns1();
		value[12] = rx.getDns2();
		value[13] = rx.getManagerIP();
		value[14] = rx.getManagerPort();
		value[15] = rx.getModeFlag();
		value[16] = rx.isPasswdEnFlag();
		value[17] = rx.getPassword();
		value[18] = rx.isVideoEnFlag();
		value[19] = rx.isAudioEnFlag();
		value[20] = rx.isUSBEnFlag();
		value[21] = rx.isResetDefaultFlag();
		value[22] = rx.isLoginRequired();
		value[23] = rx.isLogToAtenSrvEn();
		value[24] = rx.getAtenLogSrvMac();
		value[25] = rx.getAtenLogSrvPort();
		value[26] = rx.isLogToLogSrvEn();
		value[27] = rx.getLogSrvIP();
		value[28] = rx.getLogSrvPort();
		value[41] = rx.getLocation();
		value[42] = IntStringDevice.toNullableString(rx.getLocationId());
		// The permission value is narrowed to int before storing.
		value[43] = (int)rx.getPerm();
		value[44] = rx.isDhcp1Flag();
		value[45] = rx.getIp1Addr();
		value[46] = rx.getNet1mask();
		value[47] = rx.getG1w();
		value[48] = rx.getReMd();
		value[49] = rx.getExpandInfo();
		
		int[] paramIndexes = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
				22, 23, 24, 25, 26, 27, 28,
				41, 42, 43, 44, 45, 46, 47, 48, 49
		};
		String whereClause = "deviceId = " + sqlString(rx.getId());
		return deviceTable.updateRxProperty(derbyDb, value, paramIndexes, whereClause);
	}
	
	@Override
	@SneakyThrows
	public RxDevice addLegacyDevice(RxDevice rx) {
		// Receiver basic row; slot 7 starts as 0x0001, the same value then set on the object as
		// its alarm effect.
		Object[] value = new Object[RxBasicTable.columns.length];
		value[0] = rx.getId();
		value[1] = rx.getName();
		value[2] = rx.getMode();
		value[3] = 1;
		value[4] = rx.getDeviceType();
		value[5] = rx.getMacAddressStr();
		value[6] = rx.getActiveIPAddr().getHostAddress();
		value[7] = 0x0001;
		value[8] = null;
		value[9] = rx.getSt200();
		value[10] = "";
		
		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		Object[] key = deviceTable.insertRxBasic(derbyDb, value);
		if (key != null) {
			rx.setAlarmEffect(0x01);
			rx.setAlarmDataExist(0);
			
			//Update RX profile
			int ret = updateDeviceProfile(derbyDb, rx);
			if (ret == -1) {
				DerbyDatabase.setInstance(derbyDb);				
				throw new ServiceException(ErrorCode.FAIL);
			}
		} else {
			DerbyDatabase.setInstance(derbyDb);	
			throw new ServiceException(ErrorCode.FAIL);			
		}
		DerbyDatabase.setInstance(derbyDb);	
		return rx;
	}

	/**
	 * Writes the settings row for a target, matched by targetId instead of deviceId.
	 */
	private int updateTargetSettings(DerbyDatabase derbyDb, DeviceInfo ti) {
		Object[] value = new Object[TargetSettingsColumns.columns.length];
		value[1] = (int)ti.getPerm();
		// Packs two bytes into one column: streams in the low byte, video1Select in the next. For
		// streams 3 and video1Select 2 this gives 3 | (2 << 8) = 515; higher bits of either value
		// are masked off.
		value[2] = (ti.getStreams() & 0x000000FF) | ((ti.getVideo1Select() & 0x000000FF) << 8);
		value[3] = ti.isBound();
		value[4] = "";
		value[5] = ti.getVideoId();
		value[6] = ti.getAudioId();
		value[7] = ti.getUsbId();
		value[8] = ti.getSerialId();
		value[9] = "";
		value[10] = ti.getLocation();
		// Slot 14 is filled out of order, but the index list below covers slots 1 to 15, so every
		// filled slot is written.
		value[14] = IntStringDevice.toNullableString(ti.getLocationId());
		// Three video group entries, indexes 0 to 2, go into consecutive columns 11 to 13.
		value[11] = ti.getVideoGroup(0);
		value[12] = ti.getVideoGroup(1);
		value[13] = ti.getVideoGroup(2);
		value[15] = ti.getSamePCFlag();

		int[] paramIndexes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
		String whereClause = "targetId = " + sqlString(ti.getId());

		return derbyDb.updateRow(TargetSettingsColumns.table, value,
				paramIndexes, whereClause);
	}
	
	@Override
	public DeviceInfo addTarget(DeviceInfo ti) throws ServiceException {

		Object[] value = new Object[TargetColumns.columns.length];
		value[0] = ti.getId();
		value[1] = ti.getName();
		value[2] = ti.getDescription();
		value[3] = ti.getDevKtype();

		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		// The target row must exist before updateTargetSettings runs, since that helper only
		// updates rows matching targetId.
		Object[] key = deviceTable.insertTarget(derbyDb, value);
		if (key == null) {
			DerbyDatabase.setInstance(derbyDb);
			throw new ServiceException(ErrorCode.FAIL);
		}
		
		int ret = updateTargetSettings(derbyDb, ti);
		if (ret == -1) {
			DerbyDatabase.setInstance(derbyDb);	
			throw new ServiceException(ErrorCode.FAIL);
		}
		
		DerbyDatabase.setInstance(derbyDb);	
		return ti;
	}
	
	/**
	 * Inserts a polling header and then one item row per preset in list order, all in one
	 * transaction under the polling table lock.
	 */
	@Override
	public PollingEntry addPresetPolling(PollingEntry entry) throws ServiceException {
		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		Connection con = derbyDb.getConnection();

		// Column 0 is left out, so its value comes back as the generated key read after
		// executeUpdate.
		final String PollingInsert = "INSERT INTO " + PresetPollingTable.table.tableName
				+ " (" + PresetPollingTable.columns[1].name + ","
				+ PresetPollingTable.columns[2].name + ","
				+ PresetPollingTable.columns[3].name + ","
				+ PresetPollingTable.columns[4].name + ")"
				+ " VALUES (?,?,?,?)";
				
		final String PollingItemInsert = "INSERT INTO " + PresetPollingItemTable.table.tableName
				+ " (" + PresetPollingItemTable.columns[0].name + ","
				+ PresetPollingItemTable.columns[1].name + ","
				+ PresetPollingItemTable.columns[2].name + ") "
				+ "VALUES (?,?,?)";
		// The lock spans both inserts and the commit, so two callers cannot interleave header and
		// item rows through this class.
		synchronized (PresetPollingTable.table) {
			try (PreparedStatement pstmt1 = con.prepareStatement(PollingInsert, Statement.RETURN_GENERATED_KEYS);
					PreparedStatement pstmt2 = con.prepareStatement(PollingItemInsert);) {
				pstmt1.setString(1, entry.getName());
				pstmt1.setString(2, entry.getDescription());
				pstmt1.setInt(3, entry.getInterval());
				pstmt1.setInt(4, entry.getState());
				// A zero row count or a missing generated key both throw SQLException, which the
				// catch below turns into a rollback.
				int result = pstmt1.executeUpdate();
				int PollingId;
				if (result > 0) {
					try (ResultSet rs = pstmt1.getGeneratedKeys()) {
						if (rs.next()) {
							PollingId = rs.getInt(1);
						} else {
							throw new SQLException("Failed to get generated PollingId.");
						}
					}
				} else {
					throw new SQLException("Failed to insert PresetPolling.");
				}
				// The generated id is copied into the entry before the items are inserted, so the
				// returned entry carries it.
				entry.setPollingId(PollingId);
				List<Integer> list = entry.getPresetList();
				// A null preset list is allowed and leaves the polling with no items.
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						Integer num = list.get(i);
						pstmt2.setInt(1, PollingId);
						pstmt2.setInt(2, num);
						// The list position is stored as the order column, so a list of 7 and 3
						// gives rows (id, 7, 0) and (id, 3, 1).
						pstmt2.setInt(3, i);
						result = pstmt2.executeUpdate();
						if (result <= 0) {
							throw new SQLException("Failed to insert PresetPollingItem.");
						}
					}
				}
				// Neither the header nor the items are committed until every insert has succeeded.
				con.commit();
				return entry;
			} catch (Exception e) {
				try {
					con.rollback();
				} catch (SQLException e1) {
					logger.warn("Rollback failed when adding PresetPolling.", e1);
				}

			} finally {
				// Runs on both the successful return and the failure path, so the handle is always
				// handed back.
				DerbyDatabase.setInstance(derbyDb);
			}
			// Reached only when the try block threw, since success returns from inside it.
			throw new ServiceException(ErrorCode.FAIL);
		}
	}
	
	@Override
	@SneakyThrows
	public Device addTvwall(Device tvwall) {

		// Slot 0 is left null, and insertPreset returns the new row's key as an int.
		Object[] value = new Object[PresetBasicTable.columns.length];
		value[1] = tvwall.getName();
		value[2] = tvwall.getDescription();
		value[3] = tvwall.getType();
		value[4] = (int)tvwall.getDefaultConnMode();
		WallParams wallParams = tvwall.getTvwallParams();
		// A missing wall layout or location is stored as an empty string rather than null.
		value[5] = wallParams == null ? "" : wallParams.toJson();
		String location = tvwall.getLocation();
		value[6] = location == null ? "" : location;

		value[7] = IntStringDevice.toNullableString(tvwall.getLocationId());
		value[8] = tvwall.getDevKtype();

		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		int key = deviceTable.insertPreset(derbyDb, value);
		// A negative key means the insert failed; no item rows are written in that case.
		if (key < 0) {
			DerbyDatabase.setInstance(derbyDb);
			throw new ServiceException(ErrorCode.FAIL);
		}
		// The wall's id is set from the generated key before its items are stored.
		tvwall.setId(Device.toIdString(key));
		List<PresetItem> list = tvwall.getItems();
		
		for (PresetItem item : list) {
			Object[] value2 = new Object[PresetItemTable.columns.length];
			// Each item row refers to the new preset through its key in slot 0.
			value2[0] = key;
			value2[3] = item.getPresetItemType();
			// Receiver ids and target ids are each stored as one comma-joined string, so ids 1 and
			// 2 become "1,2".
			value2[1] = StringUtils.join(item.getRxids(), ",");
			value2[2] = StringUtils.join(item.getTargetIds(), ",");
			OperationSet operationSet = item.getLayoutOperation();
			// A null layout operation becomes an empty string, otherwise its serialized form is
			// stored.
			value2[4] = operationSet == null ? "": operationSet.serialize();
			deviceTable.insertPresetItem(derbyDb, value2);
		}
		
		DerbyDatabase.setInstance(derbyDb);
		return tvwall;
	}

	@Override
	@SneakyThrows
	public TransmitterDevice modifyDevice(TransmitterDevice tx){
		// The handle is taken before the table lock here, whereas modifyLegacyDevice takes it
		// inside its lock.
		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		synchronized (TxBasicTable.table) {
			// A missing row gives DEVICE_NOT_FOUND rather than FAIL, so callers can tell the two
			// cases apart.
			boolean isExist = deviceTable.existsById(derbyDb, TxBasicTable.table, tx.getId());
			if(!isExist){
				DerbyDatabase.setInstance(derbyDb);
				throw new ServiceException(ErrorCode.DEVICE_NOT_FOUND);
			}
			// The basic row is updated before the property row, and each step's -1 ends the call
			// with FAIL.
			int ret = updateDeviceBasic(derbyDb, tx);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);
			}
			ret = updateDeviceSettings(derbyDb, tx);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);
			}
			DerbyDatabase.setInstance(derbyDb);			
		}
		return tx;
		
	}

	@Override
	@SneakyThrows
	public RxDevice modifyLegacyDevice(RxDevice rx){
		synchronized(RxBasicTable.table){
		
			DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
			// Receivers are looked up in their own basic table under their own lock, separate from
			// transmitters.
			boolean isExist = deviceTable.existsById(derbyDb, RxBasicTable.table, rx.getId());
			if(!isExist){
				DerbyDatabase.setInstance(derbyDb);
				throw new ServiceException(ErrorCode.DEVICE_NOT_FOUND);
			}
			// Updates the basic columns, then the property row; a -1 from either stops the call.
			int ret = updateAlarmEffect(derbyDb, rx);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);
			}
			ret = updateDeviceProfile(derbyDb, rx);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);	
			}
			DerbyDatabase.setInstance(derbyDb);		
		}
		return rx;
	}
	
	@Override
	@SneakyThrows
	public DeviceInfo modifyTarget(DeviceInfo target){
		
		// existsWhere is given the clause with the WHERE keyword, while updateRow below is given
		// it without.
		String whereClause = "WHERE targetId = " + sqlString(target.getId());
		synchronized(TargetColumns.table){
			
			DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
			boolean isExist = derbyDb.existsWhere(TargetColumns.table, whereClause);
			if(!isExist) {
				DerbyDatabase.setInstance(derbyDb);
				// A missing target gives FAIL, not DEVICE_NOT_FOUND as in the device modify
				// methods.
				throw new ServiceException(ErrorCode.FAIL);
			}
				
			// Only name, description and device type change in the target row; the id in slot 0
			// stays as it is.
			Object[] value = new Object[TargetColumns.columns.length];
			value[1] = target.getName();
			value[2] = target.getDescription();
			value[3] = target.getDevKtype();
	
			int[] paramIndexes = {1, 2, 3};
			String whereClause2 = "targetId = " + sqlString(target.getId());
			
			int ret = derbyDb.updateRow(TargetColumns.table, value, paramIndexes, whereClause2);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);	
			}
			
			// Settings are rewritten in full through the same helper used by addTarget.
			ret = updateTargetSettings(derbyDb, target);
			if(ret==-1){
				DerbyDatabase.setInstance(derbyDb);	
				throw new ServiceException(ErrorCode.FAIL);	
			}	
			DerbyDatabase.setInstance(derbyDb);		
		}
		
		return target;
	}
	
	@Override
	public int updatePollingState(int pollingId, int state) throws ServiceException {
		
		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		Object[] value = new Object[PresetPollingTable.columns.length];
		// State 0 is stored as 0 and every other value is stored as 1, so a state of 5 is stored
		// as 1.
		if(state == 0) 
			value[4] = 0;
		else if (state == 1)
			value[4] = 1;
		else
			value[4] = 1;
		
		int[] paramIndexes = {4};
		// The polling id is an int, so it is concatenated into the clause without quoting.
		String whereClause = "PollingId = " + pollingId;
		int ret = derbyDb.updateRow(PresetPollingTable.table, value, paramIndexes, whereClause);
		if(ret==-1){
			DerbyDatabase.setInstance(derbyDb);	
			throw new ServiceException(ErrorCode.FAIL);	
		}
		DerbyDatabase.setInstance(derbyDb);	
		// Returns the id that was passed in, not a row count.
		return pollingId;
	}
	
	@Override
	public PollingEntry modifyPresetPolling(PollingEntry entry) throws ServiceException {
		int PollingId = entry.getPollingId();
		final String columnClause = "WHERE PollingId = " + PollingId;
		
		DerbyDatabase derbyDb = DerbyDatabase.getInstanceHolder();
		Connection con = derbyDb.getConnection();
		// The existence check runs before the polling lock is taken and outside the transaction
		// below.
		boolean isExist = derbyDb.existsWhere(PresetPollingTable.table, columnClause);
		if(!isExist){
			DerbyDatabase.setInstance(derbyDb);
			throw new ServiceException(ErrorCode.FAIL);
		}
		
		final String PollingUpdate = "UPDATE " + PresetPollingTable.table.tableName
				+ " SET " + PresetPollingTable.columns[1].name + "=?,"
				+ PresetPollingTable.columns[2].name + "=?,"
				+ PresetPollingTable.columns[3].name + "=?,"
				+ PresetPollingTable.columns[4].name + "=?"
				+ " WHERE " + PresetPollingTable.columns[0].name +"=?";

		// All existing items of this polling are deleted and the list is rewritten, so the new
		// list fully replaces the old order.
		final String PollingItemDelete = "DELETE FROM " + PresetPollingItemTable.table.tableName
				+ " WHERE " + PresetPollingItemTable.columns[0].name
				+ "=?";
		
		final String PollingItemInsert = "INSERT INTO " + PresetPollingItemTable.table.tableName
				+ " (" + PresetPollingItemTable.columns[0].name + ","
				+ PresetPollingItemTable.columns[1].name + ","
				+ PresetPollingItemTable.columns[2].name + ") "
				+ "VALUES (?,?,?)";
		synchronized (PresetPollingTable.table) {
			try (PreparedStatement pstmt = con.prepareStatement(PollingUpdate);
					PreparedStatement pstmt2 = con.prepareStatement(PollingItemDelete);
					PreparedStatement pstmt3 = con.prepareStatement(PollingItemInsert);) {
				pstmt.setString(1, entry.getName());
				pstmt.setString(2, entry.getDescription());
				pstmt.setInt(3, entry.getInterval());
				pstmt.setInt(4, entry.getState());
				pstmt.setInt(5, PollingId);
				// An update that touches no row throws, which leads to a rollback and a FAIL.
				int result = pstmt.executeUpdate();
				if (result <= 0) {
					throw new SQLException("Failed to update PresetPolling.");
				}
				
				pstmt2.setInt(1, PollingId);
				// The delete count is not checked, so a polling with no items goes on normally.
				result = pstmt2.executeUpdate();
				
				List<Integer> list = entry.getPresetList();
				if (list != null) {
					// Item positions start again at 0, the same as in addPresetPolling.
					for (int i = 0; i < list.size(); i++) {
						Integer num = list.get(i);
						pstmt3.setInt(1, PollingId);
						pstmt3.setInt(2, num);
						pstmt3.setInt(3, i);
						result = pstmt3.executeUpdate();
						if (result <= 0) {
							throw new SQLException("Failed to insert PresetPollingItem.");
						}
					}
				}
				// The header update, the delete and the inserts take effect together here; any
				// earlier failure rolls all of them back.
				con.commit();
				return entry;
			} catch (Exception e) {
				try {
					con.rollback();
				} catch (SQLException e1) {
					logger.warn("Rollback failed when modifying PresetPolling.", e1);
				}

			} finally {
				DerbyDatabase.setInstance(derbyDb);
			}
			// Reached only after a failure, because the success path returns from inside the try.
			throw new ServiceException(ErrorCode.FAIL);
		}
	}
}
