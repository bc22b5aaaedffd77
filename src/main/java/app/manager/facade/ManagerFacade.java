/*
 * Gives one entry point to the server's subsystems: users, devices with their targets, presets and
 * groups, sessions and connections, logs, settings, certificates, redundancy, schedules, switches,
 * virtual machines, polling and licensing. The constructor runs initServices, which copies service
 * references from ServerMain's static getters and from ServerGroup.getInstance() into protected
 * fields. Most methods pass their arguments to one of those fields and return its answer
 * unchanged. Some methods instead ask ServerMain for a service at call time (session manager,
 * security config, polling manager, backup manager, upload handler), so they use whatever
 * ServerMain hands out at that moment. Only a few methods hold their own logic: logout, getUser,
 * verifyCredentials, sendCommand, getLicenseInfo, unmanageReceiver and beepDevice; several others
 * catch exceptions, print the stack trace and return null or false.
 */
package app.manager.facade;

import app.daemon.BackupSettings;
import app.daemon.BackupSettings2;
import app.daemon.DbEntry;
import app.daemon.EventConfig;
import app.daemon.GlobalSettings;
import app.daemon.LogDbSettings;
import app.daemon.ManagerSettings;
import app.daemon.TargetRedundancy;

import app.devicedb.LogCursor;
import app.devicedb.LogStore;
import app.devicedb.ServiceException;

import app.event.EventManager;
import app.event.EventRecord;
import app.event.LogEntry;
import app.event.LogFilter;

import app.layout.OperationSet;

import app.scheduler.Schedule;
import app.scheduler.ScheduleManager;

import app.user.User;
import app.user.UserDetails;
import app.user.UserException;
import app.user.UserGroup;
import app.user.UserManager;
import app.user.UserPolicy;
import app.user.UserProfile;
import app.user.UserSettings;

import app.vm.DeviceConfig;
import app.vm.VmManager;

import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceException;
import com.obterel.KX.manager.devices.DeviceInfo;
import com.obterel.KX.manager.devices.DeviceManager;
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
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UploadHandler;
import com.obterel.KX.manager.messages.commands.WorkspaceListGetCmd;
import com.obterel.KX.manager.security.AuthResult;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.CertificateInfo;
import com.obterel.KX.manager.security.FullPermissions;
import com.obterel.KX.manager.security.KeyStoreManager;
import com.obterel.KX.manager.security.LoginResult;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionSpec;
import com.obterel.KX.manager.security.SecurityConfig;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.session.Connection2;
import com.obterel.KX.manager.session.ConnectionKey;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.RxModeRecord;
import com.obterel.KX.manager.session.SessionInfo;
import com.obterel.KX.manager.session.SourceRef;
import com.obterel.KX.manager.switches.SwitchInfo;
import com.obterel.KX.manager.switches.SwitchManager;
import com.obterel.KX.manager.webservice.RedundancyRequest;

import redundancy.Group;
import redundancy.RedundancyException;
import redundancy.RedundancyStatus;
import redundancy.ServerGroup;

import preview.Preview;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps no state of its own besides the service references below, so two facades built at the same
 * time share the same underlying services. Because initServices is public and the fields are
 * protected, calling initServices again, or overriding it in a subclass, changes which services
 * every method reaches.
 */
public class ManagerFacade implements ManagerApi {
   protected DeviceManager deviceManager;
   protected KxSessionManager sessionManager;
   /**
    * Filled from ServerMain.getUserRegistry(); serves every user, user group, policy, role and
    * user settings method, and the user lookup in verifyCredentials.
    */
   protected UserManager userManager;
   protected SwitchManager switchManager;
   protected VmManager vmManager;
   /**
    * Filled from ServerMain.getSessionRegistry(), a different getter from the one that fills
    * sessionManager; serves the connection listing, kill and transmitter connection status
    * methods.
    */
   protected ConnectionManager connectionManager;
   protected EventManager eventManager;
   /**
    * Filled from ServerMain.getDatabaseService(); serves the global, event, log database, security
    * and backup settings, redundancy status, and settings export and import.
    */
   protected ManagerSettings managerSettings;
   protected KeyStoreManager keyManager;
   /**
    * Filled from ServerMain.getAuthenticator(); read only by getUserPermission and
    * getActivePermission, which take no session id.
    */
   protected Authenticator2 permissionManager;
   /**
    * Filled from ServerMain.getLogStore(); serves the device attribute maps and the user data
    * transfer in sendCommand.
    */
   protected LogStore store;
   protected ScheduleManager scheduleManager;
   /**
    * The one reference taken from the ServerGroup singleton rather than from ServerMain; serves
    * redundancy settings, server groups, the host list and event history.
    */
   protected ServerGroup resourceManager;

   /**
    * Wiring happens at once, so the services must already be reachable through ServerMain when the
    * facade is built. A getter that returns null is stored as is, and each method that uses that
    * field then throws NullPointerException.
    */
   public ManagerFacade() {
      this.initServices();
   }

   @Override
   public void initServices() {
      // Each assignment is independent of the others, so their order doesn't matter; all of them
      // overwrite whatever a previous call stored.
      this.store = ServerMain.getLogStore();
      this.deviceManager = ServerMain.getDeviceManager();
      this.sessionManager = ServerMain.getSessionManager();
      this.userManager = ServerMain.getUserRegistry();
      this.connectionManager = ServerMain.getSessionRegistry();
      this.eventManager = ServerMain.getMessageBus();
      this.managerSettings = ServerMain.getDatabaseService();
      this.keyManager = ServerMain.getEncryptionService();
      this.permissionManager = ServerMain.getAuthenticator();
      this.scheduleManager = ServerMain.getTaskScheduler();
      // Comes from ServerGroup.getInstance(), so the settings and server list are those of that
      // singleton and not of any ServerMain service.
      this.resourceManager = ServerGroup.getInstance();
      this.switchManager = ServerMain.getSwitchManager();
      this.vmManager = ServerMain.getVmManager();
   }

   // Every session is treated as authorized.
   @Override
   public boolean isAuthorized(String sessionId, String action) {
      return true;
   }

   /**
    * A null id returns null without asking the session manager, and the action argument is
    * ignored. The cast assumes the session manager returns ManagedSession objects; any other type
    * throws ClassCastException here.
    */
   @Override
   public ManagedSession findSession(String sessionId, String action) {
      return sessionId == null ? null : (ManagedSession)this.sessionManager.getSession(sessionId);
   }

   /**
    * Forwards to the SecurityConfig that ServerMain returns at call time, without an isAuthorized
    * check, since no session exists yet at login.
    */
   @Override
   public LoginResult login(String userName, String password, String sessionId, String client, String host, String deviceId) throws RedundancyException {
      return ServerMain.getSecurityConfig().login(userName, password, sessionId, client, host, deviceId);
   }

   /**
    * With isAuthorized returning true for every input, this class never reaches the
    * SESSION_INVALID branch; a subclass that overrides isAuthorized can make it reachable. The
    * SecurityConfig is fetched before the check, although it is only needed on the success path.
    */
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

   /**
    * Behaves like getUserByFlags with the flags fixed at 255. The failed check throws
    * ManagerException carrying SESSION_INVALID rather than returning a code, because the method
    * returns the user.
    */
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

   /**
    * Up to getUserInfo, these user methods forward straight to userManager with the session id
    * passed through. This class makes no isAuthorized call for them.
    */
   @Override
   public User[] getUsers(String sessionId) throws RedundancyException {
      return this.userManager.getUsers(sessionId);
   }

   @Override
   public User saveUser(String sessionId, User user) throws UserException, RedundancyException {
      return this.userManager.saveUser(sessionId, user);
   }

   /**
    * The results array is passed by reference, so anything the user manager writes into its slots
    * is visible to the caller once this returns.
    */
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

   /**
    * The session id is not forwarded; findClients gets only the two flags. getVisibleClients, just
    * below, passes the session on.
    */
   @Override
   public RxDevice[] getClients(String sessionId, boolean first, boolean second) throws ServiceException, RedundancyException {
      return this.deviceManager.findClients(first, second);
   }

   @Override
   public RxDevice[] getVisibleClients(String sessionId, boolean first, boolean second) throws ServiceException {
      return this.deviceManager.findVisibleClients(sessionId, first, second);
   }

   /**
    * Returns whatever deviceManager.resetTransmitter returns for the id; no separate lookup is
    * done here.
    */
   @Override
   public TransmitterDevice getTransmitterById(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.resetTransmitter(sessionId, id);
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

   /**
    * Passes a fixed 255 as the third argument, the same constant getUser uses; callers can't
    * choose it here.
    */
   @Override
   public TargetSelector getTargetSelector(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTargetAuth(sessionId, id, 255);
   }

   @Override
   public String[] getTargetIds(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTargetGroupIds(sessionId, id);
   }

   @Override
   public PermissionRecord getPermission(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getPermission(sessionId, id);
   }

   @Override
   public FullPermissions getTargetPermission(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getTargetPermission(sessionId, id);
   }

   @Override
   public FullPermissions getTargetPermissionsAlt(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getFullPermissionsFor(sessionId, id);
   }

   /**
    * The session id is ignored; the permission depends only on the user and target ids.
    * getActivePermission differs only in calling getEffectivePerm instead of getUserPerm.
    */
   @Override
   public Perm getUserPermission(String sessionId, String userId, String targetId) {
      return this.permissionManager.getUserPerm(userId, targetId);
   }

   @Override
   public Perm getActivePermission(String sessionId, String userId, String targetId) {
      return this.permissionManager.getEffectivePerm(userId, targetId);
   }

   @Override
   public DeviceTarget[] getTargetsFiltered(String sessionId, int type) throws RedundancyException {
      return this.deviceManager.getTargetsFiltered(sessionId, type);
   }

   @Override
   public Device getPreset(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getPresetQuiet(sessionId, id);
   }

   @Override
   public Device[] getPresets(String sessionId) throws ServiceException, RedundancyException {
      return this.deviceManager.getPresets(sessionId);
   }

   /**
    * Same call as getPresets, but a ServiceException is printed and turned into null, so a null
    * result means the lookup failed or the device manager itself returned null.
    * RedundancyException is not caught and still reaches the caller.
    */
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

   /**
    * Calls getPresetsOfType, not getPresetsByType as the method above does. A ServiceException
    * becomes null after printing, which lets this method declare no checked exceptions.
    */
   @Override
   public Device[] listPresets(String sessionId, int type) {
      try {
         return this.deviceManager.getPresetsOfType(sessionId, type);
      } catch (ServiceException ex) {
         ex.printStackTrace();
         return null;
      }
   }

   @Override
   public RxDevice addReceivers(String sessionId, String ids) throws RedundancyException {
      return this.deviceManager.addReceivers(sessionId, ids);
   }

   @Override
   public TransmitterDevice addTransmitters(String sessionId, String ids) throws RedundancyException {
      return this.deviceManager.addTransmitters(sessionId, ids);
   }

   @Override
   public DeviceTarget removeTargets(String sessionId, String ids) throws DeviceException, RedundancyException {
      return this.deviceManager.removeTargets(sessionId, ids);
   }

   @Override
   public PresetEntry getPresetDetails(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getPresetDetails(sessionId, id);
   }

   @Override
   public DeviceBase2 addDevice(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.addDevice(sessionId, id);
   }

   @Override
   public ResultCode applyDeviceParameters(String sessionId, String id, QueryParams params) throws RedundancyException {
      return this.deviceManager.setDeviceParameters(sessionId, id, params);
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
   public ResultCode sendControlCommand(String sessionId, String id, boolean logout) throws RedundancyException {
      return this.deviceManager.sendControlCommand(sessionId, id, logout);
   }

   /**
    * Takes the DeviceProperties first and the session second, and passes the channel, mode and
    * option integers through without checks.
    */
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

   /**
    * Calls the setDeviceParameters overload that takes a PermissionSpec. applyDeviceParameters
    * reaches the QueryParams overload of the same name; Java picks between them by the argument's
    * declared type.
    */
   @Override
   public ResultCode applyPermissionSpec(String sessionId, String id, PermissionSpec spec) throws RedundancyException {
      return this.deviceManager.setDeviceParameters(sessionId, id, spec);
   }

   /**
    * Maps to deviceManager.assignTargets, which receives the whole id array unchanged.
    */
   @Override
   public ResultCode setDeviceIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException {
      return this.deviceManager.assignTargets(sessionId, id, ids);
   }

   @Override
   public Device createPreset(String sessionId, Device device) throws ServiceException, RedundancyException {
      return this.deviceManager.createPreset(sessionId, device);
   }

   @Override
   public Device savePreset(String sessionId, Device device) throws ServiceException, RedundancyException {
      return this.deviceManager.savePreset(sessionId, device);
   }

   /**
    * These three session methods ask ServerMain for the session manager on each call instead of
    * using the sessionManager field, so they follow any session manager ServerMain returns later.
    */
   @Override
   public SessionInfo[] getSessionInfos(String sessionId) {
      return ServerMain.getSessionManager().getSessionInfos(sessionId);
   }

   @Override
   public ResultCode killSessionsByHandles(String sessionId, int[] handles) throws RedundancyException {
      // The kill call returns a result object; only its ResultCode is handed back, and any other
      // data it holds is dropped.
      return ServerMain.getSessionManager().killSessionsByHandles(sessionId, handles).getResultCode();
   }

   @Override
   public ResultCode killSessionsByIds(String sessionId, String[] ids) throws RedundancyException {
      return ServerMain.getSessionManager().killSessionsByIds(sessionId, ids).getResultCode();
   }

   @Override
   public RxDevice[] getReceiversFor(String sessionId) throws RedundancyException {
      return this.deviceManager.getReceiverDevices(sessionId);
   }

   @Override
   public TransmitterDevice[] getTransmitterDevices(String sessionId) throws RedundancyException {
      return this.deviceManager.getTransmitterDevices(sessionId);
   }

   @Override
   public RxGroup removeGroup(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.removeGroup(sessionId, id);
   }

   /**
    * The session id is not forwarded, so the group list does not depend on the caller;
    * getGroupsForUser passes the session and can narrow it.
    */
   @Override
   public RxGroup[] getDeviceGroups(String sessionId) throws RedundancyException {
      return this.deviceManager.getDeviceGroups();
   }

   @Override
   public RxGroup[] getGroupsForUser(String sessionId) throws ServiceException {
      return this.deviceManager.getGroupsForUser(sessionId);
   }

   @Override
   public RxGroup getGroup(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getGroup(sessionId, id);
   }

   @Override
   public RxGroup addGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException {
      return this.deviceManager.addGroup(sessionId, group);
   }

   @Override
   public RxDevice[] getReceiversOf(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getGroupReceivers(sessionId, id);
   }

   @Override
   public RxGroup updateGroup(String sessionId, RxGroup group) throws ServiceException, RedundancyException {
      return this.deviceManager.updateGroup(sessionId, group);
   }

   /**
    * The record methods down to updateRecord map onto the device manager's TGroup calls: add, set
    * permission, get, entry, list, update, remove, and members.
    */
   @Override
   public DeviceRecord addRecord(String sessionId, DeviceRecord record) throws ServiceException, RedundancyException {
      return this.deviceManager.addTGroup(sessionId, record);
   }

   @Override
   public ResultCode applyPermissionRecord(String sessionId, String id, PermissionRecord permission) throws RedundancyException {
      return this.deviceManager.setTGroupPermission(sessionId, id, permission);
   }

   @Override
   public DeviceRecord getRecord(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getTGroup(sessionId, id);
   }

   @Override
   public TGroupEntry getTGroupEntry(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTGroupEntry(sessionId, id);
   }

   @Override
   public DeviceRecord[] getRecords(String sessionId) throws ServiceException, RedundancyException {
      return this.deviceManager.getTGroups(sessionId);
   }

   @Override
   public DeviceRecord saveRecord(String sessionId, DeviceRecord record) throws RedundancyException {
      return this.deviceManager.updateTGroup(sessionId, record);
   }

   @Override
   public DeviceRecord removeTGroup(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.removeTGroup(sessionId, id);
   }

   @Override
   public DeviceTarget[] getTargetsFor(String sessionId, String id) throws ServiceException, RedundancyException {
      return this.deviceManager.getTGroupTargets(sessionId, id);
   }

   /**
    * Adds one member, given as value, to the group with this id, through addTGroupMember.
    */
   @Override
   public DeviceRecord createRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException {
      return this.deviceManager.addTGroupMember(sessionId, id, value);
   }

   @Override
   public ResultCode assignRecordIds(String sessionId, String id, String[] ids) throws ServiceException, RedundancyException {
      return this.deviceManager.assignTGroupMembers(sessionId, id, ids);
   }

   /**
    * Calls removeTGroupMember, so the value named here is taken out of the group with this id.
    */
   @Override
   public DeviceRecord updateRecord(String sessionId, String id, String value) throws ServiceException, RedundancyException {
      return this.deviceManager.removeTGroupMember(sessionId, id, value);
   }

   /**
    * Returns nothing; the scan's progress or outcome has to come from the device manager by other
    * means.
    */
   @Override
   public void scanDevices(String sessionId, boolean remote, String subnet, String searchIp, String token) throws RedundancyException {
      this.deviceManager.scanDevices(sessionId, remote, subnet, searchIp, token);
   }

   @Override
   public ResultCode rebootDevices(String sessionId, String ids, int delay, boolean restore) throws RedundancyException {
      return this.deviceManager.rebootDevices(sessionId, ids, delay, restore);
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
      return this.deviceManager.getPcs(sessionId);
   }

   /**
    * The receiver id comes before the session id here, unlike most methods in this class.
    */
   @Override
   public DeviceTarget[] getAvailableTargets(String rxId, String sessionId, String source) throws RedundancyException {
      return this.deviceManager.getAccessibleTargets(rxId, sessionId, source);
   }

   @Override
   public Connection2[] getConnections(String sessionId) {
      return this.connectionManager.getActiveConnections(sessionId);
   }

   @Override
   public ConnectionKey[] getSessionRecords(String sessionId) {
      return this.connectionManager.listMappings(sessionId);
   }

   @Override
   public LogCursor<LogEntry> queryLogs(String sessionId, LogFilter filter, int first, int second, int third) throws RedundancyException {
      return this.eventManager.queryLogs(sessionId, filter, first, second, third);
   }

   /**
    * The count comes from eventManager.saveLogAndCount with the given date.
    */
   @Override
   public int getLogCount(String sessionId, Date date) throws RedundancyException {
      return this.eventManager.saveLogAndCount(sessionId, date);
   }

   @Override
   public GlobalSettings getSystemSettings(String sessionId) throws RedundancyException {
      return this.managerSettings.getGlobalSettingsFor(sessionId);
   }

   @Override
   public void saveSystemSettings(String sessionId, GlobalSettings settings, String value) throws ManagerException {
      this.managerSettings.saveGlobalSettings(sessionId, settings, value);
   }

   /**
    * The session id is not passed to the upload handler, and the stream is not closed here; the
    * caller keeps ownership of it.
    */
   @Override
   public String uploadFile(String sessionId, InputStream stream) {
      return UploadHandler.getInstance().saveUpload(stream);
   }

   @Override
   public EventConfig getSettingsGroup(String sessionId) throws RedundancyException {
      return this.managerSettings.getAnmsSettingsFor(sessionId);
   }

   /**
    * Hands the event settings to managerSettings.saveAnmsSettings and returns the map that call
    * produces.
    */
   @Override
   public LinkedHashMap<String, Object> toSettingsMap(String sessionId, EventConfig group) throws RedundancyException {
      return this.managerSettings.saveAnmsSettings(sessionId, group);
   }

   /**
    * Calls the same deviceManager.setMode as setMode near the end of this class, with the same
    * argument types.
    */
   @Override
   public ResultCode updateDeviceSetting(String sessionId, String id, int first, String value, int second) throws RedundancyException {
      return this.deviceManager.setMode(sessionId, id, first, value, second);
   }

   @Override
   public ResultCode setServerOption(String sessionId, int option, boolean enabled) {
      return ServerMain.setServerOption(sessionId, option, enabled);
   }

   /**
    * The certificate getters ignore the session id; createCertificate, loadCertificate and
    * importCertificate pass it on.
    */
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
      return this.managerSettings.exportBackup(sessionId, id, stream);
   }

   /**
    * Import goes through importMultiRedundancySettings, while export uses exportBackup.
    */
   @Override
   public ResultCode importSettings(String sessionId, String id, InputStream stream) throws RedundancyException {
      return this.managerSettings.importMultiRedundancySettings(sessionId, id, stream);
   }

   /**
    * Returns the device manager's integer result; IOException from reading the stream and
    * DeviceException are passed to the caller.
    */
   @Override
   public int upgradeFirmware(String sessionId, List<String> ids, boolean checkVersion, InputStream stream) throws DeviceException, IOException {
      return this.deviceManager.upgradeFirmware(sessionId, ids, checkVersion, stream);
   }

   /**
    * Looks the user up by name first, so an unknown name never reaches the password check. For
    * example, an unknown name gives (USER_NOT_EXIST, null). A known name with a wrong password
    * gives (PASSWORD_NOT_MATCH, sessionId), and with the right one it gives (SUCCESS, sessionId).
    */
   @Override
   public AuthResult verifyCredentials(String sessionId, String userName, String password) throws RedundancyException {
      User user = this.userManager.getUserByName(userName);
      if (user == null) {
         return new AuthResult(ResultCode.USER_NOT_EXIST, null);
      }
      // The caller's session id is placed in the result on both password outcomes; only the
      // unknown user case leaves it null.
      return new AuthResult(ServerMain.getSecurityConfig().checkPassword(user, password) ? ResultCode.SUCCESS : ResultCode.PASSWORD_NOT_MATCH, sessionId);
   }

   /**
    * Identical to verifyCredentials; it adds nothing of its own.
    */
   @Override
   public AuthResult checkCredentials(String sessionId, String userName, String password) throws RedundancyException {
      return this.verifyCredentials(sessionId, userName, password);
   }

   @Override
   public ResultCode removeFavorite(String sessionId, String userId, String targetId) throws RedundancyException {
      return this.deviceManager.removeFavorite(sessionId, userId, targetId);
   }

   @Override
   public ResultCode addFavorite(String sessionId, String userId, String targetId) throws RedundancyException {
      return this.deviceManager.addFavorite(sessionId, userId, targetId);
   }

   /**
    * Called with a transmitter object rather than a session id; the records go to the connection
    * manager unchanged.
    */
   @Override
   public void updateRxStatus(TransmitterDevice transmitter, RxModeRecord[] records) throws RedundancyException {
      this.connectionManager.updateTxConnection(transmitter, records);
   }

   /**
    * Forwards the short mode to the connection manager and returns no result.
    */
   @Override
   public void setClientConnStatusMode(TransmitterDevice transmitter, short mode) {
      this.connectionManager.updateStatusMode(transmitter, mode);
   }

   /**
    * The session id comes last here; ids is a single string that the device manager receives as
    * is.
    */
   @Override
   public ResultCode sendDeviceCommand(String ids, boolean enable, String sessionId) throws RedundancyException {
      return this.deviceManager.setEnabled(ids, enable, sessionId);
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

   /**
    * An operation set goes to routeVideoWall and returns a ResultCode; applyOperationSetFor uses
    * routeVideoWallChecked and returns a SourceRef.
    */
   @Override
   public ResultCode applyOperationSet(DeviceProperties properties, String sessionId, OperationSet operations) {
      return this.deviceManager.routeVideoWall(properties, sessionId, operations);
   }

   @Override
   public SourceRef applyOperationSetFor(DeviceProperties properties, String sessionId, OperationSet operations) {
      return this.deviceManager.routeVideoWallChecked(properties, sessionId, operations);
   }

   /**
    * Calls deviceManager.sendWakeCommand for the id and returns its code.
    */
   @Override
   public ResultCode getPcsFor(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.sendWakeCommand(sessionId, id);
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
   public BackupSettings2 getBackupSettings(String sessionId) {
      return this.resourceManager.getRedundancySettings();
   }

   /**
    * Always passes true as the third argument to applyRedundancySettings.
    */
   @Override
   public ResultCode applyBackupSettings2(String sessionId, BackupSettings2 settings) {
      return this.resourceManager.applyRedundancySettings(sessionId, settings, true);
   }

   @Override
   public Group[] getServerGroups(String sessionId) {
      // Both server queries ignore the session id and read the ServerGroup singleton directly.
      return this.resourceManager.getServers();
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
      return this.scheduleManager.getAllSchedules(sessionId);
   }

   @Override
   public Schedule[] findSchedules(String sessionId, String id) throws RedundancyException {
      // The schedule manager takes its arguments in reverse order, id or schedule first and
      // session second, so the swap here is needed.
      return this.scheduleManager.findSchedules(id, sessionId);
   }

   @Override
   public Schedule addSchedule(String sessionId, Schedule schedule) throws ManagerException {
      return this.scheduleManager.addSchedule(schedule, sessionId);
   }

   @Override
   public Schedule updateSchedule(String sessionId, Schedule schedule) throws ManagerException {
      return this.scheduleManager.updateSchedule(schedule, sessionId);
   }

   @Override
   public Schedule removeSchedule(String sessionId, int index) throws RedundancyException {
      // Schedules are removed by integer index, not by id, and the removed schedule is returned.
      return this.scheduleManager.deleteSchedule(index, sessionId);
   }

   @Override
   public DeviceStatus getDeviceStatus(String sessionId, String id) throws RedundancyException {
      return this.deviceManager.getDeviceStatus(sessionId, id);
   }

   @Override
   public ResultCode applyAccessPolicy(String sessionId, String id, SettingsFilter policy) throws RedundancyException {
      return this.deviceManager.setSettingsFilter(sessionId, id, policy);
   }

   @Override
   public ResultCode updatePermissionSpec(String sessionId, String id, PermissionSpec spec) throws ServiceException {
      return this.deviceManager.setPermissionsFor(sessionId, id, spec);
   }

   @Override
   public PermissionSet getPermissionSet(String sessionId, String id) throws ServiceException {
      return this.deviceManager.getPermissionSet(sessionId, id);
   }

   /**
    * Takes only a transmitter and no session; passed to bindTransmitter.
    */
   @Override
   public void bindTargetVideos(TransmitterDevice transmitter) {
      this.deviceManager.bindTransmitter(transmitter);
   }

   @Override
   public ResultCode refreshServer(String sessionId) {
      return ServerMain.refreshServer(sessionId);
   }

   @Override
   public RxEntry getRxEntry(String sessionId, String id) {
      return this.deviceManager.getReceiverAuth(sessionId, id);
   }

   @Override
   public ResultCode killRxSessions(String sessionId, String[] ids) {
      return this.deviceManager.killSessions(sessionId, ids);
   }

   @Override
   public Preview getPreview(String sessionId, long start, long end, String id) {
      return this.deviceManager.getPreview(sessionId, start, end, id);
   }

   /**
    * The time comes first and the session last, as resourceManager.getEventHistory expects.
    */
   @Override
   public EventRecord[] getEventRecords(long time, int count, String sessionId) {
      return this.resourceManager.getEventHistory(time, count, sessionId);
   }

   /**
    * The rectangle values go to applyRegion as given; no range check is made here.
    */
   @Override
   public ResultCode setDeviceArea(String sessionId, String id, int x, int y, int width, int height) {
      return this.deviceManager.applyRegion(sessionId, id, x, y, width, height);
   }

   /**
    * Despite its get prefix, this forwards to deviceManager.saveAccount with the id and value;
    * saveDeviceEntry uses addAccount with a whole entry.
    */
   @Override
   public IntStringDevice getDeviceEntry(String sessionId, String id, String value) throws ServiceException {
      return this.deviceManager.saveAccount(sessionId, id, value);
   }

   @Override
   public IntStringDevice[] getDeviceEntries(String sessionId) throws ServiceException {
      return this.deviceManager.getAccounts(sessionId);
   }

   @Override
   public IntStringDevice saveDeviceEntry(String sessionId, IntStringDevice entry) throws ServiceException {
      return this.deviceManager.addAccount(sessionId, entry);
   }

   @Override
   public DbEntry getSecuritySettings(String sessionId) {
      return this.managerSettings.getSecuritySettingsFor(sessionId);
   }

   @Override
   public void saveSecuritySettings(String sessionId, DbEntry settings) {
      this.managerSettings.saveSecuritySettings(sessionId, settings);
   }

   @Override
   public BackupSettings getServiceSettings(String sessionId) {
      return this.managerSettings.getBackupSettingsFor(sessionId);
   }

   /**
    * Settings are written through ServerMain's backup manager, while getServiceSettings reads them
    * from managerSettings.
    */
   @Override
   public void saveServiceSettings(String sessionId, BackupSettings settings) throws ManagerException {
      ServerMain.getBackupManager().saveSetting(sessionId, settings);
   }

   @Override
   public ResultCode runServerCommand(String sessionId, MenuActions command) {
      return this.deviceManager.applyMenuActions(sessionId, command);
   }

   @Override
   public ResultCode replaceDevice(String sessionId, String oldId, String newId) {
      return this.deviceManager.replaceDevice(sessionId, oldId, newId);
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
      return this.deviceManager.getAllFullPermissions(sessionId, id);
   }

   @Override
   public ResultCode setGroupPermissions(String sessionId, FullPermissions[] permissions) {
      return this.deviceManager.setPermissions(sessionId, permissions);
   }

   @Override
   public TargetRedundancy getTargetRedundancy(String sessionId) {
      return this.deviceManager.getRedundancy(sessionId);
   }

   @Override
   public ResultCode setTargetRedundancy(String sessionId, TargetRedundancy redundancy) throws ServiceException {
      return this.deviceManager.setRedundancy(sessionId, redundancy);
   }

   /**
    * The two bytes go to deviceManager.handleTxSignalChange unchanged.
    */
   @Override
   public void setTransmitterMode(TransmitterDevice transmitter, byte first, byte second) {
      this.deviceManager.handleTxSignalChange(transmitter, first, second);
   }

   /**
    * A ServiceException is printed and swallowed, so the caller can't tell whether the refresh
    * worked.
    */
   @Override
   public void refreshTransmitter(TransmitterDevice transmitter) {
      try {
         this.deviceManager.refreshTransmitter(transmitter);
      } catch (ServiceException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * These three status updates each pass a constant 1 as the last argument. Power supply data
    * goes to setLinkStatus, network links go to setNetLinks.
    */
   @Override
   public void updateNetlinks(DeviceBase2 device, short[] links) {
      this.deviceManager.setNetLinks(device, links, 1);
   }

   @Override
   public void updateDiStatus(DeviceBase2 device, int[] links) {
      this.deviceManager.setDIStatus(device, links, 1);
   }

   @Override
   public void updatePowerSupply(DeviceBase2 device, short[] links) {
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

   /**
    * The session id is dropped; only the id reaches the VM manager.
    */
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

   /**
    * The client id comes first, then the session; forwards to getVmsForUser.
    */
   @Override
   public DeviceConfig[] getAvailableVmcns(String clientId, String sessionId, int type, String value) {
      return this.vmManager.getVmsForUser(clientId, sessionId, type, value);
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
      return this.connectionManager.killVmcnConnectionByMonitor(sessionId, id, monitor);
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

   /**
    * Asks the store with a fresh empty list and returns only the map's values, dropping the keys.
    * For example, a map a→m1, b→m2 gives a two-element list with m1 and m2, in the map's value
    * iteration order. Any exception, or a null map, gives null.
    */
   @Override
   public List<HashMap<String, String>> getHashMapList(String sessionId) {
      try {
         HashMap entries = this.store.getDeviceAttributes(new ArrayList());
         // Raw types are used, so the element type of the new list is unchecked at compile time;
         // the cast to the declared return type happens without a check.
         return entries == null ? null : new ArrayList(entries.values());
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * Any exception from the store is printed and swallowed, so the caller gets no signal that the
    * save failed.
    */
   @Override
   public void setHashMapList(String sessionId, List<HashMap<String, String>> entries) {
      try {
         this.store.saveDeviceAttributes(entries);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   // Copies the device data of type index (4: terminal settings, DeviceDataSetCmd) that user sessionId
   // ("1" for device-wide data) keeps for one MR receiver to another, and sends it to the target.
   @Override
   public boolean sendCommand(String sessionId, int index, String sourceId, String targetId) {
      // Starting at null makes every early exit, whether a missing or non-matching device or an
      // exception before the transfer, return false.
      byte[] data = null;

      try {
         DeviceBase2 source = this.deviceManager.getDeviceById(sourceId);
         DeviceBase2 target = this.deviceManager.getDeviceById(targetId);
         // Both ids must resolve to devices, and both must report isMRReceiver; otherwise nothing
         // is transferred and the result is false.
         if (source != null && target != null && source.isMRReceiver() && target.isMRReceiver()) {
            // The store does the copy and returns the transferred bytes; null means nothing was
            // transferred, and the method then returns false.
            data = this.store.transferUserData(sessionId, index, source, target);
            // The bytes are pushed only to a powered-on target. For a target that is off, data is
            // still non-null, so the method returns true with the copy stored but nothing sent.
            if (data != null && target.isPowerOn()) {
               // The command is built for the target's peer and given the target's network
               // connection before sending; sendWorkspaceData needs that connection to reach the
               // device.
               WorkspaceListGetCmd saveCmd = new WorkspaceListGetCmd(target.getPeer());
               saveCmd.setConnection(target.getNetConnection());
               saveCmd.sendWorkspaceData(index, data);
            }
         }
      } catch (Exception ex) {
         // An exception thrown while sending, after data was already set, still leaves the result
         // true, since the return value tracks only the transfer.
         ex.printStackTrace();
      }

      return data != null;
   }

   @Override
   public PollingEntry savePollingEntry(PollingEntry entry) {
      // Each polling method follows the same pattern: it fetches the polling manager from
      // ServerMain per call, prints any exception, and returns null, which callers can't tell
      // apart from a null answer by the manager.
      PollingEntry result = null;

      try {
         result = ServerMain.getPollingManager().addPolling(entry);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry getPollingEntry(String id) {
      PollingEntry result = null;

      try {
         result = ServerMain.getPollingManager().getPolling(id);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry[] getPollingEntries() {
      PollingEntry[] result = null;

      try {
         result = ServerMain.getPollingManager().getPollings();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry updatePollingEntry(PollingEntry entry) {
      PollingEntry result = null;

      try {
         result = ServerMain.getPollingManager().updatePolling(entry);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public PollingEntry removePollingEntry(String id) {
      PollingEntry result = null;

      try {
         result = ServerMain.getPollingManager().removePolling(id);
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return result;
   }

   @Override
   public void startPollingEntries(List<String> ids) throws ServiceException {
      // Unlike the methods above, start and stop let ServiceException reach the caller.
      ServerMain.getPollingManager().startPollings(ids);
   }

   @Override
   public void stopPollingEntries(List<String> ids) throws ServiceException {
      ServerMain.getPollingManager().stopPollings(ids);
   }

   @Override
   public LicenseInfo getLicenseInfo() {
      // When the platform reports ready, the LicenseInfo comes back with only the values its
      // constructor sets; the fields are filled only on the not-ready path.
      LicenseInfo info = new LicenseInfo();
      if (!ServerMain.isPlatformReady()) {
         // Both maximums are fixed at 8, and the available counts come from getAvailableSlots with
         // 1 for the first kind and 2 for streaming.
         info.maxKeKx = 8;
         info.maxStreaming = 8;
         // Uses ServerMain.getDeviceManager() at call time rather than the deviceManager field.
         info.availableKeKx = ServerMain.getDeviceManager().getAvailableSlots(1);
         info.availableStreaming = ServerMain.getDeviceManager().getAvailableSlots(2);
      }

      return info;
   }

   @Override
   public void changePassword(String sessionId, String userId, String oldPassword, String newPassword) throws ManagerException {
      ServerMain.getSecurityConfig().changePassword(sessionId, userId, oldPassword, newPassword);
   }

   @Override
   public Device removePreset(String sessionId, String id) {
      return this.deviceManager.removePreset(sessionId, id);
   }

   @Override
   public RxDevice unmanageReceiver(String sessionId, String id) throws ManagerException {
      // The receiver is looked up first so that an unknown id fails with DEVICE_NOT_FOUND before
      // the device manager is asked to unmanage anything.
      RxDevice rx = this.deviceManager.findReceiver(id);
      if (rx == null) {
         throw new ManagerException(ResultCode.DEVICE_NOT_FOUND);
      }
      this.deviceManager.unmanageReceiver(rx, sessionId);
      // Returns the receiver object found before unmanaging, so the caller sees it as it was
      // looked up.
      return rx;
   }

   @Override
   public ResultCode setMode(String sessionId, String id, int mode, String managerIp, int managerPort) {
      return this.deviceManager.setMode(sessionId, id, mode, managerIp, managerPort);
   }

   // Beeps the device's speaker: CMD_DEVICE_CONTROL with SUBCOMMAND_BEEP, the action, and the on/off
   // times and count of pattern action 255.
   @Override
   public ResultCode beepDevice(String sessionId, String id, int action, int on, int off, int count) {
      // Checks run in order: a missing device gives DEVICE_NOT_FOUND, a device that is off gives
      // DEVICE_IS_OFFLINE, and only then is the command sent.
      DeviceBase2 device = this.deviceManager.getDeviceById(id);
      if (device == null) {
         return ResultCode.DEVICE_NOT_FOUND;
      } else if (!device.isPowerOn()) {
         return ResultCode.DEVICE_IS_OFFLINE;
      } else {
         // The action is narrowed to short, so values outside -32768 to 32767 wrap; for example
         // 65535 becomes -1. SUCCESS follows once sendRawValues returns without throwing, not on a
         // reply from the device.
         device.sendRawValues((short)action, on, off, count, sessionId);
         return ResultCode.SUCCESS;
      }
   }
}
