/*
 * Stores and reads, in a Derby database, digital-input trigger records, transmitter and receiver
 * device data along with their alarm sound files, per-user device data blobs, device
 * configurations kept in VmcnTable, and per-device attribute maps. Every public method borrows a
 * DerbyDatabase from DerbyDatabase.getInstanceHolder. It works through that database directly or
 * through singleton DAO helpers held in fields, then hands it back with DerbyDatabase.setInstance
 * before returning or throwing. Rows travel as Object arrays whose positions follow the table
 * column definitions, so each values array and each column index array must match those schemas.
 * Most string values placed into SQL text pass through escapeSql first.
 */
package app.devicedb;

import app.db.BackupWriter;
import app.db.ColumnDef;
import db.ConnectionRegistry;
import app.db.CredentialDao;
import app.db.DITriggerDao;
import app.db.DITriggerTable;
import app.db.DerbyDatabase;
import app.db.DeviceTable;
import app.db.NotificationDao;
import app.db.PermissionStore;
import app.db.RxBasicTable;
import app.db.TxBasicTable;
import app.db.TxDeviceMeta;
import app.db.UserDeviceDataTable;
import app.db.VmcnDao;
import app.db.VmcnTable;
import app.vm.DeviceConfig;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ManagerMain;
import com.obterel.KX.manager.main.ResultCode;
import notification.NotificationRecord;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

public class DerbyDataAccess extends BaseDataAccess {

	/**
	 * Singleton whose store method inserts the new rows written by saveUserDeviceData.
	 */
	private ConnectionRegistry userTable = ConnectionRegistry.getInstance();
	private DeviceTable deviceTable = DeviceTable.getInstance();
	private PermissionStore permissionStore = PermissionStore.getInstance();

	private BackupWriter backupWriter = BackupWriter.getInstance();

	private NotificationDao notificationDao = NotificationDao.getInstance();
	private DITriggerDao dITriggerDao = DITriggerDao.getInstance();
	/**
	 * Singleton DAO that lists and inserts VmcnTable device rows and adds or upserts the link
	 * entries written by addDevice and updateDevice.
	 */
	private VmcnDao vMCNLedger = VmcnDao.getInstance();
	/**
	 * Singleton that loads and saves the per-device attribute maps used by getDeviceAttributes and
	 * saveDeviceAttributes.
	 */
	private CredentialDao deviceAttributes = CredentialDao.getInstance();

	/**
	 * Turns each Object array from findTriggers into a NotificationRecord, reading fourteen
	 * positions in order: id, name, device id, logic, nine pin values and flag. Any failure
	 * becomes a ServiceException with FAIL, including a cast or unboxing error on a position that
	 * is not a non-null Integer. An empty result gives an empty array, not null.
	 */
	@Override
	public NotificationRecord[] listDiTriggers(final String deviceId) throws ServiceException {
		try {
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			NotificationRecord[] records = null;

			try {
				ArrayList<Object[]> resultList = this.dITriggerDao.findTriggers(db, deviceId);
				int size = resultList.size();
				records = new NotificationRecord[size];
				for (int i = 0; i < size; i++) {
					Object[] objs = resultList.get(i);
					int diTriggerId = (Integer) objs[0];
					String notificationName = (String) objs[1];
					String deviceIdInDITrigger = (String) objs[2];

					int logic = (Integer) objs[3];
					int pin1 = (Integer) objs[4];
					int pin2 = (Integer) objs[5];
					int pin3 = (Integer) objs[6];
					int pin4 = (Integer) objs[7];

					int pin5 = (Integer) objs[8];
					int pin6 = (Integer) objs[9];
					int pin7 = (Integer) objs[10];
					int pin8 = (Integer) objs[11];
					int pin9 = (Integer) objs[12];
					int flag = (Integer) objs[13];

					NotificationRecord record =
							new NotificationRecord(diTriggerId, notificationName, deviceIdInDITrigger, logic, pin1, pin2, pin3, pin4, pin5, pin6,
							pin7, pin8, pin9, flag);
					records[i] = record;
				}// for

			} catch (Exception ex) {
				throw new ServiceException(ResultCode.FAIL, ex.getMessage());
			} finally {
				// Hands the borrowed database back whether the conversion finished or threw.
				DerbyDatabase.setInstance(db);
			}

			return records;

		} catch (Throwable th1) {
			throw th1;
		}
	}



	/**
	 * Builds one DELETE whose WHERE clause joins the ids with OR, and returns the row count
	 * reported by executeUpdate. Ids of zero or below are skipped. For ids [3, 0, 7] the clause
	 * becomes " WHERE  DITRIGGERID = 3 or DITRIGGERID = 7 ". A null element fails on unboxing and
	 * is reported as FAIL.
	 */
	@Override
	public int deleteDiTriggers(final List<Integer> diTriggerIds) throws ServiceException {
		try {
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();

			try {
				int deleteResult = 0;
				String whereClause = "";

				StringBuilder builder = new StringBuilder();
				for (Integer id : diTriggerIds) {
					int diTriggerId = id;
					if (diTriggerId <= 0) {
						continue;
					}
					builder.append("or DITRIGGERID = " + diTriggerId + " ");
				}// for
				whereClause = builder.toString();
				// substring(2) strips the leading "or" of the first term. If no id is positive,
				// the clause stays empty and the DELETE has no WHERE, so it applies to every row
				// of the table.
				if (whereClause != null && whereClause.length() > 0) {
					whereClause = " WHERE " + whereClause.substring(2);
				}

				String deleteSql = "DELETE FROM KeTableDITrigger" + whereClause;

				deleteResult = db.executeUpdate(deleteSql);
				// The finally block also calls setInstance, so on success the instance is handed
				// back twice.
				DerbyDatabase.setInstance(db);
				return deleteResult;
			} catch (Exception ex) {
				// A ServiceException passes through unchanged; any other exception is wrapped as
				// FAIL with its message.
				if (ex instanceof ServiceException) {
					throw (ServiceException) ex;
				} else {
					throw new ServiceException(ResultCode.FAIL, ex.getMessage());
				}
			} finally {
				DerbyDatabase.setInstance(db);
			}

		} catch (Throwable th1) {
			throw th1;
		}
	}

	/**
	 * Overwrites all fourteen DITriggerTable columns, the id at column 0 included, in the row
	 * whose ditriggerid equals record.getId(), and returns updateRow's result. The values are
	 * filled in schema order, so columnIndexes 0 to 13 must stay aligned with both the array and
	 * COLUMN_DEFS.
	 */
	@Override
	public int updateDiTrigger(NotificationRecord record) throws ServiceException {
		DerbyDatabase derbyDatabase = DerbyDatabase.getInstanceHolder();

		try {
			Object[] values = new Object[DITriggerTable.COLUMN_DEFS.length];
			int index = 0;

			values[index++] = record.getId();
			values[index++] = record.getName();
			values[index++] = record.getDeviceId();
			values[index++] = record.getLogic();
			values[index++] = record.getPin1();
			values[index++] = record.getPin2();
			values[index++] = record.getPin3();
			values[index++] = record.getPin4();
			values[index++] = record.getPin5();
			values[index++] = record.getPin6();
			values[index++] = record.getPin7();
			values[index++] = record.getPin8();
			values[index++] = record.getPin9();
			values[index++] = record.getFlag();

			int[] columnIndexes = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
			String whereClause = "ditriggerid = " + record.getId();

			int updateResult = derbyDatabase.updateRow(DITriggerTable.TABLE, values, columnIndexes, whereClause);

			return updateResult;

		} catch (Exception ex) {
			throw new ServiceException(ResultCode.FAIL, ex.getMessage());
		} finally {
			DerbyDatabase.setInstance(derbyDatabase);
		}
	}

	/**
	 * Replaces the whole KETABLEDITRIGGER table in one batch: a truncate, then one insert per
	 * record. It returns one code per record in input order. Every slot starts at 5 and is
	 * overwritten with 1 on success, or with a negative code from validation or from the batch.
	 * Validation stops at the first empty or repeated name, and in that case nothing is executed,
	 * so the table keeps its old rows.
	 */
	@Override
	public List<Integer> insertDiTriggers(List<NotificationRecord> records) throws ServiceException {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		ArrayList<Integer> resultReturned = new ArrayList<Integer>();
		int recordCount = 0;
		// A null list gives recordCount 0, but the loop below still calls records.size(); the
		// resulting NullPointerException ends up as a ServiceException.
		if (records != null) {
			recordCount = records.size();
		}
		for (int i = 0; i < recordCount; i++) {
			resultReturned.add(5);
		}

		List<String> names = new ArrayList<String>();
		// maps the index of an insert statement to the index of its record
		HashMap<Integer, Integer> map = new HashMap<>();
		ArrayList<String> sqls = new ArrayList<String>();
		// delete all
		String sqlTruncateKeTableDITrigger = "truncate table KETABLEDITRIGGER";
		// The truncate is batch entry 0, so insert statements start at index 1 and the map keys
		// start at 1.
		sqls.add(sqlTruncateKeTableDITrigger);

		boolean hasNameOrSameName = false;
		int lastIndex = -1;

		try {
			for (int i = 0; i < records.size(); i++) {
				NotificationRecord record = records.get(i);

				// -400 marks a null or empty name. The break leaves every later record at 5 until
				// the failure pass below.
				if (record.getName() == null || record.getName().length() == 0) {
					resultReturned.set(i, -400); // The DI Trigger name cannot be empty
					hasNameOrSameName = true;
					break;
				}

				// List.contains compares names with equals, so the match is case-sensitive. The
				// second occurrence of a name gets -300.
				if (names.contains(record.getName())) {
					resultReturned.set(i, -300); // DITrigger Name same as another DITrigger Name. The DITrigger name must be unique.
					hasNameOrSameName = true;
					break;
				} else {
					names.add(record.getName());
				}

				// sqlIndex is the position this insert will take in the batch; with two valid
				// records the map is 1 to 0 and 2 to 1.
				int sqlIndex = sqls.size();
				map.put(sqlIndex, i);

				StringBuilder builder = new StringBuilder();

				builder.append("insert into KETABLEDITRIGGER (NOTIFICATIONNAME, DEVICEID, LOGIC, PIN1, PIN2, PIN3, PIN4, PIN5, PIN6, PIN7,");
				builder.append("PIN8, PIN9, FLAG) values (");
				// Only the name and the device id are quoted and escaped; the other values are
				// appended as they print. The id column is left out of the column list.
				builder.append("'" + escapeSql(record.getName()) + "'");
				builder.append(",'" + escapeSql(record.getDeviceId()) + "'");
				builder.append("," + record.getLogic());
				builder.append("," + record.getPin1());
				builder.append("," + record.getPin2());
				builder.append("," + record.getPin3());
				builder.append("," + record.getPin4());
				builder.append("," + record.getPin5());
				builder.append("," + record.getPin6());
				builder.append("," + record.getPin7());
				builder.append("," + record.getPin8());
				builder.append("," + record.getPin9());
				builder.append("," + record.getFlag());
				builder.append(")");

				String sql = builder.toString();
				sqls.add(sql);

			}// for

			// After a validation failure, every slot that is not -400 or -300 becomes -800,
			// records already checked included. For example, names [a, a, b] give [-800, -300,
			// -800].
			if (hasNameOrSameName) {
				for (int i = 0; i < recordCount; i++) {
					int result = resultReturned.get(i);
					if (result == -400 || result == -300) {
						continue;
					}

					resultReturned.set(i, -800); // Fail to add multiple DI Trigger
				}
				return resultReturned;
			}

			try {
				// The loop treats results as aligned with sqls: position 0 is the truncate and is
				// skipped, and each later position is mapped back to its record through map.
				int[] results = db.executeBatchCollectErrors(sqls);
				// index 0 is the truncate statement
				for (int i = 1; i < results.length; i++) {
					int mapIndex = map.get(i);
					int subResult = results[i];
					// -900, -700, -800 and -600 are copied through and any non-negative count
					// becomes 1. Any other negative value leaves the slot at 5.
					if (subResult == -900) {
						resultReturned.set(mapIndex, -900);
					} else if (subResult == -700) {
						resultReturned.set(mapIndex, -700);
					} else if (subResult == -800) {
						resultReturned.set(mapIndex, -800);
					} else if (subResult == -600) {
						resultReturned.set(mapIndex, -600);
					} else if (subResult >= 0) {
						// correct
						resultReturned.set(mapIndex, 1);
					}

				}

			} catch (Exception ex) {
				throw ex;
			}

			return resultReturned;
		} catch (Exception ex) {
			throw new ServiceException(ResultCode.FAIL, ex.getMessage());
		} finally {
			DerbyDatabase.setInstance(db);
		}
	}



	/**
	 * Inserts one trigger and returns -2 if a trigger with the same name already exists. Slot 0 of
	 * values stays null for the generated id, and slots 1 to 13 follow column order. Returns the
	 * insert count when it is at least 1 and -1 otherwise; exceptions become a ServiceException
	 * with FAIL.
	 */
	@Override
	public int addDiTrigger(NotificationRecord record) throws ServiceException {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		int records = -1;

		try {
			// Check if the diTriggerName is not exist in DataBase
			boolean hasName = this.dITriggerDao.exists(db, record.getName());

			if (hasName) {
				return -2; // DI Trigger Name exists
			}

			Object[] values = new Object[DITriggerTable.COLUMN_DEFS.length];
			int index = 1; // column 0 is the generated id

			values[index++] = record.getName();
			values[index++] = record.getDeviceId();
			values[index++] = record.getLogic();
			values[index++] = record.getPin1();
			values[index++] = record.getPin2();
			values[index++] = record.getPin3();
			values[index++] = record.getPin4();
			values[index++] = record.getPin5();
			values[index++] = record.getPin6();
			values[index++] = record.getPin7();
			values[index++] = record.getPin8();
			values[index++] = record.getPin9();
			values[index++] = record.getFlag();

			records = this.dITriggerDao.insert(db, values);
			if (records >= 1) {
				return records;
			}
		} catch (Exception ex) {
			throw new ServiceException(ResultCode.FAIL, ex.getMessage());
		} finally {
			DerbyDatabase.setInstance(db);
		}

		return -1;
	}

	@Override
	public String getItemName(String ipaddress) {
		String whereText = "WHERE itemName = '" + ipaddress + "'";
		try {
			// Looks up, through a parameterized statement, one TxDeviceMeta row whose itemName
			// equals the argument. Returns null when setParameter reports a negative result, when
			// no row matches, or when a ServiceException is caught.
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			StmtArgs args = new StmtArgs();
			args.setOperator(1);
			// name
			String whereClause = " WHERE itemName = ? ";

			args.setWhereClause(whereClause);
			// A negative return from setParameter stops the method before any query, after the
			// database is handed back.
			if (args.setParameter(12, ipaddress) < 0) {
				DerbyDatabase.setInstance(db);
				return null;
			}

			Object[] result = null;

			result = db.selectOne(TxDeviceMeta.TABLE.columns, TxDeviceMeta.TABLE.tableName, args);

			DerbyDatabase.setInstance(db);
			if (result == null) {
				return null;
			}
			// result[1] is the second column of TxDeviceMeta.TABLE.columns, read as a String.
			return (String) result[1];
		} catch (ServiceException ee) {
			ee.printStackTrace();
			return null;
		}
	}

	/**
	 * Rewrites KeTableRedundancyExtension as key/value rows. All rows are deleted first. If an IP
	 * is given, two rows are inserted, keyed 'specifiedIP' and 'specifiedMAC' and holding the
	 * escaped arguments, with column names taken from TxDeviceMeta.COLUMNS[0] and [1]. Returns 100
	 * on success and -1 on any exception.
	 */
	@Override
	public int setRedundancyExtension(String specifiedIP, String specifiedMAC) {

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();
		int result = -1;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("DELETE FROM KeTableRedundancyExtension");
			db.executeWithoutLog(builder.toString());

			// This return comes after the delete, so a null or empty IP only clears the table and
			// still returns 100; the finally block still hands back the database.
			if (specifiedIP == null || specifiedIP.length() < 1) {
				return 100;
			}

			builder = new StringBuilder();
			builder.append(" INSERT INTO KeTableRedundancyExtension (" + TxDeviceMeta.COLUMNS[0].name + "," + TxDeviceMeta.COLUMNS[1].name
					+ ") values ");
			builder.append("('specifiedIP','" + escapeSql(specifiedIP) + "'),");
			// escapeSql keeps a null MAC as null, and the concatenation then writes the text null
			// inside the quotes.
			builder.append("('specifiedMAC','" + escapeSql(specifiedMAC) + "')");

			db.executeWithoutLog(builder.toString());
			result = 100;
		} catch (Exception ex) {
			result = -1;
		} finally {
			DerbyDatabase.setInstance(db);
		}

		return result;

	}


	/**
	 * Returns whatever notificationDao.insertDefaultNotifications reports, or -1 if it throws an
	 * Exception; the database is handed back in both cases.
	 */
	@Override
	public int countRedundancy() {
		try {
			int count = 0;
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			try {

				return this.notificationDao.insertDefaultNotifications(db);
			} catch (Exception ex) {

				count = -1;

			} finally {

				DerbyDatabase.setInstance(db);

			}

			return count;

		} catch (Throwable e) {
			throw e;
		}

	}

	/**
	 * Passes iprank to notificationDao.executeBatch and returns its array, or null if it throws an
	 * Exception.
	 */
	@Override
	public int[] checkRedundancy(List<String> iprank) {
		try {
			int[] count = null;
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			try {

				return this.notificationDao.executeBatch(db, iprank);
			} catch (Exception ex) {

				count = null;

			} finally {

				DerbyDatabase.setInstance(db);

			}

			return count;

		} catch (Throwable e) {
			throw e;
		}

	}


	/**
	 * Updates a transmitter or receiver row, then writes img as that device's alarm sound file.
	 * Each branch synchronizes on its table object, so the existence check and the update never
	 * interleave with other code locked on the same object. Throws DEVICE_NOT_FOUND when the id is
	 * absent and FAIL when updateDeviceData returns -1. Returns FAIL for null or for any other
	 * device type.
	 */
	@Override
	public ResultCode saveDeviceData(Device device, String opt, byte[] img) throws ServiceException {

		if (device == null) {
			return ResultCode.FAIL;
		}

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		if (device instanceof TransmitterDevice) {
			synchronized (TxBasicTable.TABLE) {
				ResultCode errorCode = null;

				boolean exist = this.deviceTable.exists(db, TxBasicTable.TABLE, device.getId());
				if (exist == false) {
					errorCode = ResultCode.DEVICE_NOT_FOUND;
				}

				if (errorCode == null) {
					if (updateDeviceData(db, device, opt, img) == -1) {
						errorCode = ResultCode.FAIL;
					}
				}

				// The database is handed back before the error check, so both throw paths and the
				// success path release it.
				DerbyDatabase.setInstance(db);
				if (errorCode != null) {
					if (errorCode == ResultCode.FAIL) {
						throw new ServiceException(ResultCode.FAIL);
					}

					throw new ServiceException(errorCode);
				}
				// An empty directory makes saveAlarmSoundFile resolve the directory itself. A
				// failure while writing the file is only printed, and SUCCESS is still returned.
				saveAlarmSoundFile("", device.getId(), img);
				return ResultCode.SUCCESS;
			}
		}

		if (device instanceof RxDevice) {
			synchronized (RxBasicTable.table) {

				ResultCode errorCode = null;

				boolean exist = this.deviceTable.exists(db, RxBasicTable.table, device.getId());
				if (exist == false) {
					errorCode = ResultCode.DEVICE_NOT_FOUND;
				}

				if (errorCode == null) {
					if (updateDeviceData(db, device, opt, img) == -1) {
						errorCode = ResultCode.FAIL;
					}
				}

				DerbyDatabase.setInstance(db);
				if (errorCode != null) {
					if (errorCode == ResultCode.FAIL) {
						throw new ServiceException(ResultCode.FAIL);
					}

					throw new ServiceException(errorCode);
				}
				saveAlarmSoundFile("", device.getId(), img);

				return ResultCode.SUCCESS;
			}
		} // ((device instanceof RxDevice)

		// Devices that are neither TransmitterDevice nor RxDevice reach here without any update.
		DerbyDatabase.setInstance(db);
		return ResultCode.FAIL;

	}

	/*
	 写出资料库里的所有 alarm sound MP3 档案到 web root 下的目录，档名是使用 id 命名.MP3 所有资料会被重写
	 */
	@Override
	public void exportAlarmSounds() {

		// Resolving the directory first also creates it when it is missing.
		String absoluteDir = getAlarmSoundDir();
		String orderByClause = "ORDER BY " + "deviceId";

		DerbyDatabase db = null;
		try {
			db = DerbyDatabase.getInstanceHolder();

			{ // tx
				// Reads column 0 (the device id) and column 9 of the transmitter schema, and
				// treats the second as a Blob of sound bytes.
				ColumnDef[] cols = {TxBasicTable.SCHEMA[0], TxBasicTable.SCHEMA[9]};
				// orderByClause is passed as the trailing clause, so rows arrive sorted by
				// deviceId. Each row with a non-null Blob overwrites its own <deviceId>.MP3.
				ResultSet rs = db.queryColumnsWhere(cols, "KeTableTxBasic", orderByClause);

				while (rs.next()) {

					String deviceId = rs.getString(1);
					Blob blob = rs.getBlob(2);
					if (blob != null) {
						// Blob positions are 1-based, and the cast to int caps one sound at
						// Integer.MAX_VALUE bytes.
						saveAlarmSoundFile(absoluteDir, deviceId, blob.getBytes(1, (int) blob.length()));
					}
				}// while

			}
			{
				// RX 
				ColumnDef[] cols = {RxBasicTable.COLUMNS[0], RxBasicTable.COLUMNS[8]};
				// Receivers keep their sound in column 8 of RxBasicTable.COLUMNS and write into
				// the same directory as transmitters.
				ResultSet rs = db.queryColumnsWhere(cols, "KeTableRxBasic", orderByClause);
				while (rs.next()) {

					String deviceId = rs.getString(1);
					Blob blob = rs.getBlob(2);
					if (blob != null) {
						saveAlarmSoundFile(absoluteDir, deviceId, blob.getBytes(1, (int) blob.length()));
					}
				}// while
			}

		} catch (Exception ex) {
			// Any failure stops the export at the row it had reached; files already written stay
			// in place.
			ex.printStackTrace();
		} finally {
			// db stays null only if getInstanceHolder itself threw.
			if (db != null) {
				DerbyDatabase.setInstance(db);
			}
		}
	}


	/**
	 * Builds webapp/main/alarmsound under the working directory, below src/main in devMode and
	 * below wartemp otherwise, and makes sure it exists. The parent directories must already
	 * exist: mkdir creates only the last level, and the loop retries every 50 ms until mkdir
	 * succeeds or the directory appears.
	 */
	private String getAlarmSoundDir() {
		String absoluteDir = ManagerMain.devMode ? System.getProperty("user.dir") + File.separator + "src" + File.separator + "main"
				+ File.separator + "webapp" + File.separator + "main" + File.separator + "alarmsound" :
				System.getProperty("user.dir") + File.separator + "wartemp" + File.separator + "webapp" + File.separator + "main" + File.separator
				+ "alarmsound";

		try {
			File dirObject = new File(absoluteDir);

			int index = 0;
			while (true) {
				if (dirObject.exists() && dirObject.isDirectory()) {
					break;
				} else {
					boolean dirMade = dirObject.mkdir();
					if (dirMade) {
						break;
					} else {
						Thread.sleep(50);
					}
					index++;
					// index only counts attempts for this log line; it does not bound the loop.
					System.out.println("DerbyDataAccess.java ==> savetoweb try make dir again index: " + index + " dir: " + absoluteDir);
				} // else
			}// while
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The path is returned even when an exception, such as an interrupt during sleep, ended
		// the loop early.
		return absoluteDir;
	}


	/**
	 * Writes data to <deviceId>.MP3 in absoluteDir, replacing any existing file. Every failure is
	 * printed and swallowed. A null or empty directory is resolved through getAlarmSoundDir.
	 */
	private void saveAlarmSoundFile(String absoluteDir, String deviceId, byte[] data) {

		try {
			// Logging sits in its own try, so a null data array does not stop the method at this
			// point.
			System.err.println(" try save alarm sound id: " + deviceId + " length: " + data.length);
		} catch (Exception e2) {
		}
		try {
			if (absoluteDir == null || absoluteDir.length() == 0) {
				absoluteDir = getAlarmSoundDir();
			}

			File file = new File(absoluteDir + File.separator + deviceId + ".MP3");
			// The old file is deleted and a 50 ms pause follows before the new stream opens;
			// FileOutputStream would truncate an existing file in any case.
			if (file.exists()) {
				file.delete();
				Thread.sleep(50);
			}

			OutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.flush();
			fos.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}




	/**
	 * Stores a per-user blob keyed by user id and type, and for type 4 also by receiver id. A read
	 * made before the lock decides whether to update the blob column of the existing row or to
	 * insert a new row through userTable.store. A matching row whose blob is null counts as
	 * absent. A non-numeric userID throws NumberFormatException out of this method.
	 */
	@Override
	public ResultCode saveUserDeviceData(String userID, String deviceID, int type, byte[] data) {

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		boolean existStoreData = (loadUserDeviceData(userID, deviceID, type, db) == null) ? false : true;
		synchronized (UserDeviceDataTable.TABLE) {
			if (existStoreData) {
				Object[] values = new Object[UserDeviceDataTable.COLUMNS.length];
				// Only slot 2, the data column, is filled, and columnIndexes {2} tells updateRow
				// to write just that column.
				int index = 2;

				values[index++] = data;

				int[] columnIndexes = new int[] {2};
				String whereClause = "userId = " + Integer.parseInt(userID) + " AND type=" + type;
				// For type 4 with a non-empty deviceID the match is narrowed to that rxId;
				// otherwise every row with this user and type is updated.
				if (type == 4 && !StringUtils.isEmpty(deviceID)) {
					whereClause += " AND (rxId='" + escapeSql(deviceID) + "')";
				}
				long result = db.updateRow(UserDeviceDataTable.TABLE, values, columnIndexes, whereClause);
				if (result >= 0) {
					DerbyDatabase.setInstance(db);
					return ResultCode.SUCCESS;
				}

			} // if (existStoreData)
			else {

				Object[] values = new Object[UserDeviceDataTable.COLUMNS.length];
				int index = 0;

				values[index++] = Integer.valueOf(userID);
				values[index++] = type;
				values[index++] = data;
				// Slot 3 holds the rxId: the fixed string FFFFFFFFFFFFFFFF for every type other
				// than 4, and the given deviceID for type 4.
				values[index++] = (type != 4) ? "FFFFFFFFFFFFFFFF" : deviceID;

				long resultValue = this.userTable.store(db, values);
				if (resultValue > 0) {
					DerbyDatabase.setInstance(db);
					return ResultCode.SUCCESS;
				}
			}
		} // synchronized
		// Reached when the update returns a negative count or the insert returns zero or less.
		DerbyDatabase.setInstance(db);
		return ResultCode.FAIL;
	}

	/**
	 * Returns the first non-null blob among the matching rows, or null when no row matches, every
	 * matching blob is null, or any exception occurs, a non-numeric userID included. Its filter is
	 * built the same way as in saveUserDeviceData, so both address the same rows.
	 */
	private byte[] loadUserDeviceData(String userID, String deviceID, int type, DerbyDatabase db) {

		try {
			ColumnDef[] cols = new ColumnDef[1];
			cols[0] = UserDeviceDataTable.COLUMNS[2];
			String whereClause = "WHERE userId = " + Integer.parseInt(userID) + " AND type=" + type;
			if (type == 4 && !StringUtils.isEmpty(deviceID)) {
				whereClause += " AND (rxId='" + escapeSql(deviceID) + "')";
			}
			// queryColumnsWhere takes the trailing clause as given, which is why this clause
			// carries its own WHERE keyword.
			ResultSet rs = db.queryColumnsWhere(cols, "KeTableUserDeviceData", whereClause);
			while (rs.next()) {
				Blob blob = rs.getBlob(1);

				if (blob != null) {
					byte[] data = blob.getBytes(1, (int) blob.length());
					rs.close();
					return data;
				}// if
			}// while
			rs.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	@Override
	public byte[] getUserDeviceData(String userID, String deviceID, int type) {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		byte[] data = null;
		try {
			data = loadUserDeviceData(userID, deviceID, type, db);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
				DerbyDatabase.setInstance(db);
			}
		}
		// Never returns null: missing data becomes an empty array.
		return (data == null) ? new byte[0] : data;
	}

	/**
	 * Reads every entry through vMCNLedger.listEntries and converts each with toDevice; for type 3
	 * it also fills in the linked transmitter id. Every entry produces a config, so row always
	 * reaches count and copyOf never shrinks the array. An empty list returns an empty array.
	 */
	@Override
	public DeviceConfig[] listDevices() {

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		ArrayList<Object[]> resultList = this.vMCNLedger.listEntries(db);
		int count = resultList.size();
		if (count <= 0) {
			DerbyDatabase.setInstance(db);
			return new DeviceConfig[0];
		}

		int row = 0;
		DeviceConfig[] configs = new DeviceConfig[count];
		for (int i = 0; i < count; i++) {
			Object[] objs = (Object[]) resultList.get(i);
			DeviceConfig config = toDevice(objs);
			if (config.getType() == 3) {
				String txId = getVmcnLinkTxId(db, config.getId());
				config.setLinkTxId(txId);
			}
			configs[row++] = config;
		}// for

		if (row < count) {
			configs = Arrays.copyOf(configs, row);
		}

		DerbyDatabase.setInstance(db);
		return configs;
	}




	/**
	 * Fetches the single VmcnTable row with the given id, or returns null if there is none, and
	 * adds the linked transmitter id for type 3.
	 */
	@Override
	public DeviceConfig getDevice2(String deviceID) {
		String where = "WHERE id = '" + escapeSql(deviceID) + "'";

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		Object[] values = db.selectRow(VmcnTable.TABLE, where);

		if (values == null) {
			DerbyDatabase.setInstance(db);
			return null;
		}

		DeviceConfig config = toDevice(values);

		if (config.getType() == 3) {
			String txId = getVmcnLinkTxId(db, deviceID);
			config.setLinkTxId(txId);
		}

		DerbyDatabase.setInstance(db);
		return config;
	}


	/**
	 * Returns the second column of the first KeTableVMCNTX row for vmcnId, or an empty string when
	 * there is no row or the query throws SQLException.
	 */
	private String getVmcnLinkTxId(DerbyDatabase db, String vmcnId) {

		String sql = "SELECT * FROM KeTableVMCNTX WHERE id" + "='" + escapeSql(vmcnId) + "'";

		try {
			ResultSet rs = db.getStatement().executeQuery(sql);

			boolean result = rs.next();// exists
			if (!result) {
				return ""; // not found
			}

			String txId = rs.getString(2);

			return txId;
		} catch (SQLException ex) {

		}
		return "";
	}


	/**
	 * Maps a VmcnTable row to a DeviceConfig by position. Column 4 is narrowed to byte, so a
	 * stored 300 becomes 44. Column 12 is skipped; addDevice and updateDeviceRow write an empty
	 * string there.
	 */
	private DeviceConfig toDevice(Object[] values) {

		int permInt = (Integer) values[4];
		// column 12 is not used by the device config
		return new DeviceConfig(((String) values[0]),
				((String) values[1]),
				((String) values[2]),
				((Integer) values[3]),
				(byte) permInt,
				((String) values[5]),
				((Integer) values[6]).intValue(),
				((Integer) values[7]),
				((Integer) values[8]),
				((String) values[9]),
				((String) values[10]),
				((String) values[11]),
				((Integer) values[13]),
				((String) values[14])
				);
	}

	/**
	 * Writes all fifteen columns, with the caller's id in slot 0 and an empty string in slot 12.
	 * If insertDevice returns no key, it throws a ServiceException with FAIL through SneakyThrows.
	 * For type 3 with a non-empty link id it also inserts a link entry. The same object is
	 * returned.
	 */
	@Override
	@SneakyThrows
	public DeviceConfig addDevice(DeviceConfig device) {

		Object[] values = new Object[VmcnTable.COLUMNS.length];

		int index = 0;
		values[index++] = device.getId();
		values[index++] = device.getName();
		values[index++] = device.getDescription();
		values[index++] = device.getType();
		values[index++] = (int) device.getPerm();
		values[index++] = device.getIp();

		values[index++] = device.getPort();
		values[index++] = device.getPort2();
		values[index++] = device.getConType();
		values[index++] = device.getOpt();
		values[index++] = device.getAuthUser();
		values[index++] = device.getAuthPsw();
		values[index++] = "";
		values[index++] = device.getLocID();
		values[index++] = device.getModelName();

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		Object[] newKey = this.vMCNLedger.insertDevice(db, values);

		if (newKey == null) {
			DerbyDatabase.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}

		if (device.getType() == 3 && device.getLinkTxId().length() > 0) {
			String vmcnId = device.getId();
			String txId = device.getLinkTxId();
			this.vMCNLedger.insertEntry(db, vmcnId, txId);
		}

		DerbyDatabase.setInstance(db);
		return device;
	}


	/**
	 * Holding the lock on VmcnTable.TABLE, it checks that the id exists and throws VMCN_NOT_EXIST
	 * if not. It then rewrites columns 1 to 14 through updateDeviceRow and throws FAIL on -1. For
	 * type 3 it upserts the link entry even when the link id is empty.
	 */
	@Override
	@SneakyThrows
	public DeviceConfig updateDevice(DeviceConfig device) {
		synchronized (VmcnTable.TABLE) {

			DerbyDatabase db = DerbyDatabase.getInstanceHolder();

			String where = "WHERE id = '" + escapeSql(device.getId()) + "'";

			// Check the device exists
			boolean entryExist = db.existsWhere(VmcnTable.TABLE, where);
			if (!entryExist) {
				DerbyDatabase.setInstance(db);
				throw new ServiceException(ResultCode.VMCN_NOT_EXIST);
			}

			int result = updateDeviceRow(db, device);
			if (result == -1) {
				DerbyDatabase.setInstance(db);
				throw new ServiceException(ResultCode.FAIL);
			}

			if (device.getType() == 3) {
				String vmcnId = device.getId();
				String txId = device.getLinkTxId();
				this.vMCNLedger.upsertEntry(db, vmcnId, txId);
			}


			DerbyDatabase.setInstance(db);
		}



		return device;
	}




	/**
	 * Slot 0 stays null and is absent from columnIndexes, so the id appears only in the WHERE
	 * clause. The values and the indexes 1 to 14 must keep the same schema order as addDevice.
	 */
	private int updateDeviceRow(DerbyDatabase db, DeviceConfig device) {

		Object[] values = new Object[VmcnTable.COLUMNS.length];
		int index = 1;

		values[index++] = device.getName();
		values[index++] = device.getDescription();
		values[index++] = device.getType();
		values[index++] = (int) device.getPerm();
		values[index++] = device.getIp();
		values[index++] = device.getPort();
		values[index++] = device.getPort2();
		values[index++] = device.getConType();
		values[index++] = device.getOpt();
		values[index++] = device.getAuthUser();
		values[index++] = device.getAuthPsw();
		values[index++] = "";
		values[index++] = device.getLocID();
		values[index++] = device.getModelName();

		int[] columnIndexes = new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};

		String whereClause = "id = '" + escapeSql(device.getId()) + "'";

		int updateResult = db.updateRow(VmcnTable.TABLE, values, columnIndexes, whereClause);

		return updateResult;

	}

	/**
	 * Deletes the VmcnTable row with this id; returns 1 when executeStatement reports true and -1
	 * otherwise.
	 */
	@Override
	public int deleteDevice(String deviceID) {

		String where = "WHERE id = '" + escapeSql(deviceID) + "'";


		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		String deleteSql = db.buildDeleteSql(VmcnTable.TABLE.tableName, where);

		boolean result = db.executeStatement(deleteSql);

		DerbyDatabase.setInstance(db);
		return result ? 1 : -1;
	}







	/**
	 * Delegates to loadCredentialsById and returns its map as is, wrapping any failure as FAIL.
	 */
	@Override
	public HashMap<String, HashMap<String, String>> getDeviceAttributes(List<String> ids) throws ServiceException {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		try {
			return this.deviceAttributes.loadCredentialsById(db, ids);
		} catch (Exception ex) {
			throw new ServiceException(ResultCode.FAIL, ex.getMessage());
		} finally {
			DerbyDatabase.setInstance(db);
		}
	}

	/**
	 * Delegates to saveCredentials and returns its count, wrapping any failure as FAIL.
	 */
	@Override
	public int saveDeviceAttributes(List<HashMap<String, String>> deviceAttrList) throws ServiceException {
		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		try {
			return this.deviceAttributes.saveCredentials(db, deviceAttrList);
		} catch (Exception ex) {
			throw new ServiceException(ResultCode.FAIL, ex.getMessage());
		} finally {
			DerbyDatabase.setInstance(db);
		}
	}


	/**
	 * Copies one user's blob of the given type from one MR receiver to another and returns the
	 * copied bytes. getUserDeviceData returns an empty array rather than null, so an absent source
	 * still saves zero bytes to the target. Returns null when either device is not an MR receiver
	 * or when that check throws, for example on a null device.
	 */
	@Override
	public byte[] transferUserData(String userId, int type, Device deviceFrom, Device deviceTo) {

		byte[] data = null;
		try {
			if (!deviceFrom.isMRReceiver() || !deviceTo.isMRReceiver()) {
				return null;
			}

			data = getUserDeviceData(userId, deviceFrom.getId(), type);

			if (data != null) {
				saveUserDeviceData(userId, deviceTo.getId(), type, data);
			}

		} catch (Exception e) {
			// the data read so far is still returned
		}

		return data;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal.
	private static String escapeSql(String value) {
		// Doubling quotes is the only escaping applied; O'Brien becomes O''Brien.
		return value == null ? null : value.replace("'", "''");
	}

}
