/*
 * Persists and applies the manager's configuration: global, alert (ANMS), security, backup, log
 * database and redundancy settings, plus the manager id. Each setting is kept as serialized text
 * under a tag key in the LogStore that ServerMain supplies. Most loaders cache the parsed object
 * in a field and read the store again only when that field is null or ServerMain reports that a
 * settings reload is required. Savers write the text back, replace the cache and then push side
 * effects: web ports, alert channels, events on the EventManager and device update notices. init
 * must run before anything else, because many methods use settingsStore, eventBus and
 * globalSettings without null checks.
 */
package app.daemon;

import com.obterel.KX.manager.devices.DeviceUpdateSender;
import com.obterel.KX.manager.main.CrossPlatformIpChangeMonitor;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ManagerIdGenerator;
import com.obterel.KX.manager.main.ManagerMain;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.google.common.eventbus.Subscribe;

import app.event.AlertManager;
import app.event.BlankEvent;
import app.event.SecurityEvent;
import app.event.LastStatusEvent;
import app.event.SystemMessageEvent;
import app.event.EventManager;
import app.event.AuthSettingsEvent;
import app.event.GlobalStateEvent;
import app.event.LicenseEvent;
import app.net.Broadcaster;
import app.snmp.EventHook;
import app.settings.SnmpAgentSettings;
import app.snmp.SnmpAgentManager;
import app.db.DerbyDatabase;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.user.UserManager;
import encoding.BeanFactory;
import encoding.ConfigBase;
import redundancy.DeviceIdentity;
import redundancy.RedundancyStatus;
import redundancy.ThreadUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ManagerSettings {
    private static final Logger logger = Log.getLogger(ManagerSettings.class);
    /**
     * Most TAG_ constants are keys into settingsStore; TAG_RSBACKUP, TAG_MRSBACKUP and
     * TAG_MANAGERIDFILE are instead file names that resolve against the process working directory.
     */
    public static final String TAG_ANMS ="ANMS";
    public static final String TAG_SECURITY ="SECURITY";
    public static final String TAG_BACKUPSETTING="BACKUPSETTING";
    public static final String TAG_LOGDB ="LOGDB";
    public static final String TAG_REDUNDANCY="REDUNDANCY";
    public static final String TAG_MREDUNDANCY="MULTIREDUNDANCY";
    public static final String TAG_GLOBAL="GLOBAL";
    public static final String TAG_TIMESTAMP="Timestamp";
    public static final String TAG_RSBACKUP="rs_backup.txt";
    public static final String TAG_MRSBACKUP="mrs_backup.txt";
    public static final String TAG_MANAGERIDFILE="managerId.txt";
    public static final String TAG_MANAGERID="MANAGERID";
    public static final String TAG_TARGET_REDUNDANCY="TARGET_REDUNDANCY";
    public static final String TAG_ENGINEERING_MODE="ENGINEERING_MODE";
    public static final String TAG_CNDIRECTCONNECT_MODE="CNDIRECTCONNECT_MODE";
    public static final String TAG_POPALERT_SOUND="POPALERT_SOUND";
    /**
     * These mode strings are stored as they are and compared case-insensitively;
     * saveGlobalSettings takes them from the manager description field.
     */
    public static final String ENGINEERING_MODE_ENABLE="Enable engineering mode";
    public static final String ENGINEERING_MODE_DISABLE="Disable engineering mode";
    public static final String CNDIRECTCONNECT_MODE_ENABLE="Enable CN direct connection";
    public static final String CNDIRECTCONNECT_MODE_DISABLE="Disable CN direct connection";

    /**
     * Final and changed in place by loadGlobalSettings and saveGlobalSettings, so anyone holding
     * the object from getWebConfig sees port changes.
     */
    private final WebConfig webConfig=new WebConfig();
    /**
     * Cached settings objects; a null field makes the matching loader read the store on its next
     * call.
     */
    private GlobalSettings globalSettings=null;
    private EventConfig anmsSettings=null;
    private DbEntry securitySettings=null;
    private BackupSettings backupSettings =null ;
    /**
     * The two mode caches are filled only by their getters and setters or by saveGlobalSettings;
     * until then the isXxxEnabled checks return false.
     */
    private String engineeringMode=null;
    private String cnDirectConnectMode=null;

    private BaseDataAccess settingsStore;
    private EventManager eventBus;
    /**
     * Set by loadOrCreateManagerId, and replaced by syncManagerIdFile only when that method
     * rewrites the id file.
     */
    private String managerId;

    public void init(){
        settingsStore= ServerMain.getSettingsStore();
        eventBus=ServerMain.getEventManager();
        eventBus.register(this);
        // The manager id is settled against the file and the database before any settings are
        // read.
        loadOrCreateManagerId();
        loadGlobalSettings();
        // Needs globalSettings, which the previous line has just loaded.
        setLicenseInfo(ServerMain.getLicenseManager().getLicenseInfo());
        // A null argument makes applyAnmsSettings push every alert channel and every
        // authentication event from the stored configuration.
        applyAnmsSettings(null);
        Broadcaster.setBroadcastPort(webConfig.getBroadcastPort());
    }

    /**
     * Reads the cached globalSettings directly, so it throws NullPointerException if init has not
     * run.
     */
    public byte getInitAllowedConnectionMode(){
        return globalSettings.getAllowedConnectionMode();
    }

    public byte getDefaultPerm(){
        return globalSettings.getDefaultPerm();
    }

    public WebConfig getWebConfig() {
        return webConfig;
    }

    /**
     * The parameter is unused. The shared cached instance, not a copy, is returned after
     * prepareForClient is called on it.
     */
    public GlobalSettings getGlobalSettingsFor(String anonymous){
        GlobalSettings s=loadGlobalSettings();
        s.prepareForClient();
        return s;
    }

    public GlobalSettings getGlobalSettings(){
        return loadGlobalSettings();
    }

    /**
     * Clearing each cache forces its loader to read the store whatever the reload flag says.
     * Backup settings and the two mode strings are not reset here.
     */
    public void reloadSettings(){
        securitySettings=null;
        loadSecuritySettings();
        globalSettings=null;
        loadGlobalSettings();
        anmsSettings=null;
        applyAnmsSettings(null);
        try {
            // A failed notification reload is only logged, so the settings reloaded above stay in
            // effect.
            ServerMain.getNotificationManager().refresh();
        } catch (Exception e) {
            logger.warn("Failed to reload notification settings from DB. {}",e.toString());
        }
    }

    /**
     * Falls back to GlobalSettings defaults when nothing is stored or the parse returns null.
     * Ports are copied into webConfig and ServerMain.applyGlobalSettings runs only when a reload
     * happens, but license info is taken from the license manager on every call.
     */
    private GlobalSettings loadGlobalSettings(){
        if(globalSettings==null || ServerMain.isSettingsReloadRequired()) {
            String data=settingsStore.getSetting(TAG_GLOBAL);
            if(data==null){
                globalSettings=GlobalSettings.getDEFAULT();
            }else{
                globalSettings= BeanFactory.parse(GlobalSettings.class,data);
                if(globalSettings==null)
                    globalSettings=GlobalSettings.getDEFAULT();
            }
            // The settings carry the manager id settled by loadOrCreateManagerId.
            if(managerId!=null)
                globalSettings.setManagerId(managerId);
            webConfig.setHttpPort(globalSettings.getHttp());
            webConfig.setHttpsPort(globalSettings.getHttps());
            webConfig.setDeviceInterfacePort(globalSettings.getDeviceInterfacePort());
            ServerMain.applyGlobalSettings(globalSettings);
        }
        globalSettings.setLicenseInfo(ServerMain.getLicenseManager().getLicenseInfo());
        return globalSettings;
    }

    /**
     * Probes a port by binding a ServerSocket and closing it at once. It returns the port on
     * success or -2 on any exception, such as a port already in use, a denied privileged port or a
     * value outside 0 to 65535. For example, a busy 8443 yields -2 and makes the caller reject the
     * save.
     */
    private int checkPortAvailable(int port){
        try{
            ServerSocket listener=new ServerSocket(port);
            listener.close();
            return port;
        }catch(Exception e) {
            return -2;
        }
    }

    /**
     * The result of GlobalSettings.diff is a bit mask of what changed. If it is zero, only a
     * device update is sent. Otherwise ports are checked, the new object is persisted and cached,
     * a GlobalStateEvent is queued and individual bits trigger further actions. A port is probed
     * only when it differs from the current one, because the server already holds its current
     * ports and the bind test would fail for them.
     */
    public void saveGlobalSettings(String sessionId, GlobalSettings s, String id) throws ManagerException {
        if(!s.isValid()){
            throw new ManagerException(ResultCode.PARAMETERS_ERROR);
        }
        int changed=globalSettings.diff(s);
        if(changed==0){
            new DeviceUpdateSender(id).send();
            return;
        }
        // The old ports are captured before globalSettings is replaced further down; the device
        // interface port comparison in the web-config block depends on oidpc.
        int oidpc = globalSettings.getDeviceInterfacePort() ;
        int ohttp = globalSettings.getHttp();
        int ohttps = globalSettings.getHttps();
        if (ohttp != s.getHttp()) {
            if (checkPortAvailable(s.getHttp()) < 0) {
                throw new ManagerException(ResultCode.PARAMETERS_ERROR);
            }
        }
        if (ohttps != s.getHttps()) {
            if (checkPortAvailable(s.getHttps()) < 0) {
                throw new ManagerException(ResultCode.PARAMETERS_ERROR);
            }
        }
        if (oidpc != s.getDeviceInterfacePort()) {
            if (checkPortAvailable(s.getDeviceInterfacePort()) < 0) {
                throw new ManagerException(ResultCode.PARAMETERS_ERROR);
            }
        }
        // The cache is replaced before the side effects so that anything reading settings during
        // them sees the new values.
        globalSettings=s;
        s.setSessionId(sessionId);
        settingsStore.saveSetting(TAG_GLOBAL,s.serialize());
        // Waits 200 ms between the store write and the event; an interruption is swallowed.
        try{Thread.sleep(200);}catch (Exception e){}
        eventBus.enqueue(new GlobalStateEvent(sessionId,changed));
        //Hot-apply web config
        if((changed&2)!=0){
            // After the device update, a successful restartServer returns here, which skips the
            // later bit checks and the final send. If restartServer throws IOException, control
            // falls through, so the device update is sent a second time at the end.
            webConfig.setHttpPort(s.getHttp());
            webConfig.setHttpsPort(s.getHttps());
            if(oidpc != globalSettings.getDeviceInterfacePort()) {
                webConfig.setDeviceInterfacePort(globalSettings.getDeviceInterfacePort());
                // For example, an id of "abc" becomes "abc,managerPort" and is passed to
                // DeviceUpdateSender.
                id += ",managerPort";
            }

            try {
                new DeviceUpdateSender(id).send();
                ManagerMain.restartServer(null);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // When this bit is set, the manager description is checked against the mode strings. A
        // matching engineering-mode string is stored and adds bit 0x4000, so the connection
        // refresh below runs. The SystemMessageEvent is queued whenever the description is a valid
        // engineering-mode string, even when the mode did not change.
        if((changed&0x10000000)!=0){
            String originalDescription = s.getManagerDescription();
            if(isValidEngineeringMode(originalDescription)) {
                // engineeringMode may still be null if its getter was never called.
                // equalsIgnoreCase(null) is false, so in that case the mode is written.
                if (!originalDescription.equalsIgnoreCase(engineeringMode)) {
                    setEngineeringMode(originalDescription);
                    changed |= 0x4000;
                }
                String ed = ENGINEERING_MODE_DISABLE;
                if (isEngineeringModeEnabled())
                    ed = ENGINEERING_MODE_ENABLE;
                ServerMain.getEventManager().enqueue(new SystemMessageEvent(4112, ed));
            }
            // The CN direct-connect mode is handled the same way, but without a message event or a
            // change bit.
            if (isValidCNDirectConnectMode(originalDescription) &&
                    (!originalDescription.equalsIgnoreCase(cnDirectConnectMode))) {
                setCNDirectConnectMode(originalDescription);
                ServerMain.getConnectionManager().updateCnDirectConnectMode();
            }
        }
        // This bit can be set by diff itself or by the engineering-mode branch above.
        if((changed&0x4000)!=0){
            ServerMain.getConnectionManager().refresh();
        }
        if((changed&0x80000)!=0){
            ServerMain.getServiceController().apply();
        }

        // Reached on every path with changes except a successful restart.
        new DeviceUpdateSender(id).send();
    }

    /**
     * Checks only the cached value and never reads the store.
     */
    public boolean isEngineeringModeEnabled(){
        if(ENGINEERING_MODE_ENABLE.equalsIgnoreCase(engineeringMode))
            return true;
        return false;
    }

    /**
     * Reads the store on every call and refreshes the cache; a missing or empty value becomes the
     * disable string.
     */
    public String getEngineeringMode(){
        engineeringMode = settingsStore.getSetting(TAG_ENGINEERING_MODE);
        if (StringUtils.isEmpty(engineeringMode))
            engineeringMode = ENGINEERING_MODE_DISABLE;
        return engineeringMode;
    }

    /**
     * Null or any other text returns false, because equalsIgnoreCase(null) is false.
     */
    public boolean isValidEngineeringMode(String mode){
        if(ENGINEERING_MODE_ENABLE.equalsIgnoreCase(mode)||ENGINEERING_MODE_DISABLE.equalsIgnoreCase(mode))
            return true;
        else
            return false;
    }

    /**
     * Does no validation; callers such as saveGlobalSettings check the value with
     * isValidEngineeringMode first.
     */
    public void setEngineeringMode(String engineeringMode){
        this.engineeringMode = engineeringMode;
        settingsStore.saveSetting(TAG_ENGINEERING_MODE, engineeringMode);
    }

    public boolean isCNDirectConnectModeEnabled(){
        if(CNDIRECTCONNECT_MODE_ENABLE.equalsIgnoreCase(cnDirectConnectMode))
            return true;
        return false;
    }

    /**
     * Same pattern as getEngineeringMode: the store is read each time and an empty value becomes
     * the disable string.
     */
    public String getCNDirectConnectMode(){
        cnDirectConnectMode = settingsStore.getSetting(TAG_CNDIRECTCONNECT_MODE);
        if (StringUtils.isEmpty(cnDirectConnectMode))
            cnDirectConnectMode = CNDIRECTCONNECT_MODE_DISABLE;
        return cnDirectConnectMode;
    }

    public boolean isValidCNDirectConnectMode(String mode){
        if(CNDIRECTCONNECT_MODE_ENABLE.equalsIgnoreCase(mode)||CNDIRECTCONNECT_MODE_DISABLE.equalsIgnoreCase(mode))
            return true;
        else
            return false;
    }

    /**
     * Like setEngineeringMode, this stores the value without validation.
     */
    public void setCNDirectConnectMode(String cnDirectConnectMode){
        this.cnDirectConnectMode = cnDirectConnectMode;
        settingsStore.saveSetting(TAG_CNDIRECTCONNECT_MODE, cnDirectConnectMode);
    }

    /**
     * Loads the configuration lazily and returns only its ANMS part; getAuthSettings below returns
     * the Authentication part of the same cached object.
     */
    public AnmsSettings getANMSSettings(){
        if(anmsSettings==null){
            loadAnmsSettings();
        }
        if(anmsSettings!=null)
            return anmsSettings.ANMS;
        else
            return null;
    }

    public AuthenticationSettings getAuthSettings(){
        if(anmsSettings==null){
            loadAnmsSettings();
        }
        if(anmsSettings!=null)
            return anmsSettings.Authentication;
        else
            return null;
    }

    /**
     * Starts from default ANMS, authentication and SNMP parts, then replaces them with the parsed
     * SystemConfig when a stored value exists. The General and DITrigger event selections are
     * reset to TrapRegistry defaults on every call, so selections kept in the stored text never
     * survive a load.
     */
    private EventConfig loadAnmsSettings() {
        if (anmsSettings == null || ServerMain.isSettingsReloadRequired()) {
            anmsSettings = new EventConfig(AnmsSettings.DEFAULT, AuthenticationSettings.DEFAULT, SnmpSettings.getDefault() );
            String data = settingsStore.getSetting(TAG_ANMS);
            if (data != null) {
                SystemConfig sc = BeanFactory.parse(SystemConfig.class, data);
                anmsSettings = new EventConfig(sc.ANMS, sc.Authentication, sc.getSnmp());
            }
        }
        anmsSettings.getEvents().setGeneral(TrapRegistry.defaultGeneral());
        anmsSettings.getEvents().setDITrigger(TrapRegistry.defaultDITrigger());
        return anmsSettings;
    }

    /**
     * The token is unused; the cached configuration is returned as loadAnmsSettings leaves it.
     */
    public EventConfig getAnmsSettingsFor(String token){
        EventConfig config=loadAnmsSettings();
        return config;
    }

    /**
     * Applies the changes, persists the configuration, and returns the caller's event selections
     * in a map such as {"General": {name: true}, "DITrigger": {...}}. A group is left out when its
     * map is empty. The selections are then reset to defaults on the caller's object before it
     * becomes the cache.
     */
    public LinkedHashMap<String,Object> saveAnmsSettings(String sessionId, EventConfig config){
        // This must run before anmsSettings is replaced at the end, because applyAnmsSettings
        // compares the incoming config with the cached one.
        applyAnmsSettings(config);
        // The config is serialized before the reset, so the stored text keeps the caller's
        // selections.
        settingsStore.saveSetting(TAG_ANMS, config.serialize());
        LinkedHashMap<String,Object> result=new LinkedHashMap<>();
        LinkedHashMap<String, Boolean> general = TrapRegistry.toMap(config.getEvents().getGeneral());

        if (general.size() > 0) {
            result.put("General", new LinkedHashMap<>());
            Set<String> keys=general.keySet();
            for(String key:keys){
                ((LinkedHashMap) result.get("General")).put(key, general.get(key));
            }
        }
        // Resetting here changes the caller's own EventConfig object, not a copy.
        config.getEvents().setGeneral(TrapRegistry.defaultGeneral());

        LinkedHashMap<String, Boolean> ditrigger = TrapRegistry.toMap(config.getEvents().getDITrigger());
        if (ditrigger.size() > 0) {
            result.put("DITrigger", new LinkedHashMap<>());
            Set<String> keys=ditrigger.keySet();
            for(String key:keys){
                ((LinkedHashMap) result.get("DITrigger")).put(key, ditrigger.get(key));
            }
        }
        config.getEvents().setDITrigger(TrapRegistry.defaultDITrigger());
        anmsSettings=config;
        return result;
    }

    /**
     * A null config means a full apply from the current configuration. Otherwise each section
     * (syslog, SMTP, SNMP trap, SNMP agent, authentication) is pushed only when ConfigBase.isEqual
     * reports it differs from the cached one.
     */
    private void applyAnmsSettings(EventConfig config){
        EventConfig ec=loadAnmsSettings();
        boolean applyAll=false;
        if(config==null){
            applyAll=true;
            config=ec;
        }
        //Check Syslog configuration
        if(applyAll || !ConfigBase.isEqual(ec.ANMS.SysLogSettings,config.ANMS.SysLogSettings)){
            SyslogSettings sys=config.ANMS.SysLogSettings;
            if(sys.SysLogEnable){
                AlertManager.configureSyslog(sys.SyslogLevel, sys.Host, sys.Port);
            }else{
                AlertManager.removeSyslog();
            }
        }
        //Check SMTP configuration
        if(applyAll || !ConfigBase.isEqual(ec.ANMS.SMTPSettings,config.ANMS.SMTPSettings)){
            SmtpSettings smtp=config.ANMS.SMTPSettings;
            if(smtp.SMTPEnable){
                String username=null,password=null;
                // Credentials go to AlertManager only when SMTP authentication is on; otherwise
                // both are passed as null.
                if(smtp.SMTPAuthEnable){
                    username=smtp.SMTPAccount;
                    password=smtp.SMTPPassword;
                }
                AlertManager.configureEmail(smtp.SMTPLogLevel, smtp.SMTPServer, smtp.SMTPPort, smtp.SMTPFrom, smtp.SMTPTo, username, password);
            }else{
                AlertManager.clearEmail();
            }
        }
        //Service: Check SNMP Trap configuration
        if(applyAll || !ConfigBase.isEqual(ec.getSnmp().snmpTrap,config.getSnmp().snmpTrap)){
            EventHook snmpTrap=config.getSnmp().snmpTrap;
            // prepare is called on the hook before the enable flag is read.
            EventHook.prepare(snmpTrap);
            if(snmpTrap.enable){
                AlertManager.configureSnmpTrap(snmpTrap);
            }else{
                AlertManager.removeSnmpTrap();
            }
        }
        //Service: Check SNMP agent configuration
        if(applyAll || !ConfigBase.isEqual(ec.getSnmp().snmpAgent,config.getSnmp().snmpAgent)){
            SnmpAgentSettings snmpAgent=config.getSnmp().snmpAgent;
            SnmpAgentManager.apply(snmpAgent);
            if(applyAll) {
                SnmpAgentManager.apply( snmpAgent);
            }
        }
        //Service: Check authentication configuration
        int diff;
        // A value of -1 has every bit set, so a full apply queues all three AuthSettingsEvents.
        // Otherwise only the bits that Authentication.diff reports, 2, 4 and 8, select events
        // 16400, 16401 and 16402.
        if(applyAll) diff=-1;
        else diff=ec.Authentication.diff( config.Authentication);
        if((diff&2)!=0){
            eventBus.enqueue(new AuthSettingsEvent(16400,config.Authentication));
        }
        if((diff&4)!=0){
            eventBus.enqueue(new AuthSettingsEvent(16401,config.Authentication));
        }
        if((diff&8)!=0){
            eventBus.enqueue(new AuthSettingsEvent(16402,config.Authentication));
        }
    }

    /**
     * Streams the store's backup for the given id to os. On success it dispatches BlankEvent 4115
     * to that session only; on a ServiceException it returns that exception's result code.
     */
    public ResultCode exportBackup(String sessionId, String id, OutputStream os){
        try {
            settingsStore.backupDatabase(id,os);
            eventBus.dispatchForSession(new BlankEvent(4115),sessionId);
            return ResultCode.SUCCESS;
        } catch (ManagerException e) {
            e.printStackTrace();
            return e.getResultCode();
        }
    }
    /**
     * Reads this manager's multi-redundancy entry, falling back to mrs_backup.txt and then to
     * defaults. It treats the node as master only when the mode is 1 and the primary id equals
     * this manager's id. It then sets restore state 2 and restores the store from the stream. A
     * ServiceException sets restore state 1, sends failure event 4117 and returns without a
     * restart. Success schedules a restart after 5000 ms.
     */
    public ResultCode importMultiRedundancySettings(String sessionId, String token, InputStream in){
        try {
            String multiRedundancyTag=getMultiRedundancyTag();
            String fromBackupData=settingsStore.getSetting(multiRedundancyTag);
            // A missing backup file is ignored silently and other I/O errors are printed; in both
            // cases the data stays null and the defaults below are used.
            if(fromBackupData==null || fromBackupData.isEmpty()){
                File file=new File(TAG_MRSBACKUP);
                try {
                    fromBackupData = FileUtils.readFileToString(file);
                } catch (FileNotFoundException e) {

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            BackupSettings2 newBackupSettings;
            if(fromBackupData==null || fromBackupData.isEmpty()){
                newBackupSettings = BackupSettings2.createDefault();
            }
            else{
                newBackupSettings=BeanFactory.parse(BackupSettings2.class,fromBackupData);
            }
            boolean isMaster=false;
            if(newBackupSettings.getMode()==1){ //for master
                if(globalSettings.getManagerId().equals(newBackupSettings.getPrimaryId())) {
                    isMaster=true;
                }
            }

            String originNode=TAG_MREDUNDANCY+newBackupSettings.getPrimaryId();

            eventBus.dispatchForSession(new BlankEvent(4116),sessionId);
            ServerMain.setRestoreState(2);
            // The restore may overwrite the device identity, so the local value is saved first and
            // put back afterwards.
            String deviceIdBase=DeviceIdentity.get();//Firstly store original device identity
            settingsStore.restoreDatabase(token,in,multiRedundancyTag,fromBackupData,multiRedundancyTag,isMaster);
            DeviceIdentity.set(deviceIdBase);//restore original device identity

            // The restored store may hold a different MANAGERID, so the id file is brought in line
            // with the database.
            syncManagerIdFile();
        } catch (ManagerException e) {
            e.printStackTrace();
            ServerMain.setRestoreState(1);
            eventBus.dispatchForSession(new BlankEvent(4117),sessionId);
            return e.getResultCode();
        }
        ServerMain.scheduleRestart(sessionId,5000,true);
        return ResultCode.SUCCESS;
    }

    public String getAutoLoginUserId(){
        return globalSettings.getAnonymousUserId();
    }

    public void setLicenseInfo(String licenseInfo){
        globalSettings.setLicenseInfo(licenseInfo);
    }

    /**
     * Guava EventBus subscriber; it receives events only after init has registered this object.
     */
    @Subscribe
    public void onEvent(LicenseEvent event){
        setLicenseInfo(event.getLicenseInfo());
    }

    /**
     * Persists the whole global settings object with the new user id, without queuing any event.
     */
    public void setAutoLoginUserId(String userId){
        globalSettings.setAnonymousUserId(userId);
        settingsStore.saveSetting(TAG_GLOBAL,globalSettings.serialize());
    }

    /**
     * Each manager keeps its own entry, keyed by the MULTIREDUNDANCY prefix followed by its
     * manager id from globalSettings.
     */
    private String getMultiRedundancyTag(){
        return TAG_MREDUNDANCY + globalSettings.getManagerId();
    }

    /**
     * Passes the mode and primary host through, with an empty second argument and allow set to
     * true.
     */
    private RedundancyStatus loadRedundancyStatus(){
        BackupSettings2 bs=loadMultiRedundancySettings();
        int mode=bs.getMode();
        String primaryHost=bs.getPrimaryHost();
        boolean allow=true;
        return new RedundancyStatus(mode,"", primaryHost,allow);
    }

    /**
     * Data comes from the store, then from mrs_backup.txt, then from defaults. A stored value
     * equal to "null" in any case deletes every MULTIREDUNDANCY row and uses defaults; a failed
     * delete is ignored. The result also sets the host address and, when the identity is empty,
     * the device identity, so calling this method has side effects.
     */
    private BackupSettings2 loadMultiRedundancySettings(){
        String backupData=settingsStore.getSetting(getMultiRedundancyTag());
        if(backupData==null || backupData.isEmpty()){
            File file = new File(TAG_MRSBACKUP);
            try {
                backupData = FileUtils.readFileToString(file);
            } catch (FileNotFoundException e) {

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BackupSettings2 backupSettings;
        if(backupData == null || backupData.isEmpty()){
            //db not exist,and mrs_backup.txt not exist
            backupSettings = BackupSettings2.createDefault();
        }
        else if (backupData.equalsIgnoreCase("null")) {
            //stored value is the literal "null": clear the multi-redundancy rows and use the defaults
            try {
                DerbyDatabase db = DerbyDatabase.getInstanceHolder();
                // The LIKE pattern removes the entries of every manager id, not only this
                // manager's.
                db.executeWithoutLog(" DELETE from KETABLESETTINGBASIC where ITEMNAME like 'MULTIREDUNDANCY%' ");
                DerbyDatabase.setInstance(db);
            } catch (ServiceException e1) {
            }
            backupSettings = BackupSettings2.createDefault();
        }
        else{
            backupSettings=BeanFactory.parse(BackupSettings2.class,backupData);
        }
        //更新identity

        String deviceId=DeviceIdentity.get();

        // On a non-master node a mode of 1 is changed to 0 in the returned object only; nothing is
        // written back.
        if(backupSettings.getMode()==1){ //for master
            if(globalSettings.getManagerId().equals(backupSettings.getPrimaryId())) {
                ServerMain.setHostAddress(backupSettings.getPrimaryHost());
                if(deviceId==null || deviceId.length()<1)
                    DeviceIdentity.set(backupSettings.getPrimaryHost());
            }
            else {
                backupSettings.setMode(0);                    //this machine not master
            }
        }
        else{//for slave,standalone
            // Slave and standalone nodes compare each local address with the secondary host list.
            // Every match sets the host address, so the last match wins, and deviceId is not read
            // again, so an empty identity is also set for each match in turn.
            List<String> ips=new ArrayList<>();
            Device2[] slaves=backupSettings.getSecondaryList();
            if(slaves!=null && slaves.length>0){
                for(Device2 dd:slaves){
                    ips.add(dd.host);
                }
            }
            java.net.InetAddress[] addrs=CrossPlatformIpChangeMonitor.getAllNetAddrs();
            if(addrs!=null && addrs.length>0){
                for(java.net.InetAddress addr:addrs){
                    if(ips.contains(addr.getHostAddress())){
                        ServerMain.setHostAddress(addr.getHostAddress());
                        if(deviceId==null || deviceId.length()<1)
                            DeviceIdentity.set(addr.getHostAddress());
                    }
                }
            }
        }
        return  backupSettings;
    }

    /**
     * The parameter is unused; each call reads the store again and repeats the side effects of
     * loadMultiRedundancySettings.
     */
    public RedundancyStatus getRedundancyStatusFor(String unused) {
        return loadRedundancyStatus();
    }

    public BackupSettings2 getMultiRedundancySettingsFor(String unused) {
        return loadMultiRedundancySettings();
    }

    public RedundancyStatus getRs() {
        return loadRedundancyStatus();
    }

    /**
     * Returns its argument unchanged; nothing is stored.
     */
    public RedundancyStatus withRedundancyStatus(String unused, RedundancyStatus position) {
        return position;
    }

    /**
     * The key is TAG_REDUNDANCY followed by the given tag, for example "REDUNDANCYx" for the tag
     * "x".
     */
    public void setRedundancyValue(String tag, String data){
        settingsStore.saveSetting(TAG_REDUNDANCY+tag,data);
    }

    /**
     * A master-mode object with an empty primary id takes the id from ServerMain's current
     * settings, but only if those are also in master mode. The serialized text is written to the
     * store under this manager's key and mirrored to mrs_backup.txt. The console output with stack
     * traces only records who called this.
     */
    public BackupSettings2 saveMultiRedundancySettings(String unused, BackupSettings2 bs){
        if(bs.getMode() == 1 && (bs.getPrimaryId() == null || bs.getPrimaryId().isEmpty())) {
            System.out.println("{[(O)]}{[(O)]}{[(O)]} Primary ID WAS NULL NULL NULL \r\n"+ ThreadUtils.stackTraceOf(Thread.currentThread()));
            if(ServerMain.getMultiRedundancySettings().getMode() == 1) {
                String id = ServerMain.getMultiRedundancySettings().getPrimaryId();
                if(id != null && id.length()>0)
                    bs.setPrimaryId(id);
            }
        }
        if(bs.getMode() == 1) {
            System.out.println("{[(O)]}{[(O)]}{[(O)]} Mode was set to 1  \r\n"+ ThreadUtils.stackTraceOf(Thread.currentThread()));
        }
        String data=bs.serialize();
        settingsStore.saveSetting(getMultiRedundancyTag(),data);

        PrintWriter writer = null;
        try {
            // PrintWriter(String) creates or truncates the file. If the file cannot be opened, the
            // database write above stays and the error is ignored.
            writer = new PrintWriter(TAG_MRSBACKUP);
            writer.print(data);
            writer.close();
            System.out.println("///////////////////////////////////////////////////////////////////////////////////////////////////////////\r\n");

            if(bs.getMode() == 1)
                System.out.println("// Write mrs_backup.txt,Mode is Master                                                               //\r\n");
            else if(bs.getMode() == 2)
                System.out.println("// Write mrs_backup.txt,Mode is Slave                                                                //\r\n");
            else
                System.out.println("// Write mrs_backup.txt,Mode is StandAlone                                                           //\r\n");
            System.out.println("///////////////////////////////////////////////////////////////////////////////////////////////////////////\r\n");
            System.out.println(ThreadUtils.stackTraceOf(Thread.currentThread()));
        } catch (FileNotFoundException e) {

        }
        return bs;
    }
    @Subscribe
    public void onEvent(LastStatusEvent event){
        // Only a change from status 1 to status 2 reloads the settings; all other pairs are
        // ignored.
        if(event.getLastStatus() == 1 &&
                event.getCurrentStatus() == 2) {
            reloadSettings();
        }
    }

    /**
     * Not cached: every call reads and parses the store, and returns defaults when nothing is
     * stored.
     */
    public LogDbSettings loadLogDbSettings(){
        String s=settingsStore.getSetting(TAG_LOGDB);
        return (s!=null)?BeanFactory.parse(LogDbSettings.class, s):LogDbSettings.createDefault();
    }

    public LogDbSettings getLogDbSettingsFor(String token){
        return loadLogDbSettings();
    }

    public LogDbSettings getLogDbSettings(){
        return loadLogDbSettings();
    }


    /**
     * Persists the settings, tells ServerMain to reload them and always returns SUCCESS.
     */
    public ResultCode saveLogDbSettings(String sessionId, LogDbSettings settings) {
        String str=settings.serialize();
        settingsStore.saveSetting(TAG_LOGDB, str);
        ServerMain.reloadLogDbSettings();
        return ResultCode.SUCCESS;
    }

    private void saveManagerIdToDb( String managerId){
        settingsStore.saveSettingRecord(TAG_MANAGERID, managerId, false);
    }


    /**
     * Saves the id held in globalSettings, not the managerId field.
     */
    public void persistManagerId(){
        saveManagerIdToDb(globalSettings.getManagerId());
    }

    /**
     * Compares the database id with the raw file content without trimming, so a file whose content
     * differs only by a trailing newline is rewritten. A blank database id leaves the file
     * untouched.
     */
    public void syncManagerIdFile(){
        String dbId = settingsStore.getSetting(TAG_MANAGERID);
        if(StringUtils.isBlank(dbId)){
            logger.debug("Cannot find CCKM Manager id in database.");
        }else{
            String fileId=null;
            File file = new File(TAG_MANAGERIDFILE);
            try {
                fileId = FileUtils.readFileToString(file);
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(!dbId.equals(fileId)){
                String id=dbId;
                PrintWriter writer = null;
                try {
                    writer = new PrintWriter(TAG_MANAGERIDFILE);
                    writer.print(id);
                    writer.close();
                    logger.debug("New CCKM Manager Id is created as [{}].", id);
                    this.managerId=id;
                } catch (FileNotFoundException e) {
                    logger.debug("Creating CCKM Manager Id [{}] failed.", id);
                }
            }
        }
    }

    /**
     * Accepts only exactly 16 characters parsed as hex through BigInteger, keeping the low 64
     * bits. For example, "FFFFFFFFFFFFFFFF" gives -1. Null, any other length or non-hex text gives
     * 0, which callers treat as invalid, so "0000000000000000" also counts as no id.
     */
    private long parseHexManagerId(String s){
        long fileIdValue=0;
        if (s==null || s.length()!=16){
        }else {
            try {
                BigInteger bi = new BigInteger(s,16);
                fileIdValue = bi.longValue();
            } catch (NumberFormatException e) {}
        }
        return fileIdValue;
    }

    /**
     * A valid id file wins over the database, and the database wins over a new id. The database is
     * updated whenever its numeric value differs from the chosen id. The file is written only when
     * it held no valid id, even if the database supplied the id.
     */
    private String loadOrCreateManagerId(){
        String fileId=null;
        long fileIdValue=0;
        long dbIdValue=0;
        boolean doCreate=false;
        boolean doSave=false;
        File file = new File(TAG_MANAGERIDFILE);
        try {
            fileId = FileUtils.readFileToString(file);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        }
        if (fileId==null){
            logger.debug("{} file does not exists.", TAG_MANAGERIDFILE);
        }else if (StringUtils.isBlank(fileId)){
            logger.debug("CCKM Manager id is empty in {} file.", TAG_MANAGERIDFILE);
        }else{
            fileId=fileId.trim();
            fileIdValue=parseHexManagerId(fileId);
            if (fileIdValue==0) logger.debug("CCKM Manager id is invalid in {} file.", TAG_MANAGERIDFILE);
        }

        String dbId= this.settingsStore.getSetting(TAG_MANAGERID);
        if(dbId==null){
            logger.debug("Cannot find CCKM Manager id in database.");
        }else{
            dbId=dbId.trim();
            dbIdValue=parseHexManagerId(dbId);
            if (dbIdValue==0) logger.debug("CCKM Manager id is invalid in database.");
        }

        // An invalid file adopts the database id and marks the file to be rewritten.
        if (fileIdValue==0){
            fileIdValue=dbIdValue;
            fileId=dbId;
            doCreate=true;
        }

        // If both sources are invalid, the generator's id is used when it parses. Otherwise a
        // random long with its low 16 bits cleared is padded to 16 uppercase hex digits. For
        // example, 0x12345678ABCDEF01 becomes "12345678ABCD0000". The loop repeats only if the
        // upper 48 bits are all zero.
        if (fileIdValue==0){
            fileId=ManagerIdGenerator.generate();
            fileIdValue=parseHexManagerId(fileId);
            while (fileIdValue==0){
                Random random=new Random();
                fileIdValue=random.nextLong();
                fileIdValue &=0xffffffffffff0000L;
                fileId=StringUtils.leftPad(Long.toHexString(fileIdValue).toUpperCase(),16,'0');
            }
        }

        // Also true when the database has no id, since dbIdValue is then 0.
        if (dbIdValue!=fileIdValue) doSave=true;
        if (doSave){
            saveManagerIdToDb(fileId);
        }
        if (doCreate){
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(TAG_MANAGERIDFILE);
                writer.print(fileId);
                writer.close();
                logger.debug("New CCKM Manager Id is created as [{}].", fileId);
            } catch (FileNotFoundException e) {
                logger.debug("Creating CCKM Manager Id [{}] failed.", fileId);
            }
        }
        managerId=fileId;

        return fileId;
    }

    public String getManagerId(){
        return managerId;
    }

    /**
     * The defaults are used when nothing is stored; the cache is refreshed only when it is null or
     * a reload is required.
     */
    private DbEntry loadSecuritySettings(){
        if(securitySettings==null || ServerMain.isSettingsReloadRequired()){
            securitySettings=DbEntry.DEFAULT;
            String st=settingsStore.getSetting(TAG_SECURITY);
            if(st!=null){
                securitySettings=BeanFactory.parse(DbEntry.class,st);
            }
        }
        return securitySettings;
    }

    /**
     * Returns 1 when config is null or differs from the cached settings by ConfigBase.isEqual, and
     * 0 otherwise.
     */
    private int securityChanged(DbEntry config){
        DbEntry oldone= loadSecuritySettings();
        boolean applyAll=false;
        if(config==null){
            applyAll=true;
            config= oldone;
        }
        int diff=0;
        if(applyAll || !ConfigBase.isEqual(oldone,config))
            diff=1;
        return diff;
    }

    public DbEntry getSecuritySettingsFor(String token){
        DbEntry settings= loadSecuritySettings();
        return settings;
    }

    /**
     * Does nothing when nothing changed. Otherwise it persists and caches the settings. When
     * LockUser is false it also unlocks all users, skipping this if no UserManager exists. It then
     * queues a SecurityEvent carrying flag 1.
     */
    public void saveSecuritySettings(String sessionId, DbEntry ss){
        int flag=securityChanged(ss);
        if(flag!=0){
            settingsStore.saveSetting(TAG_SECURITY, ss.serialize());
            securitySettings=ss;
            if(!ss.LockUser){
                UserManager um=ServerMain.getUserManager();
                if(um!=null)
                    um.unlockUsers();
            }
            eventBus.enqueue(new SecurityEvent(sessionId,flag));
        }
    }
    /////////////////////////////////////////////////////////////////backup setting///////////////////////////////
    private BackupSettings loadBackupSettings(){
        // Same caching rule as the security settings, with BackupSettings.DEFAULT used when
        // nothing is stored.
        if(backupSettings ==null || ServerMain.isSettingsReloadRequired()){
            backupSettings = BackupSettings.DEFAULT;
            String st=settingsStore.getSetting(TAG_BACKUPSETTING);
            if(st!=null){
                backupSettings =BeanFactory.parse(BackupSettings.class,st);
            }
        }
        return backupSettings;
    }

    /**
     * Returns 1 for a null config or any difference from the cached settings, and 0 otherwise.
     */
    private int backupSettingsChanged(BackupSettings config){
        BackupSettings oldone= loadBackupSettings();
        boolean applyAll=false;
        if(config==null){
            applyAll=true;
            config= oldone;
        }
        int diff=0;
        if(applyAll || !ConfigBase.isEqual(oldone,config))
            diff=1;
        return diff;
    }

    public BackupSettings getBackupSettingsFor(String token){
        BackupSettings settings= loadBackupSettings();
        return settings;
    }

    public BackupSettings getBackupSetting(){
        return loadBackupSettings();
    }

    /**
     * Writes and caches the settings unconditionally, without an event; saveBackupSettings adds
     * the change check.
     */
    public void setBackupSettings(BackupSettings settings){
        settingsStore.saveSetting(TAG_BACKUPSETTING, settings.serialize());
        backupSettings =settings;
    }

    /**
     * Writes and dispatches BlankEvent 4130 to the session only when the settings changed; it
     * returns 1 in that case and 0 otherwise.
     */
    public int saveBackupSettings(String sessionId, BackupSettings ss){
        int flag=backupSettingsChanged(ss);
        if(flag!=0){
            this.setBackupSettings(ss);
            eventBus.dispatchForSession(new BlankEvent(4130),sessionId);
        }
        return flag;
    }
}
