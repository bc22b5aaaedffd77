package app.manager.facade;

import app.user.User;
import app.user.UserDetails;
import app.user.UserException;
import app.user.UserGroup;
import app.user.UserManager;
import app.user.UserPolicy;
import app.user.UserProfile;
import app.user.UserSettings;

import app.daemon.AdvancedSettings;
import app.daemon.BackupSettings2;
import app.daemon.DeviceDefaults;
import app.daemon.LogDbSettings;
import app.daemon.ManagerSettings;
import app.daemon.ServiceSettings;
import app.daemon.SettingsGroup;
import app.daemon.SystemSettings;

import app.devicedb.LogCursor;
import app.devicedb.LogStore;
import app.devicedb.ServiceException;

import app.event.EventManager;
import app.event.EventRecord;
import app.event.LogEntry;
import app.event.LogFilter;

import app.layout.OperationSet;

import app.preview.Preview;

import app.scheduler.Schedule;
import app.scheduler.ScheduleManager;

import app.vm.DeviceConfig;
import app.vm.VmManager;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceEntry;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceGroup;
import com.obterel.KX.manager.devices.DeviceImportException;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.DeviceStatus;
import com.obterel.KX.manager.devices.DeviceSummary;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.RxEntry;
import com.obterel.KX.manager.devices.TargetSelector;
import com.obterel.KX.manager.devices.TransmitterDevice;

import com.obterel.KX.manager.main.LicenseInfo;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerCommand;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UploadHandler;

import com.obterel.KX.manager.messages.commands.WorkspaceListGetCmd;

import com.obterel.KX.manager.security.AccessPolicy;
import com.obterel.KX.manager.security.AccessSummary;
import com.obterel.KX.manager.security.AuthResult;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.CertificateInfo;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.KeyStoreManager;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SecurityConfig;

import com.obterel.KX.manager.session.ConnectionInfo;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.RxModeRecord;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.SessionRecord;
import com.obterel.KX.manager.session.SourceRef;

import com.obterel.KX.manager.switches.SwitchInfo;
import com.obterel.KX.manager.switches.SwitchManager;

import com.obterel.KX.manager.webservice.RedundancyRequest;

import redundancy.Group;
import redundancy.RedundancyException;
import redundancy.RedundancyStatus;
import redundancy.ServerGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ManagerFacade implements ManagerApi {
   protected DeviceManager deviceManager;
   protected KxSessionManager sessionManager;
   protected UserManager userManager;
   protected SwitchManager switchManager;
   protected VmManager vmManager;
   protected ConnectionManager connectionManager;
   protected EventManager eventManager;
   protected ManagerSettings managerSettings;
   protected KeyStoreManager keyManager;
   protected Authenticator2 loginManager;
   protected LogStore listManager;
   protected ScheduleManager treeManager;
   protected ServerGroup resourceManager;

   public ManagerFacade() {
      this.initServices();
   }

   @Override
   public void initServices() {
      this.listManager = ServerMain.getLogStore();
      this.deviceManager = ServerMain.getDeviceList();
      this.sessionManager = ServerMain.getSessionManager();
      this.userManager = ServerMain.getUserRegistry();
      this.connectionManager = ServerMain.getSessionRegistry();
      this.eventManager = ServerMain.getMessageBus();
      this.managerSettings = ServerMain.getDatabaseService();
      this.keyManager = ServerMain.getEncryptionService();
      this.loginManager = ServerMain.getAuthenticator();
      this.treeManager = ServerMain.getTaskScheduler();
      this.resourceManager = ServerGroup.getInstance();
      this.switchManager = ServerMain.getSwitchManager();
      this.vmManager = ServerMain.getStatusMonitor();
   }

   // Every session is treated as authorized.
   @Override
   public boolean isAuthorized(String sessionId, String action) {
      return true;
   }

   @Override
   public ManagedSession getSession(String sessionId, String action) {
      return sessionId == null ? null : (ManagedSession)this.sessionManager.getSession(sessionId);
   }

   @Override
   public LoginResult login(String sessionId, String userName, String password, String host, String client, String extra) throws RedundancyException {
      return ServerMain.getSecurityConfig().login(sessionId, userName, password, host, client, extra);
   }

   @Override
   public ResultCode logout(String sessionId) {
      SecurityConfig securityConfig = ServerMain.getSecurityConfig();
      if (!this.isAuthorized(sessionId, "logout")) {
         return ResultCode.SESSION_INVALID;
      } else {
         securityConfig.logout(sessionId);
         return ResultCode.SUCCESS;
      }
   }

   @Override
   public User findUser(String sessionId, String id) throws RedundancyException {
      return this.userManager.findUser(sessionId, id);
   }

   @Override
   public UserDetails getUser(String sessionId, String id) throws ManagerException {
      if (!this.isAuthorized(sessionId, "getUser")) {
         throw new ManagerException(ResultCode.SESSION_INVALID);
      } else {
         return this.userManager.getUser(sessionId, id, 255);
      }
   }

   @Override
   public UserDetails getUserByFlags(String sessionId, String id, int flags) throws ManagerException {
      if (!this.isAuthorized(sessionId, "getUser")) {
         throw new ManagerException(ResultCode.SESSION_INVALID);
      } else {
         return this.userManager.getUser(sessionId, id, flags);
      }
   }

   @Override
   public User[] getUsers(String sessionId) throws RedundancyException {
      return this.userManager.getUsers(sessionId);
   }

   @Override
   public User saveUser(String sessionId, User user) throws UserException, RedundancyException {
      return this.userManager.saveUser(sessionId, user);
   }

   @Override
   public User createUser(String sessionId, String name, UserProfile profile, boolean flag, ResultCode[] results) throws UserException {
      return this.userManager.createUser(sessionId, name, profile, flag, results);
   }

   @Override
   public ResultCode setPermissionData(String sessionId, String id, PermissionData data) throws RedundancyException {
      return this.userManager.setPermissionData(sessionId, id, data);
   }

   @Override
   public ResultCode updatePermissionData(String sessionId, String id, PermissionData data) throws RedundancyException {
      return this.userManager.updatePermissionData(sessionId, id, data);
   }

   @Override
   public ResultCode assignUserRoles(String sessionId, String id, String[] roles) throws RedundancyException {
      return this.userManager.assignUserRoles(sessionId, id, roles);
   }

   @Override
   public UserGroup[] getUserGroups(String sessionId) throws RedundancyException {
      return this.userManager.getUserGroups(sessionId);
   }

   @Override
   public UserGroup getUserGroup(String sessionId, String id) throws RedundancyException {
      return this.userManager.getUserGroup(sessionId, id);
   }

   @Override
   public UserPolicy getUserPolicy(String sessionId, String id) throws UserException, RedundancyException {
      return this.userManager.getUserPolicy(sessionId, id);
   }

   @Override
   public UserGroup findUserGroup(String sessionId, String id) throws UserException, RedundancyException {
      return this.userManager.findUserGroup(sessionId, id);
   }

   @Override
   public void addUserEntry(String sessionId, String first, String second, String third) throws UserException, ServiceException, RedundancyException {
      this.userManager.addUserEntry(sessionId, first, second, third);
   }

   @Override
   public User updateUser(String sessionId, User user) throws UserException, RedundancyException {
      return this.userManager.updateUser(sessionId, user);
   }

   @Override
   public User findUserByName(String sessionId, String name) throws UserException, RedundancyException {
      return this.userManager.findUserByName(sessionId, name);
   }

   @Override
   public ResultCode applyQueryParams(String sessionId, String id, QueryParams params) throws RedundancyException {
      return this.userManager.applyQueryParams(sessionId, id, params);
   }

   @Override
   public void loadQueryParams(String sessionId, String id, QueryParams params) throws ServiceException, RedundancyException {
      this.userManager.loadQueryParams(sessionId, id, params);
   }

   @Override
   public UserSettings saveUserSettings(String sessionId, String id, UserSettings settings) throws ServiceException {
      return this.userManager.saveUserSettings(sessionId, id, settings);
   }

   @Override
   public UserSettings getUserSettings(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.userManager.getUserSettings(sessionId, id);
   }

   @Override
   public UserSettings getUserSettingsFor(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.userManager.getUserSettingsFor(sessionId, id);
   }

   @Override
   public User getUserInfo(String sessionId, String id) throws ManagerException {
      return this.userManager.getUserInfo(sessionId, id);
   }

   @Override
   public RxDevice wakeReceiver(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.wakeReceiver(sessionId, id);
   }

   @Override
   public RxDevice[] getClients(String sessionId, boolean first, boolean second) throws ServiceException, RedundancyException {
      return this.deviceManager.getClients(first, second);
   }

   @Override
   public RxDevice[] getVisibleClients(String sessionId, boolean first, boolean second) throws ServiceException {
      return this.deviceManager.getVisibleClients(sessionId, first, second);
   }

   @Override
   public TransmitterDevice getTransmitterById(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTransmitterById(sessionId, id);
   }

   @Override
   public TransmitterDevice[] getTransmittersFiltered(String sessionId, boolean flag) throws ServiceException, RedundancyException {
      return this.deviceManager.getTransmittersFiltered(sessionId, flag);
   }

   @Override
   public TransmitterDevice[] getTransmittersForUser(String sessionId, boolean flag) throws ServiceException {
      return this.deviceManager.getTransmittersForUser(sessionId, flag);
   }

   @Override
   public DeviceTarget getTargetQuiet(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTargetQuiet(sessionId, id);
   }

   @Override
   public TargetSelector getTargetSelector(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTargetSelector(sessionId, id, 255);
   }

   @Override
   public String[] getTargetIds(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTargetIds(sessionId, id);
   }

   @Override
   public Perm getPermission(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getPermission(sessionId, id);
   }

   @Override
   public FullPermissions getTargetPermission(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getTargetPermission(sessionId, id);
   }

   @Override
   public FullPermissions getTargetPermissionsAlt(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getTargetPermissionsAlt(sessionId, id);
   }

   @Override
   public DeviceTarget[] getTargetsFiltered(String sessionId, int type) throws RedundancyException {
      return this.deviceManager.getTargetsFiltered(sessionId, type);
   }

   @Override
   public Device getPreset(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getPreset(sessionId, id);
   }

   @Override
   public Device[] getPresets(String sessionId) throws ServiceException, RedundancyException {
      return this.deviceManager.getPresets(sessionId);
   }

   @Override
   public Device[] getPresetsSafe(String sessionId) throws RedundancyException {
      try {
         return this.deviceManager.getPresets(sessionId);
      } catch (ServiceException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   @Override
   public Device[] getPresetsByType(String sessionId, int type) throws ServiceException, RedundancyException {
      return this.deviceManager.getPresetsByType(sessionId, type);
   }

   @Override
   public Device[] getPresetsOfTypeSafe(String sessionId, int type) {
      try {
         return this.deviceManager.getPresetsOfType(sessionId, type);
      } catch (ServiceException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   @Override
   public RxDevice getReceiverById(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getReceiverById(sessionId, id);
   }

   @Override
   public TransmitterDevice getTransmitterFor(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTransmitterFor(sessionId, id);
   }

   @Override
   public DeviceTarget getTargetFor(String sessionId, String id) throws DeviceException, RedundancyException {
      return this.deviceManager.getTargetFor(sessionId, id);
   }

   @Override
   public Device getPresetFor(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getPresetFor(sessionId, id);
   }

   @Override
   public DeviceBase2 getDeviceFor(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getDeviceFor(sessionId, id);
   }

   @Override
   public ResultCode applyDeviceParameters(String sessionId, String id, QueryParams params) throws RedundancyException {
      return this.deviceManager.applyDeviceParameters(sessionId, id, params);
   }

   @Override
   public ResultCode dispatchTargets(String sessionId, String id, QueryParams params) throws RedundancyException {
      return this.deviceManager.dispatchTargets(sessionId, id, params);
   }

   @Override
   public ResultCode setDevicesParameters(String sessionId, String id, QueryParams params) throws RedundancyException {
      return this.deviceManager.setDevicesParameters(sessionId, id, params);
   }

   @Override
   public ResultCode sendControlCommand(String sessionId, String id, boolean flag) throws RedundancyException {
      return this.deviceManager.sendControlCommand(sessionId, id, flag);
   }

   @Override
   public SourceRef routeSession(DeviceProperties properties, String sessionId, String sourceId, String targetId, int channel, int mode, int options) {
      return this.deviceManager.routeSession(properties, sessionId, sourceId, targetId, channel, mode, options);
   }

   @Override
   public DeviceTarget addTarget(String sessionId, DeviceInfo info) throws ServiceException, RedundancyException {
      return this.deviceManager.addTarget(sessionId, info);
   }

   @Override
   public DeviceTarget updateTarget(String sessionId, DeviceInfo info) throws RedundancyException {
      return this.deviceManager.updateTarget(sessionId, info);
   }

   @Override
   public ResultCode applyPermissionSpec(String sessionId, String id, PermissionSpec spec) throws RedundancyException {
      return this.deviceManager.applyPermissionSpec(sessionId, id, spec);
   }

   @Override
   public ResultCode setDeviceIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException {
      return this.deviceManager.setDeviceIds(sessionId, id, ids);
   }

   @Override
   public Device createPreset(String sessionId, Device device) throws ServiceException, RedundancyException {
      return this.deviceManager.createPreset(sessionId, device);
   }

   @Override
   public Device savePreset(String sessionId, Device device) throws ServiceException, RedundancyException {
      return this.deviceManager.savePreset(sessionId, device);
   }

   @Override
   public SessionInfo[] getSessionInfos(String sessionId) {
      return ServerMain.getSessionManager().getSessionInfos(sessionId);
   }

   @Override
   public ResultCode killSessionsByHandles(String sessionId, int[] handles) throws RedundancyException {
      return ServerMain.getSessionManager().killSessionsByHandles(sessionId, handles);
   }

   @Override
   public ResultCode killSessionsByIds(String sessionId, String[] ids) throws RedundancyException {
      return ServerMain.getSessionManager().killSessionsByIds(sessionId, ids);
   }

   @Override
   public RxDevice[] getReceiversFor(String sessionId) throws RedundancyException {
      return this.deviceManager.getReceiversFor(sessionId);
   }

   @Override
   public TransmitterDevice[] getTransmitterDevices(String sessionId) throws RedundancyException {
      return this.deviceManager.getTransmitterDevices(sessionId);
   }

   @Override
   public DeviceGroup getDeviceGroup(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getDeviceGroup(sessionId, id);
   }

   @Override
   public DeviceGroup[] getDeviceGroups(String sessionId) throws RedundancyException {
      return this.deviceManager.getDeviceGroups();
   }

   @Override
   public DeviceGroup[] getGroupsForUser(String sessionId) throws ServiceException {
      return this.deviceManager.getGroupsForUser(sessionId);
   }

   @Override
   public DeviceGroup getGroup(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getGroup(sessionId, id);
   }

   @Override
   public DeviceGroup addGroup(String sessionId, DeviceGroup group) throws ServiceException, RedundancyException {
      return this.deviceManager.addGroup(sessionId, group);
   }

   @Override
   public RxDevice[] getReceiversOf(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getReceiversOf(sessionId, id);
   }

   @Override
   public DeviceGroup updateGroup(String sessionId, DeviceGroup group) throws ServiceException, RedundancyException {
      return this.deviceManager.updateGroup(sessionId, group);
   }

   @Override
   public DeviceRecord addRecord(String sessionId, DeviceRecord record) throws ServiceException, RedundancyException {
      return this.deviceManager.addRecord(sessionId, record);
   }

   @Override
   public ResultCode applyPermissionRecord(String sessionId, String id, Perm permission) throws RedundancyException {
      return this.deviceManager.applyPermissionRecord(sessionId, id, permission);
   }

   @Override
   public DeviceRecord getRecord(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getRecord(sessionId, id);
   }

   @Override
   public RxEntry getTGroupEntry(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTGroupEntry(sessionId, id);
   }

   @Override
   public DeviceRecord[] getRecords(String sessionId) throws ServiceException, RedundancyException {
      return this.deviceManager.getRecords(sessionId);
   }

   @Override
   public DeviceRecord saveRecord(String sessionId, DeviceRecord record) throws RedundancyException {
      return this.deviceManager.saveRecord(sessionId, record);
   }

   @Override
   public DeviceRecord getRecordFor(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getRecordFor(sessionId, id);
   }

   @Override
   public DeviceTarget[] getTargetsFor(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTargetsFor(sessionId, id);
   }

   @Override
   public DeviceRecord createRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException {
      return this.deviceManager.createRecord(sessionId, id, value);
   }

   @Override
   public ResultCode assignRecordIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException {
      return this.deviceManager.assignRecordIds(sessionId, id, ids);
   }

   @Override
   public DeviceRecord updateRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException {
      return this.deviceManager.updateRecord(sessionId, id, value);
   }

   @Override
   public void broadcastNotice(String sessionId, boolean flag, String first, String second, String third) throws RedundancyException {
      this.deviceManager.broadcastNotice(sessionId, flag, first, second, third);
   }

   @Override
   public ResultCode setDeviceFlags(String sessionId, String id, int flags, boolean enabled) throws RedundancyException {
      return this.deviceManager.setDeviceFlags(sessionId, id, flags, enabled);
   }

   @Override
   public String[] getUserRoles(String sessionId, String id) throws RedundancyException {
      return this.userManager.getUserRoles(sessionId, id);
   }

   @Override
   public UserGroup saveUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException {
      return this.userManager.saveUserGroup(sessionId, group);
   }

   @Override
   public UserGroup updateUserGroup(String sessionId, UserGroup group) throws UserException, RedundancyException {
      return this.userManager.updateUserGroup(sessionId, group);
   }

   @Override
   public DeviceTarget[] getTargetPcs(String sessionId) throws RedundancyException {
      return this.deviceManager.getTargetPcs(sessionId);
   }

   @Override
   public DeviceTarget[] getAccessibleTargets(String sessionId, String id, String value) throws RedundancyException {
      return this.deviceManager.getAccessibleTargets(sessionId, id, value);
   }

   @Override
   public ConnectionInfo[] getConnections(String sessionId) {
      return this.connectionManager.getConnections(sessionId);
   }

   @Override
   public SessionRecord[] getSessionRecords(String sessionId) {
      return this.connectionManager.getSessionRecords(sessionId);
   }

   @Override
   public LogCursor<LogEntry> queryLogs(String sessionId, LogFilter filter, int first, int second, int third) throws RedundancyException {
      return this.eventManager.queryLogs(sessionId, filter, first, second, third);
   }

   @Override
   public int getLogCount(String sessionId, Date date) throws RedundancyException {
      return this.eventManager.getLogCount(sessionId, date);
   }

   @Override
   public SystemSettings getSystemSettings(String sessionId) throws RedundancyException {
      return this.managerSettings.getSystemSettings(sessionId);
   }

   @Override
   public void saveSystemSettings(String sessionId, SystemSettings settings, String value) throws ManagerException {
      this.managerSettings.saveSystemSettings(sessionId, settings, value);
   }

   @Override
   public String uploadFile(String sessionId, InputStream stream) {
      return UploadHandler.getInstance().saveUpload(stream);
   }

   @Override
   public SettingsGroup getSettingsGroup(String sessionId) throws RedundancyException {
      return this.managerSettings.getSettingsGroup(sessionId);
   }

   @Override
   public LinkedHashMap<String, Object> toSettingsMap(String sessionId, SettingsGroup group) throws RedundancyException {
      return this.managerSettings.toSettingsMap(sessionId, group);
   }

   @Override
   public ResultCode updateDeviceSetting(String sessionId, String id, int first, String value, int second) throws RedundancyException {
      return this.deviceManager.updateDeviceSetting(sessionId, id, first, value, second);
   }

   @Override
   public ResultCode setServerOption(String sessionId, int option, boolean enabled) {
      return ServerMain.setServerOption(sessionId, option, enabled);
   }

   @Override
   public CertificateInfo getCertificate(String sessionId) {
      return this.keyManager.getCertificate();
   }

   @Override
   public byte[] getCertificateData(String sessionId) {
      return this.keyManager.getCertificateData();
   }

   @Override
   public CertificateInfo createCertificate(String sessionId, String value) throws RedundancyException {
      return this.keyManager.createCertificate(sessionId, value);
   }

   @Override
   public CertificateInfo loadCertificate(String sessionId) throws RedundancyException {
      return this.keyManager.loadCertificate(sessionId);
   }

   @Override
   public CertificateInfo importCertificate(String sessionId, InputStream stream) throws ManagerException {
      return this.keyManager.importCertificate(sessionId, stream);
   }

   @Override
   public ResultCode exportSettings(String sessionId, String id, OutputStream stream) throws RedundancyException {
      return this.managerSettings.exportSettings(sessionId, id, stream);
   }

   @Override
   public ResultCode importSettings(String sessionId, String id, InputStream stream) throws RedundancyException {
      return this.managerSettings.importSettings(sessionId, id, stream);
   }

   @Override
   public int importDevices(String sessionId, List<String> ids, boolean flag, InputStream stream) throws DeviceImportException, IOException {
      return this.deviceManager.importDevices(sessionId, ids, flag, stream);
   }

   @Override
   public AuthResult verifyCredentials(String sessionId, String userName, String password) throws RedundancyException {
      return this.loginManager.verifyCredentials(userName, password);
   }

   @Override
   public AuthResult checkCredentials(String sessionId, String userName, String password) throws RedundancyException {
      return this.loginManager.checkCredentials(userName, password);
   }

   @Override
   public ResultCode resetTargets(String sessionId, String id, String value) throws RedundancyException {
      return this.deviceManager.resetTargets(sessionId, id, value);
   }

   @Override
   public ResultCode addTargets(String sessionId, String id, String value) throws RedundancyException {
      return this.deviceManager.addTargets(sessionId, id, value);
   }

   @Override
   public void updateTxConnection(TransmitterDevice transmitter, RxModeRecord[] records) throws RedundancyException {
      this.connectionManager.updateTxConnection(transmitter, records);
   }

   @Override
   public void updateStatusMode(TransmitterDevice transmitter, short mode) {
      this.connectionManager.updateStatusMode(transmitter, mode);
   }

   @Override
   public ResultCode sendDeviceCommand(String sessionId, boolean flag, String id) throws RedundancyException {
      return this.deviceManager.sendDeviceCommand(sessionId, flag, id);
   }

   @Override
   public ResultCode killConnection(String sessionId, String id) throws RedundancyException {
      return this.connectionManager.killConnection(sessionId, id);
   }

   @Override
   public ResultCode operateDevice(DeviceProperties properties, String sessionId, String id) throws RedundancyException {
      return this.deviceManager.operateDevice(properties, sessionId, id);
   }

   @Override
   public ResultCode routePreset(DeviceProperties properties, String sessionId, String id) throws RedundancyException {
      return this.deviceManager.routePreset(properties, sessionId, id);
   }

   @Override
   public ResultCode applyOperationSet(DeviceProperties properties, String sessionId, OperationSet operations) {
      return this.deviceManager.applyOperationSet(properties, sessionId, operations);
   }

   @Override
   public SourceRef applyOperationSetFor(DeviceProperties properties, String sessionId, OperationSet operations) {
      return this.deviceManager.applyOperationSetFor(properties, sessionId, operations);
   }

   @Override
   public ResultCode getPcsFor(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getPcsFor(sessionId, id);
   }

   @Override
   public ResultCode sendSleepCommand(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.sendSleepCommand(sessionId, id);
   }

   @Override
   public RedundancyStatus getRedundancyStatusFor(String sessionId) throws RedundancyException {
      return this.managerSettings.getRedundancyStatusFor(sessionId);
   }

   @Override
   public RedundancyStatus setRedundancyStatus(String sessionId, RedundancyStatus status) {
      return null;
   }

   @Override
   public RedundancyStatus applyRedundancyStatus(String sessionId, RedundancyRequest request) {
      return null;
   }

   @Override
   public BackupSettings2 getPollingSettings(String sessionId) {
      return this.resourceManager.getRedundancySettings();
   }

   @Override
   public ResultCode applyBackupSettings2(String sessionId, BackupSettings2 settings) {
      return this.resourceManager.applyBackupSettings(sessionId, settings, true);
   }

   @Override
   public Group[] getServerGroups(String sessionId) {
      return this.resourceManager.getServerGroups();
   }

   @Override
   public String[] getHostList(String sessionId) {
      return this.resourceManager.getHostList();
   }

   @Override
   public ResultCode rejectRequest(String sessionId, int value) {
      return ResultCode.FAIL;
   }

   @Override
   public LogDbSettings getLogDbSettingsFor(String sessionId) throws RedundancyException {
      return this.managerSettings.getLogDbSettingsFor(sessionId);
   }

   @Override
   public ResultCode saveLogDbSettings(String sessionId, LogDbSettings settings) throws RedundancyException {
      return this.managerSettings.saveLogDbSettings(sessionId, settings);
   }

   @Override
   public DeviceTarget[] getTargetsForSession(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTargetsForSession(sessionId, id);
   }

   @Override
   public Schedule[] getSchedules(String sessionId) throws RedundancyException {
      return this.treeManager.getSchedules(sessionId);
   }

   @Override
   public Schedule[] findSchedules(String sessionId, String id) throws RedundancyException {
      return this.treeManager.findSchedules(id, sessionId);
   }

   @Override
   public Schedule addSchedule(String sessionId, Schedule schedule) throws ManagerException {
      return this.treeManager.addSchedule(schedule, sessionId);
   }

   @Override
   public Schedule updateSchedule(String sessionId, Schedule schedule) throws ManagerException {
      return this.treeManager.updateSchedule(schedule, sessionId);
   }

   @Override
   public Schedule getSchedule(String sessionId, int index) throws RedundancyException {
      return this.treeManager.getSchedule(index, sessionId);
   }

   @Override
   public DeviceStatus getDeviceStatus(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getDeviceStatus(sessionId, id);
   }

   @Override
   public ResultCode applyAccessPolicy(String sessionId, String id, AccessPolicy policy) throws RedundancyException {
      return this.deviceManager.applyAccessPolicy(sessionId, id, policy);
   }

   @Override
   public ResultCode updatePermissionSpec(String sessionId, String id, PermissionSpec spec) throws ServiceException {
      return this.deviceManager.updatePermissionSpec(sessionId, id, spec);
   }

   @Override
   public AccessSummary getAccessSummary(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getAccessSummary(sessionId, id);
   }

   @Override
   public void bindTargetVideos(TransmitterDevice transmitter) {
      this.deviceManager.bindTargetVideos(transmitter);
   }

   @Override
   public ResultCode refreshServer(String sessionId) {
      return ServerMain.refreshServer(sessionId);
   }

   @Override
   public DeviceSummary getDeviceSummary(String sessionId, String id) {
      return this.deviceManager.getDeviceSummary(sessionId, id);
   }

   @Override
   public ResultCode applyDeviceList(String sessionId, String[] ids) {
      return this.deviceManager.applyDeviceList(sessionId, ids);
   }

   @Override
   public Preview getPreview(String sessionId, long start, long end, String id) {
      return this.deviceManager.getPreview(sessionId, start, end, id);
   }

   @Override
   public EventRecord[] getEventRecords(long time, int count, String sessionId) {
      return this.resourceManager.getEventRecords(time, count, sessionId);
   }

   @Override
   public ResultCode setDeviceArea(String sessionId, String id, int x, int y, int width, int height) {
      return this.deviceManager.setDeviceArea(sessionId, id, x, y, width, height);
   }

   @Override
   public DeviceEntry getDeviceEntry(String sessionId, String id, String value) throws ServiceException {
      return this.deviceManager.getDeviceEntry(sessionId, id, value);
   }

   @Override
   public DeviceEntry[] getDeviceEntries(String sessionId) throws ServiceException {
      return this.deviceManager.getDeviceEntries(sessionId);
   }

   @Override
   public DeviceEntry saveDeviceEntry(String sessionId, DeviceEntry entry) throws ServiceException {
      return this.deviceManager.saveDeviceEntry(sessionId, entry);
   }

   @Override
   public AdvancedSettings getAdvancedSettings(String sessionId) {
      return this.managerSettings.getAdvancedSettings(sessionId);
   }

   @Override
   public void saveAdvancedSettings(String sessionId, AdvancedSettings settings) {
      this.managerSettings.saveAdvancedSettings(sessionId, settings);
   }

   @Override
   public ServiceSettings getServiceSettings(String sessionId) {
      return this.managerSettings.getServiceSettings(sessionId);
   }

   @Override
   public void saveServiceSettings(String sessionId, ServiceSettings settings) throws ManagerException {
      ServerMain.getServiceController().saveServiceSettings(sessionId, settings);
   }

   @Override
   public ResultCode runServerCommand(String sessionId, ServerCommand command) {
      return this.deviceManager.runServerCommand(sessionId, command);
   }

   @Override
   public ResultCode setDeviceProperty(String sessionId, String id, String value) {
      return this.deviceManager.setDeviceProperty(sessionId, id, value);
   }

   @Override
   public FullPermissions[] getTargetPermissions(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getTargetPermissions(sessionId, id);
   }

   @Override
   public ResultCode setTargetPermissions(String sessionId, FullPermissions[] permissions) {
      return this.deviceManager.setTargetPermissions(sessionId, permissions);
   }

   @Override
   public FullPermissions[] getGroupPermissions(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getGroupPermissions(sessionId, id);
   }

   @Override
   public ResultCode setGroupPermissions(String sessionId, FullPermissions[] permissions) {
      return this.deviceManager.setGroupPermissions(sessionId, permissions);
   }

   @Override
   public DeviceDefaults getDeviceDefaults(String sessionId) {
      return this.deviceManager.getDeviceDefaults(sessionId);
   }

   @Override
   public ResultCode saveDeviceDefaults(String sessionId, DeviceDefaults defaults) throws ServiceException {
      return this.deviceManager.saveDeviceDefaults(sessionId, defaults);
   }

   @Override
   public void setTransmitterMode(TransmitterDevice transmitter, byte first, byte second) {
      this.deviceManager.setTransmitterMode(transmitter, first, second);
   }

   @Override
   public void refreshTransmitter(TransmitterDevice transmitter) {
      this.deviceManager.refreshTransmitter(transmitter);
   }

   @Override
   public void updateNetLinks(DeviceBase2 device, short[] links) {
      this.deviceManager.updateNetLinks(device, links, 1);
   }

   @Override
   public void setLinkInfo(DeviceBase2 device, int[] links) {
      this.deviceManager.setLinkInfo(device, links, 1);
   }

   @Override
   public void setLinkStatus(DeviceBase2 device, short[] links) {
      this.deviceManager.setLinkStatus(device, links, 1);
   }

   @Override
   public SwitchInfo addSwitch(String sessionId, SwitchInfo switchInfo) throws ServiceException {
      return this.switchManager.addSwitch(sessionId, switchInfo);
   }

   @Override
   public SwitchInfo updateSwitch(String sessionId, SwitchInfo switchInfo) {
      return this.switchManager.updateSwitch(sessionId, switchInfo);
   }

   @Override
   public SwitchInfo findSwitch(String sessionId, String id) {
      return this.switchManager.findSwitch(sessionId, id);
   }

   @Override
   public ResultCode setSwitchParams(String sessionId, String id, QueryParams params) {
      return this.switchManager.setSwitchParams(sessionId, id, params);
   }

   @Override
   public SwitchInfo getSwitch(String sessionId, String id) throws ManagerException {
      return this.switchManager.getSwitch(sessionId, id);
   }

   @Override
   public SwitchInfo[] getSwitches(String sessionId, boolean flag) throws ServiceException {
      return this.switchManager.getSwitches(sessionId, flag);
   }

   @Override
   public ResultCode saveAlarmFile(DeviceBase2 device, String sessionId, byte[] data) throws RedundancyException {
      return this.deviceManager.saveAlarmFile(device, sessionId, data);
   }

   @Override
   public DeviceConfig addVm(String sessionId, DeviceConfig config) throws ServiceException {
      return this.vmManager.addVm(sessionId, config);
   }

   @Override
   public DeviceConfig updateVm(String sessionId, DeviceConfig config) {
      return this.vmManager.updateVm(sessionId, config);
   }

   @Override
   public DeviceConfig getVm(String sessionId, String id) {
      return this.vmManager.getVm(id);
   }

   @Override
   public ResultCode deleteVms(String sessionId, String id) throws ManagerException {
      return this.vmManager.deleteVms(sessionId, id);
   }

   @Override
   public DeviceConfig[] getVmsByType(String sessionId, int type) throws ServiceException {
      return this.vmManager.getVmsByType(sessionId, type);
   }

   @Override
   public DeviceConfig[] getVmsForUser(String sessionId, String id, int type, String value) {
      return this.vmManager.getVmsForUser(sessionId, id, type, value);
   }

   @Override
   public Preview queryRecords(String sessionId, long start, long end, String id) {
      return this.deviceManager.queryRecords(sessionId, start, end, id);
   }

   @Override
   public ResultCode killVmcnConnection(String sessionId, String id) throws RedundancyException {
      return this.connectionManager.killVmcnConnection(sessionId, id);
   }

   @Override
   public ResultCode killVmcnByMonitor(String sessionId, String id, int monitor) throws RedundancyException {
      return this.connectionManager.killVmcnByMonitor(sessionId, id, monitor);
   }

   @Override
   public FullPermissions getVmPermission(String sessionId, String id) throws ServiceException {
      return this.vmManager.getVmPermission(sessionId, id);
   }

   @Override
   public FullPermissions[] getVmPermissions(String sessionId) throws ServiceException {
      return this.vmManager.getVmPermissions(sessionId);
   }

   @Override
   public ResultCode updatePermissions(String sessionId, FullPermissions[] permissions) {
      return this.vmManager.updatePermissions(sessionId, permissions);
   }

   @Override
   public List<HashMap<String, String>> getHashMapList(String sessionId) {
      try {
         HashMap entries = this.listManager.getEntryMap(new ArrayList());
         return entries == null ? null : new ArrayList(entries.values());
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   @Override
   public void setHashMapList(String sessionId, List<HashMap<String, String>> entries) {
      try {
         this.listManager.saveEntries(entries);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   @Override
   public boolean sendCommand(String sessionId, int index, String sourceId, String targetId) {
      byte[] data = null;

      try {
         DeviceBase2 source = this.deviceManager.findDevice(sourceId);
         DeviceBase2 target = this.deviceManager.findDevice(targetId);
         if (source != null && target != null && source.isMRReceiver() && target.isMRReceiver()) {
            data = this.listManager.exportWorkspace(sessionId, index, source, target);
            if (data != null && target.isPowerOn()) {
               WorkspaceListGetCmd saveCmd = new WorkspaceListGetCmd(target.getPeer());
               saveCmd.setConnection(target.getNetConnection());
               saveCmd.sendWorkspaceData(index, data);
            }
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return data != null;
   }

   @Override
   public PollingEntry savePollingEntry(PollingEntry entry) {
      PollingEntry result = null;

      try {
         result = ServerMain.getStatisticsService().savePollingEntry(entry);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry getPollingEntry(String id) {
      PollingEntry result = null;

      try {
         result = ServerMain.getStatisticsService().getPollingEntry(id);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry[] getPollingEntries() {
      PollingEntry[] result = null;

      try {
         result = ServerMain.getStatisticsService().getPollingEntries();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry updatePollingEntry(PollingEntry entry) {
      PollingEntry result = null;

      try {
         result = ServerMain.getStatisticsService().updatePollingEntry(entry);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry removePollingEntry(String id) {
      PollingEntry result = null;

      try {
         result = ServerMain.getStatisticsService().removePollingEntry(id);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public void startPollingEntries(List<String> ids) throws ServiceException {
      ServerMain.getStatisticsService().startPollingEntries(ids);
   }

   @Override
   public void stopPollingEntries(List<String> ids) throws ServiceException {
      ServerMain.getStatisticsService().stopPollingEntries(ids);
   }

   @Override
   public LicenseInfo createSessionInfo() {
      LicenseInfo info = new LicenseInfo();
      if (!ServerMain.isPlatformReady()) {
         info.maxKeKx = 8;
         info.maxStreaming = 8;
         info.availableKeKx = ServerMain.getDeviceList().getAvailableSlots(1);
         info.availableStreaming = ServerMain.getDeviceList().getAvailableSlots(2);
      }

      return info;
   }
}
