/*
 * The manager API while this server is not the working one (standby, or waiting for the group):
 * reads still answer from the local (replicated) data, and every operation whose declaration
 * allows a RedundancyException is refused with WRONG_MANAGER_STATUS, so changes are made only on
 * the working server.
 */
package redundancy;

import app.daemon.EventConfig;
import app.daemon.GlobalSettings;
import app.daemon.LogDbSettings;
import app.devicedb.LogCursor;
import app.devicedb.ServiceException;
import app.event.LogEntry;
import app.event.LogFilter;
import app.manager.facade.ManagerFacade;
import app.manager.facade.QueryParams;
import app.scheduler.Schedule;
import app.user.User;
import app.user.UserException;
import app.user.UserGroup;
import app.user.UserPolicy;
import app.user.UserSettings;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.DeviceStatus;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.PresetEntry;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.TGroupEntry;
import com.obterel.KX.manager.devices.TargetSelector;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.AuthResult;
import com.obterel.KX.manager.security.CertificateInfo;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.RxModeRecord;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.LinkedHashMap;

public class WorkingModeOff extends ManagerFacade {
	private static RedundancyException off() {
		return new RedundancyException(ResultCode.WRONG_MANAGER_STATUS);
	}

	@Override
	public LoginResult login(String userName, String password, String sessionId, String client, String host, String deviceId) throws RedundancyException { throw off(); }
	@Override
	public User findUser(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public User[] getUsers(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public User saveUser(String sessionId, User user) throws UserException, RedundancyException { throw off(); }
	@Override
	public ResultCode setPermissionData(String sessionId, String id, PermissionData data) throws RedundancyException { throw off(); }
	@Override
	public ResultCode updatePermissionData(String sessionId, String id, PermissionData data) throws RedundancyException { throw off(); }
	@Override
	public ResultCode assignUserRoles(String sessionId, String id, String[] roles) throws RedundancyException { throw off(); }
	@Override
	public UserGroup[] getUserGroups(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public UserGroup getUserGroup(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public UserPolicy getUserPolicy(String sessionId, String id) throws UserException, RedundancyException { throw off(); }
	@Override
	public UserGroup findUserGroup(String sessionId, String id) throws UserException, RedundancyException { throw off(); }
	@Override
	public void addUserEntry(String sessionId, String first, String second, String third) throws UserException, ServiceException, RedundancyException { throw off(); }
	@Override
	public User updateUser(String sessionId, User user) throws UserException, RedundancyException { throw off(); }
	@Override
	public User findUserByName(String sessionId, String name) throws UserException, RedundancyException { throw off(); }
	@Override
	public ResultCode applyQueryParams(String sessionId, String id, QueryParams params) throws RedundancyException { throw off(); }
	@Override
	public void loadQueryParams(String sessionId, String id, QueryParams params) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public UserSettings getUserSettings(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public UserSettings getUserSettingsFor(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public RxDevice wakeReceiver(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public RxDevice[] getClients(String sessionId, boolean first, boolean second) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public TransmitterDevice getTransmitterById(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public TransmitterDevice[] getTransmittersFiltered(String sessionId, boolean flag) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceTarget getTargetQuiet(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public TargetSelector getTargetSelector(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public String[] getTargetIds(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public PermissionRecord getPermission(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceTarget[] getTargetsFiltered(String sessionId, int type) throws RedundancyException { throw off(); }
	@Override
	public Device getPreset(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public Device[] getPresets(String sessionId) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public Device[] getPresetsSafe(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public Device[] getPresetsByType(String sessionId, int type) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public RxDevice addReceivers(String sessionId, String ids) throws RedundancyException { throw off(); }
	@Override
	public TransmitterDevice addTransmitters(String sessionId, String ids) throws RedundancyException { throw off(); }
	@Override
	public DeviceTarget removeTargets(String sessionId, String ids) throws DeviceException, RedundancyException { throw off(); }
	@Override
	public PresetEntry getPresetDetails(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public DeviceBase2 addDevice(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public ResultCode applyDeviceParameters(String sessionId, String id, QueryParams params) throws RedundancyException { throw off(); }
	@Override
	public ResultCode dispatchTargets(String sessionId, String id, QueryParams params) throws RedundancyException { throw off(); }
	@Override
	public ResultCode setDevicesParameters(String sessionId, String id, QueryParams params) throws RedundancyException { throw off(); }
	@Override
	public ResultCode sendControlCommand(String sessionId, String id, boolean logout) throws RedundancyException { throw off(); }
	@Override
	public DeviceTarget addTarget(String sessionId, DeviceInfo info) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceTarget updateTarget(String sessionId, DeviceInfo info) throws RedundancyException { throw off(); }
	@Override
	public ResultCode applyPermissionSpec(String sessionId, String id, PermissionSpec spec) throws RedundancyException { throw off(); }
	@Override
	public ResultCode setDeviceIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public Device createPreset(String sessionId, Device device) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public Device savePreset(String sessionId, Device device) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public ResultCode killSessionsByHandles(String sessionId, int[] handles) throws RedundancyException { throw off(); }
	@Override
	public ResultCode killSessionsByIds(String sessionId, String[] ids) throws RedundancyException { throw off(); }
	@Override
	public RxDevice[] getReceiversFor(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public TransmitterDevice[] getTransmitterDevices(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public RxGroup removeGroup(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public RxGroup[] getDeviceGroups(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public RxGroup getGroup(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public RxGroup addGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public RxDevice[] getReceiversOf(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public RxGroup updateGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceRecord addRecord(String sessionId, DeviceRecord record) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public ResultCode applyPermissionRecord(String sessionId, String id, PermissionRecord permission) throws RedundancyException { throw off(); }
	@Override
	public DeviceRecord getRecord(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public TGroupEntry getTGroupEntry(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceRecord[] getRecords(String sessionId) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceRecord saveRecord(String sessionId, DeviceRecord record) throws RedundancyException { throw off(); }
	@Override
	public DeviceRecord removeTGroup(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public DeviceTarget[] getTargetsFor(String sessionId, String id) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceRecord createRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public ResultCode assignRecordIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public DeviceRecord updateRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException { throw off(); }
	@Override
	public void scanDevices(String sessionId, boolean remote, String subnet, String searchIp, String token) throws RedundancyException { throw off(); }
	@Override
	public ResultCode rebootDevices(String sessionId, String ids, int delay, boolean restore) throws RedundancyException { throw off(); }
	@Override
	public String[] getUserRoles(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public UserGroup saveUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException { throw off(); }
	@Override
	public UserGroup updateUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException { throw off(); }
	@Override
	public DeviceTarget[] getTargetPcs(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public DeviceTarget[] getAvailableTargets(String rxId, String sessionId, String source) throws RedundancyException { throw off(); }
	@Override
	public LogCursor<LogEntry> queryLogs(String sessionId, LogFilter filter, int first, int second, int third) throws RedundancyException { throw off(); }
	@Override
	public int getLogCount(String sessionId, Date date) throws RedundancyException { throw off(); }
	@Override
	public GlobalSettings getSystemSettings(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public EventConfig getSettingsGroup(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public LinkedHashMap<String, Object> toSettingsMap(String sessionId, EventConfig group) throws RedundancyException { throw off(); }
	@Override
	public ResultCode updateDeviceSetting(String sessionId, String id, int first, String value, int second) throws RedundancyException { throw off(); }
	@Override
	public CertificateInfo createCertificate(String sessionId, String value) throws RedundancyException { throw off(); }
	@Override
	public CertificateInfo loadCertificate(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public ResultCode exportSettings(String sessionId, String id, OutputStream stream) throws RedundancyException { throw off(); }
	@Override
	public ResultCode importSettings(String sessionId, String id, InputStream stream) throws RedundancyException { throw off(); }
	@Override
	public AuthResult verifyCredentials(String sessionId, String userName, String password) throws RedundancyException { throw off(); }
	@Override
	public AuthResult checkCredentials(String sessionId, String userName, String password) throws RedundancyException { throw off(); }
	@Override
	public ResultCode removeFavorite(String sessionId, String userId, String targetId) throws RedundancyException { throw off(); }
	@Override
	public ResultCode addFavorite(String sessionId, String userId, String targetId) throws RedundancyException { throw off(); }
	@Override
	public void updateRxStatus(TransmitterDevice transmitter, RxModeRecord[] records) throws RedundancyException { throw off(); }
	@Override
	public ResultCode sendDeviceCommand(String ids, boolean enable, String sessionId) throws RedundancyException { throw off(); }
	@Override
	public ResultCode killConnection(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode operateDevice(DeviceProperties properties, String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode routePreset(DeviceProperties properties, String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode getPcsFor(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode sendSleepCommand(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public RedundancyStatus getRedundancyStatusFor(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public LogDbSettings getLogDbSettingsFor(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public ResultCode saveLogDbSettings(String sessionId, LogDbSettings settings) throws RedundancyException { throw off(); }
	@Override
	public DeviceTarget[] getTargetsForSession(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public Schedule[] getSchedules(String sessionId) throws RedundancyException { throw off(); }
	@Override
	public Schedule[] findSchedules(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public Schedule removeSchedule(String sessionId, int index) throws RedundancyException { throw off(); }
	@Override
	public DeviceStatus getDeviceStatus(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode applyAccessPolicy(String sessionId, String id, SettingsFilter policy) throws RedundancyException { throw off(); }
	@Override
	public ResultCode saveAlarmFile(DeviceBase2 device, String sessionId, byte[] data) throws RedundancyException { throw off(); }
	@Override
	public ResultCode killVmcnConnection(String sessionId, String id) throws RedundancyException { throw off(); }
	@Override
	public ResultCode killVmcnByMonitor(String sessionId, String id, int monitor) throws RedundancyException { throw off(); }
}
