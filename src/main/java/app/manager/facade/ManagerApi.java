/*
 * Declares the manager facade's operations on users and groups, receivers, transmitters, targets,
 * device records, permissions, sessions and connections, logs and events, settings, redundancy,
 * schedules, switches, device configs and polling entries. Nearly every method names the acting
 * user as one of its String arguments, and settings updates carry their values as a QueryParams
 * map with one string per key. Methods hand back domain objects, arrays of them or a ResultCode,
 * and many declare the checked RedundancyException, which each caller must catch or declare.
 */
package app.manager.facade;

import app.daemon.BackupSettings;
import app.daemon.BackupSettings2;
import app.daemon.DbEntry;
import app.daemon.EventConfig;
import app.daemon.GlobalSettings;
import app.daemon.LogDbSettings;
import app.daemon.TargetRedundancy;

import app.devicedb.LogCursor;
import app.devicedb.ServiceException;

import app.event.EventRecord;
import app.event.LogEntry;
import app.event.LogFilter;

import app.layout.OperationSet;

import app.scheduler.Schedule;

import app.user.User;
import app.user.UserDetails;
import app.user.UserException;
import app.user.UserGroup;
import app.user.UserPolicy;
import app.user.UserProfile;
import app.user.UserSettings;

import app.vm.DeviceConfig;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.DeviceStatus;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.IntStringDevice;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.PresetEntry;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.RxEntry;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.TGroupEntry;
import com.obterel.KX.manager.devices.TargetSelector;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.LicenseInfo;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.MenuActions;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.AuthResult;
import com.obterel.KX.manager.security.CertificateInfo;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionKey;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.RxModeRecord;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.SourceRef;
import com.obterel.KX.manager.switches.SwitchInfo;
import com.obterel.KX.manager.webservice.RedundancyRequest;

import redundancy.Group;
import redundancy.RedundancyException;
import redundancy.RedundancyStatus;

import preview.Preview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public interface ManagerApi {

    void initServices();

    boolean isAuthorized(String sessionId, String action);

    ManagedSession findSession(String sessionId, String action);

    /**
     * Returns a SecurityContext built from the credentials plus the domain, client address, client
     * id and app strings, and it is one of the many methods whose RedundancyException every caller
     * has to handle.
     */
    LoginResult login(String userName, String password, String sessionId, String client, String host, String deviceId) throws RedundancyException;

    ResultCode logout(String sessionId);

    User findUser(String sessionId, String id) throws RedundancyException;

    UserDetails getUser(String sessionId, String id) throws ManagerException;

    /**
     * Unlike the lookups around it, the snapshot calls declare ManagerException, so callers need a
     * separate handler for them.
     */
    UserDetails getUserByFlags(String sessionId, String id, int flags) throws ManagerException;

    User[] getUsers(String sessionId) throws RedundancyException;

    /**
     * Both add and update declare UserException and RedundancyException, so a caller handles two
     * checked paths and gets back a User.
     */
    User saveUser(String sessionId, User user) throws UserException, RedundancyException;

    /**
     * Java has no out-parameters, so results is an array through which a ResultCode can be
     * handed back next to the returned User; this method declares only UserException.
     */
    User createUser(String sessionId, String name, UserProfile profile, boolean flag, ResultCode[] results) throws UserException;

    ResultCode setPermissionData(String sessionId, String id, PermissionData data) throws RedundancyException;

    /**
     * set and update take the same arguments and both return a ResultCode, so a caller tells them
     * apart only by name.
     */
    ResultCode updatePermissionData(String sessionId, String id, PermissionData data) throws RedundancyException;

    ResultCode assignUserRoles(String sessionId, String id, String[] roles) throws RedundancyException;

    UserGroup[] getUserGroups(String sessionId) throws RedundancyException;

    UserGroup getUserGroup(String sessionId, String id) throws RedundancyException;

    UserPolicy getUserPolicy(String sessionId, String id) throws UserException, RedundancyException;

    UserGroup findUserGroup(String sessionId, String id) throws UserException, RedundancyException;

    /**
     * Takes four name strings in a row and declares three checked exceptions, so arguments swapped
     * by mistake still compile.
     */
    void addUserEntry(String sessionId, String first, String second, String third) throws UserException, ServiceException, RedundancyException;

    User updateUser(String sessionId, User user) throws UserException, RedundancyException;

    User findUserByName(String sessionId, String name) throws UserException, RedundancyException;

    /**
     * Takes the new values as a QueryParams, where a repeated key has already collapsed to a
     * single value. It returns a ResultCode, while loadQueryParams returns nothing and reports
     * failure only through its exceptions.
     */
    ResultCode applyQueryParams(String sessionId, String id, QueryParams params) throws RedundancyException;

    void loadQueryParams(String sessionId, String id, QueryParams params) throws ServiceException, RedundancyException;

    /**
     * Declares only ServiceException, while the get and load calls below also declare
     * RedundancyException.
     */
    UserSettings saveUserSettings(String sessionId, String id, UserSettings settings) throws ServiceException;

    UserSettings getUserSettings(String sessionId, String id) throws ServiceException, RedundancyException;

    UserSettings getUserSettingsFor(String sessionId, String id) throws ServiceException, RedundancyException;

    User getUserInfo(String sessionId, String id) throws ManagerException;

    RxDevice wakeReceiver(String sessionId, String id) throws RedundancyException;

    /**
     * The visible-clients variant below takes the same two flags but declares only ServiceException,
     * and the two transmitter lists split their exceptions the same way.
     */
    RxDevice[] getClients(String sessionId, boolean first, boolean second) throws ServiceException, RedundancyException;

    RxDevice[] getVisibleClients(String sessionId, boolean first, boolean second) throws ServiceException;

    TransmitterDevice getTransmitterById(String sessionId, String id) throws RedundancyException;

    TransmitterDevice[] getTransmittersFiltered(String sessionId, boolean flag) throws ServiceException, RedundancyException;

    TransmitterDevice[] getTransmittersForUser(String sessionId, boolean flag) throws ServiceException;

    DeviceTarget getTargetQuiet(String sessionId, String id) throws RedundancyException;

    TargetSelector getTargetSelector(String sessionId, String id) throws ServiceException, RedundancyException;

    String[] getTargetIds(String sessionId, String id) throws RedundancyException;

    PermissionRecord getPermission(String sessionId, String id) throws ServiceException, RedundancyException;

    FullPermissions getTargetPermission(String sessionId, String id) throws ServiceException;

    FullPermissions getTargetPermissionsAlt(String sessionId, String id) throws ServiceException;

    /** The user's own stored permission on the target, without what the user's groups add. */
    Perm getUserPermission(String sessionId, String userId, String targetId) throws RedundancyException;

    /** The permission in force for the user on the target, groups merged in. */
    Perm getActivePermission(String sessionId, String userId, String targetId) throws RedundancyException;

    DeviceTarget[] getTargetsFiltered(String sessionId, int type) throws ServiceException, RedundancyException;

    Device getPreset(String sessionId, String id) throws RedundancyException;

    Device[] getPresets(String sessionId) throws ServiceException, RedundancyException;

    Device[] getPresetsSafe(String sessionId) throws RedundancyException;

    Device[] getPresetsByType(String sessionId, int type) throws ServiceException, RedundancyException;

    Device[] listPresets(String sessionId, int type);

    RxDevice addReceivers(String sessionId, String ids) throws RedundancyException;

    TransmitterDevice addTransmitters(String sessionId, String ids) throws RedundancyException;

    DeviceTarget removeTargets(String sessionId, String ids) throws DeviceException, RedundancyException;

    PresetEntry getPresetDetails(String sessionId, String id) throws RedundancyException;

    /**
     * Returns a DeviceBase2, the type whose ALLOWED_PROPERTY_MAP QueryParams.toGroupedString reads
     * to expand "G_" group names.
     */
    DeviceBase2 addDevice(String sessionId, String id) throws ServiceException, RedundancyException;

    /**
     * The transmitter's new values come in the same one-value-per-key QueryParams used for
     * receivers and users.
     */
    ResultCode applyDeviceParameters(String sessionId, String id, QueryParams params) throws RedundancyException;

    ResultCode dispatchTargets(String sessionId, String id, QueryParams params) throws RedundancyException;

    /**
     * Takes a session id, then the device name, then the parameters, and
     * sendDeviceCommand takes the device ids before the session id. All of these are Strings, so the compiler cannot catch
     * a swapped order.
     */
    ResultCode setDevicesParameters(String sessionId, String id, QueryParams params) throws RedundancyException;

    ResultCode sendControlCommand(String sessionId, String id, boolean logout) throws RedundancyException;

    /**
     * Takes three separate preset indexes.
     */
    SourceRef routeSession(DeviceProperties properties, String sessionId, String sourceId, String targetId, int channel, int mode, int options) throws RedundancyException;

    DeviceTarget addTarget(String sessionId, DeviceInfo info) throws ServiceException, RedundancyException;

    DeviceTarget updateTarget(String sessionId, DeviceInfo info) throws RedundancyException;

    ResultCode applyPermissionSpec(String sessionId, String id, PermissionSpec spec) throws ServiceException, RedundancyException;

    ResultCode setDeviceIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException;

    Device createPreset(String sessionId, Device device) throws ServiceException, RedundancyException;

    Device savePreset(String sessionId, Device device) throws ServiceException, RedundancyException;

    SessionInfo[] getSessionInfos(String sessionId);

    ResultCode killSessionsByHandles(String sessionId, int[] handles) throws RedundancyException;

    ResultCode killSessionsByIds(String sessionId, String[] ids) throws RedundancyException;

    RxDevice[] getReceiversFor(String sessionId) throws RedundancyException;

    TransmitterDevice[] getTransmitterDevices(String sessionId) throws RedundancyException;

    RxGroup removeGroup(String sessionId, String id) throws RedundancyException;

    RxGroup[] getDeviceGroups(String sessionId) throws RedundancyException;

    RxGroup[] getGroupsForUser(String sessionId) throws ServiceException;

    RxGroup getGroup(String sessionId, String id) throws ServiceException, RedundancyException;

    RxGroup addGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException;

    RxDevice[] getReceiversOf(String sessionId, String id) throws ServiceException, RedundancyException;

    RxGroup updateGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException;

    DeviceRecord addRecord(String sessionId, DeviceRecord record) throws ServiceException, RedundancyException;

    ResultCode applyPermissionRecord(String sessionId, String id, PermissionRecord permission) throws RedundancyException;

    DeviceRecord getRecord(String sessionId, String id) throws RedundancyException;

    TGroupEntry getTGroupEntry(String sessionId, String id) throws ServiceException, RedundancyException;

    DeviceRecord[] getRecords(String sessionId) throws ServiceException, RedundancyException;

    DeviceRecord saveRecord(String sessionId, DeviceRecord record) throws RedundancyException;

    DeviceRecord removeTGroup(String sessionId, String id) throws RedundancyException;

    DeviceTarget[] getTargetsFor(String sessionId, String id) throws ServiceException, RedundancyException;

    DeviceRecord createRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException;

    /**
     * The targets are passed by id in a String array.
     */
    ResultCode assignRecordIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException;

    DeviceRecord updateRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException;

    void scanDevices(String sessionId, boolean remote, String subnet, String searchIp, String token) throws RedundancyException;

    ResultCode rebootDevices(String sessionId, String ids, int delay, boolean restore) throws RedundancyException;

    String[] getUserRoles(String sessionId, String id) throws RedundancyException;

    UserGroup saveUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException;

    UserGroup updateUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException;

    DeviceTarget[] getTargetPcs(String sessionId) throws RedundancyException;

    DeviceTarget[] getAvailableTargets(String rxId, String sessionId, String source) throws RedundancyException;

    Connection2[] getConnections(String sessionId);

    ConnectionKey[] getSessionRecords(String sessionId);

    /**
     * queryLogs returns a LogCursor over LogEntry and takes the limit, offset and direction as
     * plain ints.
     */
    LogCursor<LogEntry> queryLogs(String sessionId, LogFilter filter, int first, int second, int third) throws RedundancyException;

    int getLogCount(String sessionId, Date date) throws RedundancyException;

    GlobalSettings getSystemSettings(String sessionId) throws RedundancyException;

    /**
     * Declares ManagerException instead of the RedundancyException that getSystemSettings
     * declares, and takes an extra linkId string.
     */
    void saveSystemSettings(String sessionId, GlobalSettings settings, String value) throws ManagerException;

    String uploadFile(String sessionId, InputStream stream);

    EventConfig getSettingsGroup(String sessionId) throws RedundancyException;

    /**
     * Returns a LinkedHashMap, so iterating the result gives the keys in the order they were
     * inserted.
     */
    LinkedHashMap<String, Object> toSettingsMap(String sessionId, EventConfig group) throws RedundancyException;

    /**
     * The device's address, port, EDID string and data source are passed as separate arguments and
     * the call answers with a ResultCode.
     */
    ResultCode updateDeviceSetting(String sessionId, String id, int first, String value, int second) throws RedundancyException;

    ResultCode setServerOption(String sessionId, int option, boolean enabled);

    /**
     * The certificate can be read, created, loaded or imported; only the last three declare a
     * checked exception.
     */
    CertificateInfo getCertificate(String sessionId);

    byte[] getCertificateData(String sessionId);

    CertificateInfo createCertificate(String sessionId, String value) throws RedundancyException;

    CertificateInfo loadCertificate(String sessionId) throws RedundancyException;

    CertificateInfo importCertificate(String sessionId, InputStream stream) throws ManagerException;

    /**
     * Export and import each take a password together with a caller-supplied stream and report the
     * result as a ResultCode.
     */
    ResultCode exportSettings(String sessionId, String id, OutputStream stream) throws RedundancyException;

    ResultCode importSettings(String sessionId, String id, InputStream stream) throws RedundancyException;

    /**
     * Returns an int and declares DeviceException and IOException, the only method here that
     * raises IOException.
     */
    int upgradeFirmware(String sessionId, List<String> ids, boolean checkVersion, InputStream stream) throws DeviceException, IOException;

    AuthResult verifyCredentials(String sessionId, String userName, String password) throws RedundancyException;

    AuthResult checkCredentials(String sessionId, String userName, String password) throws RedundancyException;

    ResultCode removeFavorite(String sessionId, String userId, String targetId) throws RedundancyException;

    ResultCode addFavorite(String sessionId, String userId, String targetId) throws RedundancyException;

    /**
     * Applies a whole array of RxModeRecord to one transmitter and returns nothing, so failure
     * shows only as a RedundancyException.
     */
    void updateRxStatus(TransmitterDevice transmitter, RxModeRecord[] records) throws RedundancyException;

    /**
     * The transmitter status travels as a short, and flags and their mask in handleTxSignalChange
     * as separate bytes.
     */
    void setClientConnStatusMode(TransmitterDevice transmitter, short mode);

    ResultCode sendDeviceCommand(String ids, boolean enable, String sessionId) throws RedundancyException;

    ResultCode killConnection(String sessionId, String id) throws RedundancyException;

    ResultCode operateDevice(DeviceProperties properties, String sessionId, String id) throws RedundancyException;

    ResultCode routePreset(DeviceProperties properties, String sessionId, String id) throws RedundancyException;

    /**
     * Both calls take an OperationSet; applyOperationSet returns a ResultCode and applyOperationSetFor
     * returns a SourceRef.
     */
    ResultCode applyOperationSet(DeviceProperties properties, String sessionId, OperationSet operations);

    SourceRef applyOperationSetFor(DeviceProperties properties, String sessionId, OperationSet operations) throws RedundancyException;

    ResultCode getPcsFor(String sessionId, String id) throws RedundancyException;

    ResultCode sendSleepCommand(String sessionId, String id) throws RedundancyException;

    /**
     * Of the redundancy and backup calls, only getRedundancyStatusFor declares a checked exception.
     */
    RedundancyStatus getRedundancyStatusFor(String sessionId) throws RedundancyException;

    RedundancyStatus setRedundancyStatus(String sessionId, RedundancyStatus status);

    RedundancyStatus applyRedundancyStatus(String sessionId, RedundancyRequest request);

    BackupSettings2 getBackupSettings(String sessionId);

    ResultCode applyBackupSettings2(String sessionId, BackupSettings2 settings);

    Group[] getServerGroups(String sessionId);

    String[] getHostList(String sessionId);

    ResultCode rejectRequest(String sessionId, int value);

    LogDbSettings getLogDbSettingsFor(String sessionId) throws RedundancyException;

    ResultCode saveLogDbSettings(String sessionId, LogDbSettings settings) throws RedundancyException;

    DeviceTarget[] getTargetsForSession(String sessionId, String id) throws RedundancyException;

    Schedule[] getSchedules(String sessionId) throws RedundancyException;

    Schedule[] findSchedules(String sessionId, String id) throws RedundancyException;

    Schedule addSchedule(String sessionId, Schedule schedule) throws ManagerException;

    Schedule updateSchedule(String sessionId, Schedule schedule) throws ManagerException;

    /**
     * Schedules are removed by int index, while findSchedules selects them by a preset id.
     */
    Schedule removeSchedule(String sessionId, int index) throws RedundancyException;

    DeviceStatus getDeviceStatus(String sessionId, String id) throws RedundancyException;

    ResultCode applyAccessPolicy(String sessionId, String id, SettingsFilter policy) throws RedundancyException;

    ResultCode updatePermissionSpec(String sessionId, String id, PermissionSpec spec) throws ServiceException;

    PermissionSet getPermissionSet(String sessionId, String id) throws ServiceException;

    void bindTargetVideos(TransmitterDevice transmitter);

    ResultCode refreshServer(String sessionId);

    /**
     * Takes the query first and the user name second, the reverse of most methods here.
     */
    RxEntry getRxEntry(String sessionId, String id) throws RedundancyException;

    ResultCode killRxSessions(String sessionId, String[] ids);

    /**
     * The start date is a String, while start and count are longs.
     */
    Preview getPreview(String sessionId, long start, long end, String id);

    EventRecord[] getEventRecords(long time, int count, String sessionId);

    /**
     * The four timeouts are positional ints after the user name and config string, so the compiler
     * cannot catch them in the wrong order.
     */
    ResultCode setDeviceArea(String sessionId, String id, int x, int y, int width, int height);

    /**
     * The poll time is passed as a String, and like the other IntStringDevice calls this declares
     * only ServiceException.
     */
    IntStringDevice getDeviceEntry(String sessionId, String id, String value) throws ServiceException;

    IntStringDevice[] getDeviceEntries(String sessionId) throws ServiceException;

    IntStringDevice saveDeviceEntry(String sessionId, IntStringDevice entry) throws ServiceException;

    DbEntry getSecuritySettings(String sessionId) throws RedundancyException;

    void saveSecuritySettings(String sessionId, DbEntry settings);

    BackupSettings getServiceSettings(String sessionId);

    void saveServiceSettings(String sessionId, BackupSettings settings) throws ManagerException;

    ResultCode runServerCommand(String sessionId, MenuActions command);

    ResultCode replaceDevice(String sessionId, String oldId, String newId) throws RedundancyException;

    FullPermissions[] getTargetPermissions(String sessionId, String id) throws ServiceException;

    /**
     * Replaces permissions with a whole array and returns a ResultCode, while the matching list
     * calls declare ServiceException.
     */
    ResultCode setTargetPermissions(String sessionId, FullPermissions[] permissions) throws RedundancyException;

    FullPermissions[] getGroupPermissions(String sessionId, String id) throws ServiceException;

    ResultCode setGroupPermissions(String sessionId, FullPermissions[] permissions) throws RedundancyException;

    TargetRedundancy getTargetRedundancy(String sessionId) throws RedundancyException;

    ResultCode setTargetRedundancy(String sessionId, TargetRedundancy redundancy) throws ServiceException;

    void setTransmitterMode(TransmitterDevice transmitter, byte first, byte second);

    void refreshTransmitter(TransmitterDevice transmitter);

    /**
     * These write short or int arrays straight into a DeviceBase2 and return nothing.
     */
    void updateNetlinks(DeviceBase2 device, short[] links);

    void updateDiStatus(DeviceBase2 device, int[] links);

    void updatePowerSupply(DeviceBase2 device, short[] links);

    SwitchInfo addSwitch(String sessionId, SwitchInfo switchInfo) throws ServiceException;

    SwitchInfo updateSwitch(String sessionId, SwitchInfo switchInfo);

    SwitchInfo findSwitch(String sessionId, String id);

    ResultCode setSwitchParams(String sessionId, String id, QueryParams params);

    SwitchInfo getSwitch(String sessionId, String id) throws ManagerException;

    SwitchInfo[] getSwitches(String sessionId, boolean flag) throws ServiceException;

    /**
     * Sends raw bytes to the given device base and reports the result as a ResultCode.
     */
    ResultCode saveAlarmFile(DeviceBase2 device, String sessionId, byte[] data) throws RedundancyException;

    DeviceConfig addVm(String sessionId, DeviceConfig config) throws ServiceException;

    DeviceConfig updateVm(String sessionId, DeviceConfig config) throws RedundancyException;

    DeviceConfig getVm(String sessionId, String id) throws RedundancyException;

    ResultCode deleteVms(String sessionId, String id) throws ManagerException;

    /**
     * Device configs are filtered by an int deviceType, and getAvailableVmcns adds the client
     * id and a folder string.
     */
    DeviceConfig[] getVmsByType(String sessionId, int type) throws ServiceException;

    DeviceConfig[] getAvailableVmcns(String clientId, String sessionId, int type, String value);

    Preview queryRecords(String sessionId, long start, long end, String id);

    ResultCode killVmcnConnection(String sessionId, String id) throws RedundancyException;

    /**
     * Takes the device name before the user name, then an int device index.
     */
    ResultCode killVmcnByMonitor(String sessionId, String id, int monitor) throws RedundancyException;

    FullPermissions getVmPermission(String sessionId, String id) throws ServiceException;

    FullPermissions[] getVmPermissions(String sessionId) throws ServiceException;

    ResultCode updatePermissions(String sessionId, FullPermissions[] permissions) throws RedundancyException;

    /**
     * Rows come and go as a list of string-to-string HashMaps, and setHashMapList takes the same
     * shape that getHashMapList returns.
     */
    List<HashMap<String, String>> getHashMapList(String sessionId);

    void setHashMapList(String sessionId, List<HashMap<String, String>> entries);

    /**
     * Returns a plain boolean and declares no checked exception, so denial cannot be told apart
     * from other failures by exception type.
     */
    boolean sendCommand(String sessionId, int index, String sourceId, String targetId);

    /**
     * Polling entries are keyed by name alone, take no user name and declare no checked
     * exceptions.
     */
    PollingEntry savePollingEntry(PollingEntry entry);

    PollingEntry getPollingEntry(String id);

    PollingEntry[] getPollingEntries();

    PollingEntry updatePollingEntry(PollingEntry entry);

    PollingEntry removePollingEntry(String id);

    /**
     * Both take a list of strings and declare ServiceException.
     */
    void startPollingEntries(List<String> ids) throws ServiceException;

    void stopPollingEntries(List<String> ids) throws ServiceException;

    LicenseInfo getLicenseInfo();

    void changePassword(String sessionId, String userId, String oldPassword, String newPassword) throws ManagerException;

    Device removePreset(String sessionId, String id) throws RedundancyException;

    RxDevice unmanageReceiver(String sessionId, String id) throws ManagerException;

    ResultCode setMode(String sessionId, String id, int mode, String managerIp, int managerPort) throws RedundancyException;

    ResultCode beepDevice(String sessionId, String id, int action, int on, int off, int count);
}
