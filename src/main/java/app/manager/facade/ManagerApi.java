/*
 * Declares the manager facade's operations on users and groups, receivers, transmitters, targets,
 * device records, permissions, sessions and connections, logs and events, settings, redundancy,
 * schedules, switches, device configs and polling entries. Nearly every method names the acting
 * user as one of its String arguments, and settings updates carry their values as a QueryParams
 * map with one string per key. Methods hand back domain objects, arrays of them or a ResultCode,
 * and many declare the checked RedundancyException, which each caller must catch or declare.
 */
package app.manager.facade;

import users.ServiceHandle;
import users.User;
import users.UserEntry;
import users.UserException;
import users.UserGroup;
import users.UserSettings;
import users.UserSnapshot;

import app.daemon.BackupSettings;
import app.daemon.BackupSettings2;
import app.daemon.DbEntry;
import app.daemon.EventConfig;
import app.daemon.GlobalSettings;
import app.daemon.LogDbSettings;
import app.daemon.TargetRedundancy;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceLookupException;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceRecord;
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
import com.obterel.KX.manager.security.AccessRights;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SecurityContext;
import com.obterel.KX.manager.security.SecurityEntry;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionKey;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.RxModeRecord;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.SourceRef;
import com.obterel.KX.manager.switches.SwitchEntry;
import com.obterel.KX.manager.webservice.WebServiceEndpoint;

import app.devicedb.LogCursor;
import app.devicedb.ServiceException;

import config.DeviceConfig;

import event.EventFilter;
import event.EventRecord;
import app.event.LogEntry;

import app.layout.OperationSet;

import preview.Preview;

import app.scheduler.Schedule;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import redundancy.Group;
import redundancy.RedundancyException;
import redundancy.RedundancyStatus;

public interface ManagerApi {

    void initialize();

    /**
     * Returns a SecurityContext built from the credentials plus the domain, client address, client
     * id and app strings, and it is one of the many methods whose RedundancyException every caller
     * has to handle.
     */
    SecurityContext login(String username, String password, String domain, String client_ip, String client_id, String app) throws RedundancyException;

    ResultCode getStatus(String userName);

    ManagedSession openSession(String userName, String clientIP);

    User[] getUsers(String groupName) throws RedundancyException;

    /**
     * Unlike the lookups around it, the snapshot calls declare ManagerException, so callers need a
     * separate handler for them.
     */
    UserSnapshot createUserSnapshot(String openerName, String groupName, int groupLevel) throws ManagerException;

    User getUser(String username, String groupname) throws RedundancyException;

    UserSnapshot findUserSnapshot(String openerName, String groupName) throws ManagerException;

    /**
     * Both add and update declare UserException and RedundancyException, so a caller handles two
     * checked paths and gets back a User.
     */
    User addUser(String username, User user) throws UserException, RedundancyException;

    User updateUser(String username, User user) throws UserException, RedundancyException;

    /**
     * Java has no out-parameters, so resultBox is an array through which a ResultCode can be
     * handed back next to the returned User; this method declares only UserException.
     */
    User addServiceUser(String ip, String client_id, ServiceHandle handle, boolean nvr, ResultCode[] resultBox) throws UserException;

    User loadUser(String userName, String groupName) throws UserException, RedundancyException;

    /**
     * Takes the new values as a QueryParams, where a repeated key has already collapsed to a
     * single value. It returns a ResultCode, while applyUserSettings returns nothing and reports
     * failure only through its exceptions.
     */
    ResultCode updateUserSettings(String userName, String groupName, QueryParams params) throws RedundancyException;

    void applyUserSettings(String userName, String groupName, QueryParams props) throws ServiceException, RedundancyException;

    /**
     * Declares only ServiceException, while the get and load calls below also declare
     * RedundancyException.
     */
    UserSettings storeUserSettings(String userName, String groupName, UserSettings settings) throws ServiceException;

    UserSettings getUserSettings(String username, String groupName) throws ServiceException, RedundancyException;

    UserSettings loadUserSettings(String userName, String groupName) throws ServiceException, RedundancyException;

    User findUser(String userName, String groupName) throws ManagerException;

    UserGroup[] listGroups(String groupName) throws RedundancyException;

    UserGroup getGroup(String userName, String groupName) throws RedundancyException;

    String[] listGroupMembers(String groupName, String userName) throws RedundancyException;

    UserEntry getUserEntry(String userName, String groupName) throws UserException, RedundancyException;

    UserGroup addGroup(String userName, UserGroup userGroup) throws UserException, RedundancyException;

    UserGroup updateGroup(String userName, UserGroup group) throws UserException, RedundancyException;

    UserGroup loadGroup(String userName, String groupName) throws UserException, RedundancyException;

    /**
     * set and update take the same arguments and both return a ResultCode, so a caller tells them
     * apart only by name.
     */
    ResultCode setAccessRights(String userName, String groupName, AccessRights rights) throws RedundancyException;

    ResultCode updateAccessRights(String userName, String groupName, AccessRights rights) throws RedundancyException;

    ResultCode setGroupPermissions(String userName, String groupName, String[] permissions) throws RedundancyException;

    /**
     * Takes four name strings in a row and declares three checked exceptions, so arguments swapped
     * by mistake still compile.
     */
    void copyUserConfig(String originalUserName, String newUserGroupName, String argUserName, String extraName) throws UserException, ServiceException, RedundancyException;

    boolean isUserEnabled(String userName, String groupName);

    /**
     * Returns a DeviceBase2, the type whose ALLOWED_PROPERTY_MAP QueryParams.toGroupedString reads
     * to expand "G_" group names.
     */
    DeviceBase2 getDeviceBase(String userName, String createdByName) throws ServiceException, RedundancyException;

    RxDevice getRxDevice(String userName, String name) throws RedundancyException;

    /**
     * The listAll variant below takes the same two flags but declares only ServiceException, and
     * listTransmitters and listAllTransmitters split their exceptions the same way.
     */
    RxDevice[] listRxDevices(String createdByName, boolean active_first, boolean unspecified) throws ServiceException, RedundancyException;

    RxDevice[] listAllRxDevices(String userName, boolean activeFirst, boolean include_unspecified) throws ServiceException;

    RxDevice findRxDevice(String name, String ip) throws RedundancyException;

    /**
     * Takes a session id, then the device name, then the parameters, while updateRxSettings takes
     * the device name before the user name. All of these are Strings, so the compiler cannot catch
     * a swapped order.
     */
    ResultCode setRxSettings(String sessionId, String deviceName, QueryParams params) throws RedundancyException;

    ResultCode updateRxSettings(String deviceName, String userName, QueryParams params) throws RedundancyException;

    RxGroup findRxGroup(String userName, String groupName) throws RedundancyException;

    RxGroup[] listRxGroups(String userName) throws RedundancyException;

    RxGroup[] listAllRxGroups(String userName) throws ServiceException;

    RxGroup getRxGroup(String userName, String groupName) throws RedundancyException;

    RxGroup addRxGroup(String userName, RxGroup group) throws ServiceException, RedundancyException;

    RxDevice[] listRxDevicesOf(String userName, String deviceName) throws RedundancyException;

    RxGroup updateRxGroup(String userName, RxGroup group) throws ServiceException, RedundancyException;

    TransmitterDevice getTransmitter(String userName, String groupName) throws RedundancyException;

    TransmitterDevice[] listTransmitters(String userName, boolean active_first) throws ServiceException, RedundancyException;

    TransmitterDevice[] listAllTransmitters(String userName, boolean active_first) throws ServiceException;

    TransmitterDevice findTransmitter(String userName, String deviceName) throws RedundancyException;

    /**
     * The transmitter's new values come in the same one-value-per-key QueryParams used for
     * receivers and users.
     */
    ResultCode setTransmitterSettings(String userName, String deviceName, QueryParams params) throws RedundancyException;

    DeviceTarget getTarget(String userName, String targetName) throws RedundancyException;

    TargetSelector getTargetSelector(String userName, String targetName) throws ServiceException, RedundancyException;

    DeviceTarget[] listTargets(String userName, int groupLevel) throws RedundancyException;

    /**
     * The only lookup here that declares DeviceLookupException, so callers of findTarget need a
     * handler that getTarget does not.
     */
    DeviceTarget findTarget(String userName, String targetName) throws DeviceLookupException, RedundancyException;

    DeviceTarget addTarget(String userName, DeviceInfo info) throws ServiceException, RedundancyException;

    DeviceTarget updateTarget(String userName, DeviceInfo info) throws RedundancyException;

    String[] listTargetNames(String userName, String deviceName) throws RedundancyException;

    PermissionRecord getPermissionRecord(String userName, String createdBy) throws ServiceException, RedundancyException;

    FullPermissions getFullPermissions(String userName, String createdBy) throws ServiceException;

    FullPermissions getDefaultPermissions(String userName, String createdBy) throws ServiceException;

    ResultCode setPermissionSpec(String userName, String deviceName, PermissionSpec spec) throws RedundancyException;

    ResultCode setPermissionList(String userName, String deviceName, String[] permissions) throws ServiceException, RedundancyException;

    /**
     * Grant and revoke both take the permission as a string and return the resulting Perm instead
     * of a ResultCode.
     */
    Perm grantPerm(String userName, String deviceName, String permString) throws RedundancyException;

    Perm revokePerm(String userName, String deviceName, String permString) throws RedundancyException;

    DeviceRecord addRecord(String userName, DeviceRecord record) throws ServiceException, RedundancyException;

    ResultCode setPermissionRecord(String userName, String deviceName, PermissionRecord record) throws RedundancyException;

    DeviceRecord findRecord(String userName, String deviceName) throws RedundancyException;

    TGroupEntry getTGroup(String userName, String name) throws ServiceException, RedundancyException;

    DeviceRecord[] listRecords(String userName) throws ServiceException, RedundancyException;

    DeviceRecord updateRecord(String userName, DeviceRecord record) throws RedundancyException;

    DeviceRecord getRecord(String userName, String deviceName) throws RedundancyException;

    DeviceTarget[] listTargetsOf(String userName, String deviceName) throws ServiceException, RedundancyException;

    /**
     * The target groups are passed by name in a String array, the same kind of argument
     * setTargetList uses, while setTargetIndexes takes int indexes.
     */
    ResultCode setTargetIds(String userName, String deviceName, String[] tgroup) throws ServiceException, RedundancyException;

    DeviceRecord createRecord(String userName, String tGroupName, String recordName) throws ServiceException, RedundancyException;

    DeviceRecord cloneRecord(String userName, String tGroupName, String recordName) throws ServiceException, RedundancyException;

    Device getDevice(String userName, String createdBy) throws RedundancyException;

    Device[] listDevices(String createdByName, int groupLevel) throws ServiceException, RedundancyException;

    Device[] listAllDevices(String userName) throws ServiceException, RedundancyException;

    Device findDevice(String userName, String deviceName) throws RedundancyException;

    Device addDevice(String createdByName, Device device) throws ServiceException, RedundancyException;

    Device updateDevice(String createdByName, Device device) throws ServiceException, RedundancyException;

    ResultCode setDeviceEnabled(String userName, String deviceName, boolean enable) throws RedundancyException;

    /**
     * Takes three separate preset indexes and declares no checked exception, unlike most device
     * calls here.
     */
    SourceRef createSource(DeviceProperties properties, String userName, String createdByName, String customName, int presetIndex, int presetIndex2, int presetIndex3);

    SessionInfo[] listSessions(String userName);

    ResultCode setTargetList(String userName, String[] tgroup_names) throws RedundancyException;

    ResultCode setTargetIndexes(String userName, int[] tgroup_indexes) throws RedundancyException;

    RxDevice[] listUserRxDevices(String userName) throws RedundancyException;

    TransmitterDevice[] listUserTransmitters(String userName) throws RedundancyException;

    void setTestConfig(String userName, boolean force, String deviceName, String registryLayout, String deviceConfig) throws RedundancyException;

    ResultCode setDeviceIndex(String userName, String deviceName, int index, boolean new_ip) throws RedundancyException;

    DeviceTarget[] listUserTargets(String userName) throws RedundancyException;

    Device[] listUserDevices(String userName) throws RedundancyException;

    DeviceTarget[] findTargets(String userName, String deviceName, String groupName) throws RedundancyException;

    /**
     * Same level argument as listDevices, but it declares no checked exception, so callers need no
     * handler.
     */
    Device[] listDevicesByGroup(String userName, int groupLevel);

    Connection2[] listConnections(String username);

    /**
     * queryLog returns a LogCursor over LogEntry and takes the limit, offset and direction as
     * plain ints.
     */
    LogCursor<LogEntry> queryLog(String userName, EventFilter filter, int queryLimit, int queryOffset, int direction) throws RedundancyException;

    GlobalSettings getGlobalSettings(String userName) throws RedundancyException;

    /**
     * Declares ManagerException instead of the RedundancyException that getGlobalSettings
     * declares, and takes an extra linkId string.
     */
    void setGlobalSettings(String userName, GlobalSettings source_config, String linkId) throws ManagerException;

    String readStream(String userName, InputStream dataIn);

    EventConfig getEventConfig(String userName) throws RedundancyException;

    /**
     * Returns a LinkedHashMap, so iterating the result gives the keys in the order they were
     * inserted.
     */
    LinkedHashMap<String, Object> eventConfigToMap(String userName, EventConfig source) throws RedundancyException;

    /**
     * The device's address, port, EDID string and data source are passed as separate arguments and
     * the call answers with a ResultCode.
     */
    ResultCode updateDeviceFields(String userName, String ip, int port, String edid, int data_source) throws RedundancyException;

    ResultCode setDeviceFlag(String userName, int flagMask, boolean active);

    int countSince(String userName, Date sinceDate) throws RedundancyException;

    /**
     * The security entry can be fetched by name, by name and password, or by id; only the last two
     * declare RedundancyException, and importSecurityEntry declares ManagerException.
     */
    SecurityEntry getSecurityEntry(String usreName);

    byte[] readBytes(String userName);

    SecurityEntry getSecurityEntryFor(String userName, String password) throws RedundancyException;

    SecurityEntry getSecurityEntryById(String id) throws RedundancyException;

    SecurityEntry importSecurityEntry(String userName, InputStream input) throws ManagerException;

    /**
     * Export and import each take a password together with a caller-supplied stream and report the
     * result as a ResultCode.
     */
    ResultCode exportTo(String userName, String password, OutputStream dataOut) throws RedundancyException;

    ResultCode importFrom(String userName, String password, InputStream dataIn) throws RedundancyException;

    /**
     * Returns an int and declares DeviceException and IOException, the only method here that
     * raises IOException.
     */
    int uploadFiles(String userName, List<String> tg_names, boolean replace, InputStream inputStream) throws DeviceException, IOException;

    ResultCode unlockDevice(String userName, String deviceName) throws RedundancyException;

    ResultCode connectDevice(DeviceProperties deviceProperties, String userName, String customName) throws RedundancyException;

    /**
     * Both calls take an OperationSet; runOperation returns a ResultCode and createOperationSource
     * returns a SourceRef.
     */
    ResultCode runOperation(DeviceProperties properties, String deviceName, OperationSet operation);

    SourceRef createOperationSource(DeviceProperties deviceProperties, String param, OperationSet operations);

    ResultCode resetConnection(String userName, String deviceName) throws RedundancyException;

    /**
     * Of the redundancy and backup calls, only getRedundancyStatus declares a checked exception.
     */
    RedundancyStatus getRedundancyStatus(String userName) throws RedundancyException;

    BackupSettings2 getBackupSettings2(String userName);

    RedundancyStatus setRedundancyStatus(String userName, RedundancyStatus status);

    Group[] listRedundancyGroups(String userName);

    String[] listGroupNames(String userName);

    ResultCode setGroupLevel(String userName, int new_level);

    RedundancyStatus updateStatusFromEndpoint(String userName, WebServiceEndpoint endpoint);

    ResultCode setBackupSettings2(String userName, BackupSettings2 settings);

    LogDbSettings getLogDbSettings(String userName) throws RedundancyException;

    ResultCode setLogDbSettings(String userName, LogDbSettings settings) throws RedundancyException;

    DeviceTarget[] listTargetsByRx(String userName, String rxName) throws RedundancyException;

    ResultCode setDeviceName(String userName, String deviceName, String customName) throws RedundancyException;

    ResultCode setDeviceDescription(String userName, String deviceName, String customName) throws RedundancyException;

    /**
     * Applies a whole array of RxModeRecord to one transmitter and returns nothing, so failure
     * shows only as a RedundancyException.
     */
    void applyRxModes(TransmitterDevice transmitterDevice, RxModeRecord[] modes) throws RedundancyException;

    /**
     * The transmitter status travels as a short, and flags and their mask in setTxFlags as
     * separate bytes.
     */
    void setTxStatus(TransmitterDevice txDevice, short txStatus);

    ResultCode setDeviceMode(String userName, boolean ssh, String reason) throws RedundancyException;

    ResultCode disconnectDevice(String userName, String customName) throws RedundancyException;

    ResultCode registerDevice(DeviceProperties deviceProperties, String userName, String customName) throws RedundancyException;

    Schedule[] listSchedules(String userName) throws RedundancyException;

    Schedule[] listSchedulesFor(String userName, String customName) throws RedundancyException;

    Schedule addSchedule(String userName, Schedule schedule) throws ManagerException;

    Schedule updateSchedule(String userName, Schedule schedule) throws ManagerException;

    /**
     * Schedules are fetched by int index, while listSchedulesFor selects them by a name string.
     */
    Schedule getSchedule(String userName, int index) throws RedundancyException;

    PresetEntry getPreset(String userName, String deviceName) throws RedundancyException;

    ResultCode setSettingsFilter(String userNames, String deviceName, SettingsFilter filter) throws RedundancyException;

    void resetTransmitter(TransmitterDevice transmitter);

    PermissionSet getPermissionSet(String userName, String deviceName) throws ServiceException;

    ResultCode applyPermissionSpec(String userName, String permissionsList, PermissionSpec spec) throws ServiceException;

    /**
     * Takes the query first and the user name second, the reverse of most methods here.
     */
    RxEntry getRxEntry(String query, String userName);

    ResultCode resetDeviceState(String userName);

    ResultCode applyStringList(String userName, String[] lines);

    /**
     * The start date is a String, while start and count are longs.
     */
    Preview createPreview(String fromDate, long start, long count, String userName);

    EventRecord[] listEvents(long groupNum, int groupId, String userName);

    /**
     * The four timeouts are positional ints after the user name and config string, so the compiler
     * cannot catch them in the wrong order.
     */
    ResultCode setTimeouts(String userName, String user_config, int value1, int value2, int value3, int value4);

    /**
     * The poll time is passed as a String, and like the other IntStringDevice calls this declares
     * only ServiceException.
     */
    IntStringDevice getIntStringDevice(String user_name, String device_name, String pollTime) throws ServiceException;

    IntStringDevice[] listIntStringDevices(String userName) throws ServiceException;

    IntStringDevice addIntStringDevice(String userName, IntStringDevice device) throws ServiceException;

    DbEntry getDbEntry(String userName);

    void setDbEntry(String userName, DbEntry entry);

    BackupSettings getBackupSettings(String userName);

    void setBackupSettings(String userName, BackupSettings backupSettings) throws ManagerException;

    ResultCode setMenuActions(String userName, MenuActions actions);

    ResultCode removeSubgroup(String userName, String parentName, String childName);

    FullPermissions[] listFullPermissions(String userName, String deviceName) throws ServiceException;

    /**
     * Replaces permissions with a whole array and returns a ResultCode without declaring a checked
     * exception, while the matching list calls declare ServiceException.
     */
    ResultCode setFullPermissions(String userName, FullPermissions[] permission_list);

    FullPermissions[] listDefaultPermissions(String userName, String deviceName) throws ServiceException;

    ResultCode setDefaultPermissions(String userName, FullPermissions[] permission_list);

    TargetRedundancy getTargetRedundancy(String userName);

    ResultCode setTargetRedundancy(String userName, TargetRedundancy targetRedundancy) throws ServiceException;

    void setTxFlags(TransmitterDevice transmitter, byte flags, byte mask);

    void refreshTransmitter(TransmitterDevice transmitter);

    /**
     * These write short or int arrays straight into a DeviceBase2 and return nothing.
     */
    void setShortValues(DeviceBase2 deviceBase, short[] values);

    void setIntValues(DeviceBase2 deviceBase, int[] values);

    void clearShortValues(DeviceBase2 deviceBase, short[] values);

    SwitchEntry addSwitch(String userName, SwitchEntry switchEntry) throws ServiceException;

    SwitchEntry updateSwitch(String userName, SwitchEntry sw);

    SwitchEntry getSwitch(String userName, String createdBy);

    ResultCode setSwitchParams(String userName, String createdBy, QueryParams params);

    SwitchEntry findSwitch(String userName, String deviceName) throws ManagerException;

    SwitchEntry[] listSwitches(String userName, boolean active_first) throws ServiceException;

    /**
     * Sends raw bytes to the given device base and reports the result as a ResultCode.
     */
    ResultCode sendDeviceBytes(DeviceBase2 deviceBase, String userName, byte[] bytes) throws RedundancyException;

    DeviceConfig addDeviceConfig(String userName, DeviceConfig deviceConfig) throws ServiceException;

    DeviceConfig updateDeviceConfig(String userName, DeviceConfig deviceConfig);

    DeviceConfig getDeviceConfig(String userName, String ipAddres);

    ResultCode removeDeviceConfig(String userName, String id) throws ManagerException;

    /**
     * Device configs are filtered by an int deviceType, and findDeviceConfigs adds the creator
     * name and a custom string.
     */
    DeviceConfig[] listDeviceConfigs(String userName, int deviceType) throws ServiceException;

    DeviceConfig[] findDeviceConfigs(String userName, String createdByName, int deviceType, String customString);

    Preview createPreviewFor(String objectType, long objectId, long objectIdB, String createdBy);

    ConnectionKey[] listConnectionKeys(String userName);

    ResultCode releaseDevice(String userName, String deviceName) throws RedundancyException;

    /**
     * Takes the device name before the user name, then an int device index.
     */
    ResultCode resetSession(String deviceName, String userName, int deviceIndex) throws RedundancyException;

    FullPermissions getFullPermissionsFor(String userName, String deviceName) throws ServiceException;

    FullPermissions[] listFullPermissionsOf(String userName) throws ServiceException;

    ResultCode setFullPermissionsOf(String userName, FullPermissions[] permission_list);

    /**
     * Rows come and go as a list of string-to-string HashMaps, and setRows takes the same shape
     * that listRows returns.
     */
    List<HashMap<String, String>> listRows(String userName);

    void setRows(String userName, List<HashMap<String, String>> rowsList);

    /**
     * Returns a plain boolean and declares no checked exception, so denial cannot be told apart
     * from other failures by exception type.
     */
    boolean checkAccess(String userName, int deviceIndex, String password, String customName);

    /**
     * Polling entries are keyed by name alone, take no user name and declare no checked
     * exceptions.
     */
    PollingEntry addPollingEntry(PollingEntry entry);

    PollingEntry getPollingEntry(String name);

    PollingEntry[] listPollingEntries();

    PollingEntry updatePollingEntry(PollingEntry entry);

    PollingEntry findPollingEntry(String name);

    /**
     * Both take a list of strings and declare ServiceException.
     */
    void enableAll(List<String> rowsList) throws ServiceException;

    void disableAll(List<String> rowsList) throws ServiceException;

    LicenseInfo getLicense();
}
