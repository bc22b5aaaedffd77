/*
 * Holds one process-wide instance that owns the manager's services, starts them in a fixed order
 * through the Jetty lifecycle and stops them again. Static accessors hand these shared services to
 * the rest of the program, and most setters replace a service on that one instance. Startup exits
 * the process if no local address can be found or the HTTPS port conflicts. The class also runs
 * the daily log cleanup and backup, immediate and delayed shutdown, application restart, and the
 * working-mode switch that binds or releases the listening ports.
 */
package com.obterel.KX.manager.main;

import app.cache.CacheManager;
import app.daemon.BackupSettings2;
import app.daemon.DaemonParameters;
import app.daemon.DbEntry;
import app.daemon.GlobalSettings;
import app.daemon.LogDbSettings;
import app.daemon.ManagerSettings;
import app.daemon.WebConfig;
import app.db.BackupWriter;
import app.db.DbSession;
import app.db.DerbyDatabase;
import app.db.LogDatabase;
import app.db.VersionTable;
import app.devicedb.BaseDataAccess;
import app.devicedb.DerbyDataAccess;
import app.devicedb.ServiceException;
import app.event.AlertManager;
import app.event.ControlEvent;
import app.event.EventManager;
import app.event.TimedMessageEvent;
import app.manager.facade.ManagerApi;
import app.manager.facade.ManagerFacade;
import app.net.HostPortAddress;
import app.net.PortListenerService;
import app.net.SyncResponseWaiter;
import app.scheduler.ScheduleManager;
import app.scheduler.ScheduledTask;
import app.vm.VmManager;

import com.obterel.KX.manager.devices.ClientProxyRegistry;
import com.obterel.KX.manager.devices.ConnectionRegistry;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.FavoriteSorter;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.security.KeyStoreManager;
import com.obterel.KX.manager.security.PermissionManager;
import com.obterel.KX.manager.security.SecurityConfig;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.switches.SwitchManager;
import com.obterel.KX.manager.webserver.EmbeddedWebServer;

import notification.NotificationManager;
import preset.polling.PresetPollingManager;
import redundancy.Formatter;
import redundancy.Group;
import redundancy.RedundancyInitializer;
import redundancy.RedundancyManager;
import redundancy.ServerGroup;
import redundancy.SyncPeerInfo;
import redundancy.WorkingModeOff;
import app.user.User;
import app.user.UserManager;
import usercache.UserCache;
import usercache.UserCacheEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.thread.ShutdownThread;
import org.eclipse.jetty.util.thread.ThreadPool;

@SuppressWarnings("unused")
public class ServerMain extends AbstractLifeCycle {
	final static Logger logger = Log.getLogger(ServerMain.class);
	
	public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"; 
	
	/**
	 * Clock time given to ScheduledTask.create by scheduleDailyCleanup; LogCleanupTask runs at
	 * this time each day.
	 */
	private static final String DAILY_CLEANUP_TIME = "00:01";
	
	// upper bound of stored log entries, applied before the configured limits
	private static final int LOG_COUNT_LIMIT = 5000000; 
	
	/**
	 * Backup names start with this prefix followed by the firmware version, so older backups of
	 * the same version can be found and removed.
	 */
	private static final String BACKUP_FILE_PREFIX = "DailyBackup_V"; 
	
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat(DATE_TIME_PATTERN,
			Locale.US);
	
	/**
	 * Static pool with one thread per available processor, shared by every scheduleTask call;
	 * doStop shuts it down, and after that the executor rejects new tasks.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors());
    
	public static final int MODE_OFF = 0;
	public static final int MODE_ON = 1;
	public static final int MODE_STANDBY = 2;
	public static final int MODE_SLAVE = 4;
	
	/**
	 * Set to 1 once doStart has started its services and to 4 in doStop.
	 */
	private static int restartCount=0;

	/**
	 * Longest time, in milliseconds, that exitApplication waits for pending e-mail before ending
	 * the process.
	 */
	public static final long SHUTDOWN_WAIT_MILLIS = 20000;

	public static SyncResponseWaiter responseWaiter;
		
	/**
	 * Created on the first scheduleDailyCleanup call and reused afterwards, so repeated calls
	 * start the same task again rather than adding another one.
	 */
	private static ScheduledTask dailyCleanupTask = null;
			
	public static void startDatabaseService(){
		getInstance().logStore.start();
	}
	
	/**
	 * Starts the singleton through the lifecycle, which calls doStart; any startup exception
	 * prints its stack trace and ends the process with status -1.
	 */
	public static void startServer() {		

        try
        {
        	getInstance().start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(-1);
        }
	}

	@Override
	protected void doStart()
	{
		// getLocalAddress falls back to the wildcard address, so this exits only when even that
		// lookup fails.
		if (getLocalAddress() == null) {
			logger.warn("Cannot get local ip address.");
			System.exit(-1);
		}
		RedundancyInitializer.initialize();
		logStore.start();
		messageBus.start();
		alertManager.init();
		databaseService.init();
		platformService.start();
		deviceManager.initServices();
		securityConfig.init();
		userRegistry.init();
		authenticator.initialize();
		sessionRegistry.init();
		connectionRegistry.start();
		scheduleManager.init();
		pollingManager.init();
		portManager.checkPorts();
		// A conflict ends the process before Derby, the server group, switches, caches or
		// licensing are started.
		if (portManager.isHttpsConflict()) {
			logger.warn("HTTPS port Conflict!!!, Service STOP.");
			System.exit(-1);
		}
		DerbyDatabase.setPort(portManager.getDerbyPort());
		backupManager.init();
		serverGroup.reinitialize();
		switchManager.init();
		vmManager.start();
		sessionCache.initialize();
		licenseManager.init();
		autoRestartManager.startRestartSchedule();
		ShutdownThread.register(new LifeCycle[] {this});
		setRestartCount(1);
		// On first use this picks the standby or the default platform implementation from the
		// restart-pending flag, then refreshes it.
		ServiceFacade.startService();
		// A fresh log store has no timestamp; seeding "0" means later reads return a value.
		if (getDatabaseTimestamp() == null) {
			setDatabaseTimestamp("0");
		}
		overview.init();
	}
	
	/**
	 * Creates the task lazily and then starts it; after cancelDailyCleanup, a new call restarts
	 * the same task object.
	 */
	public static void scheduleDailyCleanup(){
		if(dailyCleanupTask == null)
			dailyCleanupTask =  ScheduledTask.create(DAILY_CLEANUP_TIME, new LogCleanupTask());
		dailyCleanupTask.start();
	}
	
	/**
	 * Does nothing if scheduleDailyCleanup was never called.
	 */
	public static void cancelDailyCleanup(){
		if(dailyCleanupTask != null)
			dailyCleanupTask.stop();
	}
	
	/**
	 * Trims logs in three passes: the hard cap, then the configured count, then the configured age
	 * in days. A value of -1 turns a pass off. Each pass catches its own ServiceException, so a
	 * failing pass does not stop the later ones, and the control event is posted in every case.
	 * For example, with maxLogCount 1000 and maxLogDays -1, logs are cut to 5000000 and then to
	 * 1000, and no age pass runs.
	 */
	public static void cleanupLogs(){
		
		LogDbSettings logSettings = getLogDbSettings();
		
		 try {
			getLogStore().keepLogRecords(LOG_COUNT_LIMIT);
		} catch (ServiceException e2) {
			e2.printStackTrace();
		}	 
    	
		 if(logSettings.maxLogCount != -1){
			 try {
					getLogStore().keepLogRecords(logSettings.maxLogCount);
				} catch (ServiceException e2) {
					e2.printStackTrace();
				}
		 }
		 if(logSettings.maxLogDays != -1){
			 try {
					getLogStore().keepLogsForDays(logSettings.maxLogDays);
				} catch (ServiceException e1) {
					e1.printStackTrace();
				}
		 }
		 
		 getMessageBus().onControlEvent(new ControlEvent(4243));

	}
	
	/**
	 * Writes the configuration and log databases into one file. The name is the prefix, the
	 * firmware version, an underscore, a yyyyMMddHHmmss timestamp and .conf. It then deletes every
	 * other backup of the same version in the folder, so only the newest one remains. Backups of
	 * other versions are left in place.
	 */
	public static void performFullDbBackup(){
		logger.debug(" doFullDBBackup start .....");
    	
    	SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
    	
    	String backupFolder = ServerMain.getDatabaseService().getBackupSetting().getPath();
    	
    	File backupFolderFile = new File(backupFolder);
    	// mkdir creates only the last path level; if it cannot, opening the stream below fails and
    	// the catch reports it.
    	if(!backupFolderFile.exists() || !backupFolderFile.isDirectory()){
    		backupFolderFile.mkdir();
    	}
    	
    	@SuppressWarnings("static-access")
    	String fwVersion = ServerMain.getWebConfig().getVersion();
    	
    	String filename = BACKUP_FILE_PREFIX + fwVersion + "_" + format.format(Calendar.getInstance().getTime()) + ".conf";
    	
    	BackupWriter w = BackupWriter.getInstance();
    	DerbyDatabase db = null;
    	DbSession logDatabase = null;
		try
		{
			// including config db and log db
			try (FileOutputStream fileStream = new FileOutputStream(backupFolder + File.separator + filename))
			{
			// The current database instances are captured here so they can be installed again
			// after the writer has used them.
			db = DerbyDatabase.getInstanceHolder();
			logDatabase = LogDatabase.getDefaultDb();
			
			w.write(db, logDatabase, fileStream, fwVersion, "");
			}
			
			//only save one file in the folder
			File backupFolderFile2 = new File(backupFolder);
			File[] dbFiles = backupFolderFile2.listFiles();
			if(dbFiles != null)
			{
				for (File file : dbFiles)
				{
					// Files are matched on prefix plus version, and the file just written is
					// excluded; a failure before this loop leaves the older backups in place.
					if(!file.isDirectory() && file.getName().startsWith(BACKUP_FILE_PREFIX + fwVersion) && !file.getName().equals(filename))

					{
						file.delete();
					}
				}
			}
			
		}
		catch (SQLException e1)
		{
			System.err.println(" doFullDBBackup failed! --11");
		}
		catch(Exception e2)
		{
			System.err.println(" doFullDBBackup failed! --22 "+e2.getMessage());
		}
		
		// Runs whether or not the backup succeeded, and puts back the database and log database
		// instances taken before the write.
		if(db != null)
		{
			DerbyDatabase.setInstance(db);
		}
		if(logDatabase != null)
		{
			LogDatabase.setDefaultDb(logDatabase);
		}
		
		logger.debug(" doFullDBBackup Finish .....");

	}

	@Override
    protected void doStop()
    {
		
		// This is shutting down
		scheduler.shutdown();
		
		AlertManager.disposeEmail();
		for (Runnable i : getInstance().stopHooks)
		{
			i.run();
		}
		
		platformService.stop();
		
		setRestartCount(4);
		
		pollingManager.shutdown();
		
		messageBus.stopDispatchThread();

		logStore.shutdown();
    }

	/**
	 * Runs evt once after delayMillis on the shared pool; the returned future can cancel it before
	 * it runs.
	 */
	public static ScheduledFuture<?> scheduleTask(Runnable evt, long delayMillis) {
		return scheduler.schedule(evt, delayMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Compares only the time of day (hour, minute, second and, unless ignored, millisecond) in the
	 * default time zone; the calendar dates are ignored. The same object or two nulls count as
	 * equal, and a single null does not. For example, 08:00:00.250 and 08:00:00.900 on different
	 * days give true with ignoreMillis and false without it.
	 */
	public static boolean isSameTime(Date date1, Date date2, boolean ignoreMillis) {
		boolean isSame = (date1 == date2);
		if (!isSame) {
			if (date1 == null) {
				isSame = (date2 == null);
			} else if ((date2 != null)) {
				Calendar cal1 = Calendar.getInstance();
				Calendar cal2 = Calendar.getInstance();;
				cal1.setTime(date1);
				int h1 = cal1.get(Calendar.HOUR_OF_DAY);
				int m1 = cal1.get(Calendar.MINUTE);
				int s1 = cal1.get(Calendar.SECOND);
				int ms1 = cal1.get(Calendar.MILLISECOND);
				cal2.setTime(date2);
				int h2 = cal2.get(Calendar.HOUR_OF_DAY);
				int m2 = cal2.get(Calendar.MINUTE);
				int s2 = cal2.get(Calendar.SECOND);
				int ms2 = cal2.get(Calendar.MILLISECOND);
				isSame = (h1 == h2 && m1 == m2 && s1 == s2 && (ignoreMillis || ms1 == ms2));
			}
		}
		return isSame;
	}
	
	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile ServerMain instance = null;

	/**
	 * The first call builds the singleton, so every field initializer runs then, including those
	 * that fetch services from other singletons.
	 */
	public static ServerMain getInstance() {
		if (null == instance) {
			synchronized (ServerMain.class) {
				if (null == instance) {
					instance = new ServerMain();
				}
			}
		}
		return instance;
	}

	/**
	 * Runnables registered through addStopHook; doStop runs each of them once.
	 */
	private List<Runnable> stopHooks = new ArrayList<Runnable>();

	private PortListenerService lifecycleManager;

	private EmbeddedWebServer webServer;

	private ThreadPool threadPool;

	private ManagerSettings databaseService = new ManagerSettings();

	private CacheManager sessionCache = new CacheManager();
	
	private BaseDataAccess logStore = new DerbyDataAccess();

	private ConnectionRegistry connectionRegistry = new ConnectionRegistry();

	private KxSessionManager sessionManager= null;

	private LoginService loginService = null;

	private UserManager userRegistry = new UserManager();
	
	private SwitchManager switchManager = new SwitchManager();

	private DeviceManager deviceManager = new DeviceManager();

	private VmManager vmManager = new VmManager();
	
	private EventManager messageBus = new EventManager();
	
	private SecurityConfig securityConfig = new SecurityConfig();

	private Authenticator2 authenticator = new PermissionManager();

	private ConnectionManager sessionRegistry = new ConnectionManager();
	
	private ManagerApi workingModeState = null;
	
	private KeyStoreManager encryptionService = KeyStoreManager.getInstance();
	
	/**
	 * Fetched from ServiceFacade while the singleton is built; if no implementation has been
	 * chosen yet, the restart-pending flag at that moment decides between standby and default.
	 */
	private LicenseSource platformService = ServiceFacade.getPlatform();

	private ServerGroup serverGroup = ServerGroup.getInstance();

	private ScheduleManager scheduleManager = new ScheduleManager();

	private PresetPollingManager pollingManager = new PresetPollingManager();

	private BackupManager backupManager = new BackupManager();

	private AutoRestartManager autoRestartManager = new AutoRestartManager();

	private ClientProxyRegistry clientProxyRegistry = new ClientProxyRegistry();

	private PortManager portManager = new PortManager();

	private FavoriteSorter favoriteSorter = new FavoriteSorter();

	private Group selfManager = null;
	
    private String bindAddress;

	private static boolean restartPending=false;

	private static String version = "2.5.245-01";

	/**
	 * Starts as SYSTEM_UNAVAILABLE and becomes available only when setSystemStatus receives
	 * SUCCESS.
	 */
	private AtomicLong systemStatus = new AtomicLong(ResultCode.SYSTEM_UNAVAILABLE.getValue());
	
	public static boolean isRestartPending(){
		return restartPending;
	}

	private static String[] defaultScopes =  new String[] {"all"};

	public static final int MAX_SESSIONS = 15;
	
	public final static boolean DEVELOPMENT_MODE = false;
	public static boolean shuttingDown = false;

	private Overview overview = new Overview();
	
	private LicenseManager licenseManager = LicenseManager.getInstance();
	
	private NotificationManager alertManager = new NotificationManager();
	
	
	/**
	 * Starts at -1 so the first missing address is always reported; after that, at most one report
	 * is printed per network change sequence.
	 */
	private final static AtomicLong lastNetworkChangeSequence = new AtomicLong(-1);

	public static int getRestartCount()
	{
		return restartCount;
	}
	
	public static void setRestartCount(int _restartCount)
	{
		restartCount = _restartCount;
	}
	
	public static GlobalSettings getGlobalSettings()
	{
		return getInstance().databaseService.getGlobalSettings();
	}
	
	/**
	 * Maps the anonymous user id from global settings to a user name, or to null when no such user
	 * exists.
	 */
	public static String getAnonymousUserName()
	{
		GlobalSettings globalSettings = getGlobalSettings();
		String userId = globalSettings.getAnonymousUserId();
		User user = getInstance().userRegistry.findUser(null, userId);
		return user == null ? null : user.getName(); 
	}

	public static int getCliMode()
	{
		return getGlobalSettings().getCliMode();
	}

	/**
	 * Caches the web server's pool on the first call made after a web server is set; before that
	 * it returns null.
	 */
	private ThreadPool resolveThreadPool() {
		if (threadPool == null && webServer != null) {
			threadPool = webServer.getThreadPool();
		}
		return threadPool;
	}
	
	public static ThreadPool getThreadPool() {
		return getInstance().resolveThreadPool();
	}
	
	/**
	 * Returns false without running the task when no pool exists yet; otherwise returns the pool's
	 * own dispatch result.
	 */
	public static boolean dispatchTask(Runnable task) {
		ThreadPool pool = ServerMain.getThreadPool();
		return pool != null ? pool.dispatch(task) : false;
	}
	
	/**
	 * Runs exitApplication on the calling thread, including its wait for pending e-mail.
	 */
	public static void shutdownNow() {
		scheduleShutdown(0);
	}

	/**
	 * Closes the instance listener, waits a limited time for pending e-mail
	 * logs and then exits the application.
	 */
	static void exitApplication() {
		System.err.printf("Closing instance listener, then exit%n");
        InstanceListener.close();
        
        final long startTime = System.currentTimeMillis();
        
        // Checks once a second until no e-mail is pending or SHUTDOWN_WAIT_MILLIS has passed; an
        // interrupt only cuts one sleep short.
        while (AlertManager.hasPendingEmails() && System.currentTimeMillis() - startTime < SHUTDOWN_WAIT_MILLIS) {
	        	logger.debug("Waiting Email log to complete...");
	        	try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
        }
        // Ends the java process
        System.exit(0);
	}
	
	/**
	 * A delay of 0 exits on the calling thread; any other delay, in milliseconds, runs
	 * exitApplication from a new timer thread named Shutdown_Timer.
	 */
	public static void scheduleShutdown(int delay) {
		if (delay == 0) {
			exitApplication();
		} else {
			Timer shutdownTimer = new Timer("Shutdown_Timer");
			shutdownTimer.schedule(new ShutdownTimerTask(shutdownTimer), delay);
		}
	}

	/**
	 * Restarts the application only, with no session to notify and the minimum delay of 10000 ms.
	 */
	public static ResultCode restartApplication() {
		return performRestart(null, 10000, true);
	}
	
	/**
	 * Restarts the application, or notifies the session and schedules a
	 * shutdown when not restarting the application only.
	 */		
	public static ResultCode performRestart(String sessionID, int delay, boolean appOnly)
	{
		// Delays under 10000 ms are raised to 10000, so a request for 3000 waits 10 seconds.
		if (delay < 10000)
		{
			delay = 10000;
		}
		
		final boolean flag = appOnly;
		
		// The message is queued for sessionID before the shutdown timer is set.
		if (!flag)
		{
			TimedMessageEvent message = new TimedMessageEvent(flag, delay);
			ServerMain.getMessageBus().enqueueForSession(message, sessionID);
			ServerMain.scheduleShutdown(delay);
		}
		else
		{
			try {
				ManagerMain.restart(null, delay);
			} catch (IOException e) {
				e.printStackTrace();
				// Only an IOException from ManagerMain.restart produces an error result; the
				// shutdown branch always returns SUCCESS.
				return ResultCode.RESTART_APPLICATION_ERROR;
			}
		}
		return ResultCode.SUCCESS;
	}
	
	
	public static void setRestartPending(boolean pending){
		restartPending = pending;
	}
	
	public static ServerGroup getServerGroup() {
		return getInstance().serverGroup;
	}
	
	public static PortManager getPortManager() {
		return getInstance().portManager;
	}
	
	public static Group getSelfManager() {
		return getInstance().selfManager;
	}
	
	public static BackupSettings2 getBackupSettings()
	{
		return ServerMain.getDatabaseService().getMultiRedundancySettingsFor(null);
	}
	
	public static LogDbSettings getLogDbSettings()
	{
		return ServerMain.getDatabaseService().getLogDbSettings();
	}
	
	/**
	 * Builds the descriptor for this server from the local address and device interface port, the
	 * manager name, id and description in global settings, and the redundancy mode from the
	 * server group. It is marked as self and powered on, and carries the firmware version and all
	 * local IPs.
	 */
	private Group createSelfManager(GlobalSettings globalSettings) {
		String localHostAddress = getLocalHostAddress();
		int devicePort = getDeviceInterfacePort();
		HostPortAddress address = new HostPortAddress(localHostAddress, devicePort);
		
		String name = globalSettings.getManagerName();
		String identifier = globalSettings.getManagerId();
        String description = globalSettings.getManagerDescription();
        selfManager = Group.create(getServerGroup().getRedundancySettings().getMode(), identifier, name, description, address);
        selfManager.setSelf(true);
        WebConfig webConfig = getWebConfig();
        selfManager.setFwVersion(webConfig.getVersion());
        selfManager.setAllIPs(ServerMain.getAllLocalAddressStrings());
        selfManager.setPowerOn(true);
        return selfManager;
	}
	
	/**
	 * Replaces any earlier descriptor; until this runs, getSelfManager returns null and the isSelf
	 * checks report working and standalone.
	 */
	public static Group initSelfManager() {
		GlobalSettings globalSettings = ServerMain.getGlobalSettings();
		ServerMain instance = getInstance();
		instance.selfManager = instance.createSelfManager(globalSettings);
		return instance.selfManager;
	}

	/**
	 * Is the current server in 'Working' (fully controlling) mode
	 * 
	 * @return if the working mode is engaged
	 */
	public static boolean isSelfWorking() {
		Group selfManager = getSelfManager();
		return selfManager == null ? true : selfManager.isWorking();
	}

	/**
	 * Is the current server in 'Standby' (not fully controlling) mode
	 * 
	 * @return if the working mode is 'Standby'
	 */
	public static boolean isSelfStandby() {
		Group selfManager = getSelfManager();
		return selfManager == null ? false : selfManager.isStandby();
	}

	/**
	 * Is the current server in 'Slave' (not fully controlling) mode
	 * 
	 * @return if the working mode is 'Slave'
	 */
	public static boolean isSelfSlave() {
		Group selfManager = getSelfManager();
		return selfManager == null ? false : selfManager.isSlave();
	}
	
	/**
	 * Is the current server in 'Standalone' mode
	 * 
	 * @return if the working mode is 'Standalone'
	 */
	public static boolean isSelfStandalone() {
		Group selfManager = getSelfManager();
		return selfManager == null ? true : selfManager.isStandalone();
	}
	
	/**
	 * Activates or deactivates the working mode based on flag.
	 * 
	 * @param flag - if true, activate. false, deactivate.
	 */
	public static void switchWorkingMode(boolean flag) {
		// The manager API is replaced before the ports are started or shut down; turning the mode
		// on also starts a remote device scan.
		if (flag) {
			getInstance().setManagerApi(new ManagerFacade());
			activateWorkingMode();
			DeviceManager.scanRemote("switchWorkingMode");
		} else {
			getInstance().setManagerApi(new WorkingModeOff());
			deactivateWorkingMode();
		}
	}
	
	/**
	 * Sets the workingModeState to the given state.
	 * 
	 * @param state - Intended workingModeState
	 */
	private void setManagerApi(ManagerApi state) {
		workingModeState = state;
	}
	
	/**
	 * Sets the lifecycle manager instance to use in the rest of the application.
	 * 
	 * @param lifecycleManager
	 */
	public static void setLifecycleManager(PortListenerService lifecycleManager) {
		getInstance().lifecycleManager = lifecycleManager;
	}
	
	/**
	 * Returns the lifecycle manager instance of this application.
	 * 
	 * @return The lifecycle manager instance declared in ServerMain.
	 */
	public static PortListenerService getLifecycleManager() {
		return getInstance().lifecycleManager;
	}
	
	/**
	 * Attempts to activate the port manager.
	 */
	public static void activateWorkingMode() {
		// Any exception, including one caused by a lifecycle manager that was never set, is
		// printed and not rethrown.
		try {
			ServerMain.getLifecycleManager().startPortsSafely();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deactivates the port manager.
	 */
	public static void deactivateWorkingMode() {
		try {
			ServerMain.getLifecycleManager().shutdownPorts();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read from the log store under the key Timestamp; doStart seeds it with "0" when it is
	 * missing.
	 */
	public static String getDatabaseTimestamp() {
		return ServerMain.getLogStore().getSetting("Timestamp");
	}
	
	public static void setDatabaseTimestamp(String timestamp) {
		logger.debug("database timestamp is set to global {}", Formatter.formatTimestamp(timestamp));
		ServerMain.getLogStore().saveSetting("Timestamp", timestamp);
	}
	 
	/**
	 * Only a platform status of 0 maps to SUCCESS.
	 */
	public static ResultCode checkPlatform(String info){
		if(getInstance().platformService.getStatus()==0)
			return	ResultCode.SUCCESS;
		else
			return ResultCode.FAIL;
		
	}
	public static Overview getOverview(String userName) {
		return getInstance().overview;
	}
	public static LicenseManager getLicenseManager() {
		return getInstance().licenseManager;
	}
	
	/**
	 * Calls init on the shared sorter every time, before returning it.
	 */
	public static FavoriteSorter getFavoriteSorter() {
		FavoriteSorter favoriteSorter = getInstance().favoriteSorter;
		favoriteSorter.init();
		return favoriteSorter;
	}
	
	private static String lastError = "";

	public static DbEntry getDbEntry(String dbName) {
		return ServerMain.getDatabaseService().getSecuritySettingsFor(dbName);
	}

	/**
	 * Static cache, separate from the singleton, used by the user lookup methods below.
	 */
	public static UserCache userCache = new UserCache();

	public static void removeUser(String userName) {
		userCache.remove(userName);
	}

	public static boolean containsUser(String userName) {
		return userCache.contains(userName);
	}

	public static UserCacheEntry getUser(String userName) {
		return userCache.get(userName);
	}

	public static HashMap<String, UserCacheEntry> getUserMap() {
		return userCache.getAll();
	}

	public static boolean registerUser(GlobalSettings globalSettings) {
		return userCache.register(globalSettings);
	}
	
	public static SwitchManager getSwitchManager() 
	{
		return getInstance().switchManager;
	}
	
	public static VmManager getVmManager() 
	{
		return getInstance().vmManager;
	}
	
	public static NotificationManager getAlertManager()
	{
		return getInstance().alertManager;
	}
	
	public static void setAlertManager(NotificationManager manager)
	{
		getInstance().alertManager = manager;
	}

	/**
	 * Any value other than SUCCESS is stored as SYSTEM_UNAVAILABLE and ends every session, so the
	 * session manager must be set by then.
	 */
	public static void setSystemStatus(int systemStatus) {
		if (systemStatus == ResultCode.SUCCESS.getValue()) {
			getInstance().systemStatus.set(systemStatus);
		} else {
			getInstance().systemStatus.set(ResultCode.SYSTEM_UNAVAILABLE.getValue());
			getInstance().sessionManager.killAllSessions(ResultCode.SYSTEM_UNAVAILABLE.getValue());
		}
	}
	
	/**
	 * Fills a new peer info from the server group with the address bytes of networkInterfaceIP,
	 * or of the local address when that argument is null. An unresolvable name or a missing local
	 * address gives four zero bytes.
	 */
	public SyncPeerInfo buildAddressInfo(String networkInterfaceIP){
		
		SyncPeerInfo addressInfo = serverGroup.buildDeviceInfo();
		
		if (networkInterfaceIP == null) {
			InetAddress address = getLocalAddress();
			if (address == null) {
				addressInfo.ipAddr = new byte[] {(byte)0, (byte)0, (byte)0, (byte)0};
			} else {
				addressInfo.ipAddr = address.getAddress();
			}
		} else {
			try {
				addressInfo.ipAddr = InetAddress.getByName(networkInterfaceIP).getAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				addressInfo.ipAddr = new byte[] {(byte)0, (byte)0, (byte)0, (byte)0};
			}
		}
		return addressInfo;
	}
	
	public static SyncPeerInfo getAddressInfo(String localIp) {
		return getInstance().buildAddressInfo(localIp);
	}

	public static String getVersion() {
		return version;
	}
	
	public static String getLocalHostAddress() {
        return getLocalAddress().getHostAddress();
    }
	
	/**
	 * Takes the first host address for the configured bind address. If there is none, it prints a
	 * notice at most once per network change and returns the wildcard address, so callers get null
	 * only if that lookup fails.
	 */
	public static InetAddress getLocalAddress() {
		InetAddress localHostAddr = CrossPlatformIpChangeMonitor.getFirstHostAddr(getInstance().bindAddress);

		if (localHostAddr == null) {
			CrossPlatformIpChangeMonitor instance = CrossPlatformIpChangeMonitor.getInstance();
			long networkChangeSequence = instance.getNetworkChangeSequence();
			// report a missing address only once per network change
			if (lastNetworkChangeSequence.getAndSet(networkChangeSequence) != networkChangeSequence) {
				System.out.println("Get localAddr was null");
			}

			try {
				localHostAddr = InetAddress.getByName("0.0.0.0");
			} catch (Exception e) {
			}
		}

		return localHostAddr;
	}

	public static InetAddress[] getAllLocalAddresses() {
		return CrossPlatformIpChangeMonitor.getAllNetAddrs();
	}
	
	/**
	 * Text forms in the same order as getAllLocalAddresses.
	 */
	public static String[] getAllLocalAddressStrings() {
		InetAddress[] addresses = getAllLocalAddresses();
		String[] hostAddresses = new String[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			hostAddresses[i] = addresses[i].getHostAddress();
		}
		return hostAddresses;
	}
	
	public static int getDeviceInterfacePort() {
		return ServerMain.getWebConfig().getDeviceInterfacePort();
	}
	
	public static WebConfig getWebConfig()
	{
		return getInstance().databaseService.getWebConfig();
	}
	
	/**
	 * Lists frames outermost first, each as class.method() followed directly by the line number
	 * and CRLF; any failure gives an empty string.
	 */
	public static String getStackTraceOf(Thread thread){
		String stackTrace = "";
		try{
			StackTraceElement[] stacks = thread.getStackTrace();
			for(int i = stacks.length - 1; i >= 0; i--){
				stackTrace +=stacks[i].getClassName() + "."
						+ stacks[i].getMethodName() + "()"
						+ stacks[i].getLineNumber() + "\r\n"; 
			}
		}catch(Exception e){
			stackTrace = "";
		}finally{
			return stackTrace;
		}
	}
	
	/**
	 * Uses the port of the manager registered for ipAddress when that port is positive; otherwise,
	 * or when no such manager exists, it falls back to the server listen port in web config.
	 */
	public static int getListenPort(String ipAddress){
		int port = -1;
		ServerGroup managers = ServerMain.getServerGroup();
		if(managers!=null){
			RedundancyManager manager = managers.getManagerByHost(ipAddress);
			if(manager!=null)
				port = manager.getPort();
		}
		if(port <= 0)
			port = ServerMain.getWebConfig().getServerListenPort();
		return port;
	}
	
	public void setSessionRegistry(ConnectionManager sessionManager)
	{
		this.sessionRegistry = sessionManager;
	}

	public static ConnectionManager getSessionRegistry() 
	{	
		return getInstance().sessionRegistry;
	}

	/**
	 * Adds the user registry as a listener on the session manager, which must already be set.
	 */
	private void addSessionListener() 
	{
		getSessionManager().addEventListener(getUserRegistry());
	}
	
	public static void registerSessionListener()
	{
		ServerMain.getInstance().addSessionListener();
	}

	public static ManagerSettings getDatabaseService() {
		return getInstance().databaseService;
	}

	public static CacheManager getSessionCache()
	{
		return getInstance().sessionCache;
	}
	
	public static LoginService getLoginService()
	{
		return getInstance().loginService;
	}
	
	public static void setLoginService(LoginService loginService)
	{
		getInstance().loginService = loginService;
	}

	@SuppressWarnings("deprecation")
	public static UserManager getUserRegistry()
	{
		return getInstance().userRegistry; 
	}
	
	@SuppressWarnings("deprecation")
	public static void setUserRegistry(UserManager userRegistry)
	{
		 getInstance().userRegistry = userRegistry; 
	}
	
	public static DeviceManager getDeviceManager() 
	{
		return getInstance().deviceManager;
	}
	
	public static void setDeviceManager(DeviceManager deviceManager) 
	{
		getInstance().deviceManager = deviceManager;
	}
	
	
	
	public static EventManager getMessageBus() {
		return getInstance().messageBus;
	}
	
	public static Authenticator2 getAuthenticator() 
	{
		return getInstance().authenticator;
	}
	
	public static void setAuthenticator(Authenticator2 authenticator) 
	{
		getInstance().authenticator = authenticator;
	}
	
	public static void addStopHook(Runnable thread)
	{
		getInstance().stopHooks.add(thread);
	}
	
	public static List<String> createStringList(){
		return new ArrayList<String>();
	}

	public static BaseDataAccess getLogStore() {
		return getInstance().logStore;
	}

	public static void setLogStore(BaseDataAccess _logStore) {
		getInstance().logStore = _logStore;
	}

	public static ConnectionRegistry getConnectionRegistry() {
		return getInstance().connectionRegistry;
	}

	public static void setConnectionRegistry(ConnectionRegistry connectionRegistry) {
		getInstance().connectionRegistry = connectionRegistry;
	}

	public static KxSessionManager getSessionManager() {
		return getInstance().sessionManager;
	}

	public static void setSessionManager(KxSessionManager mySessionManager) {
		getInstance().sessionManager = mySessionManager;
	}

	public static SecurityConfig getSecurityConfig() {
		return getInstance().securityConfig;
	}

	public static void setSecurityConfig(SecurityConfig securityConfig) {
		getInstance().securityConfig = securityConfig;
	}
	
	public static ManagerApi getWorkingModeState() {
		return getInstance().workingModeState;
	}
	
	public static EmbeddedWebServer getWebServer() {
		return getInstance().webServer;
	}
	
	public static void setWebServer(EmbeddedWebServer server) {
		getInstance().webServer = server;
	}
	
	public static KeyStoreManager getEncryptionService() {
		return getInstance().encryptionService;
	}
	
	public static LicenseSource getPlatformService() {
		return getInstance().platformService;
	}

	public static boolean isPlatformReady() {
		return getInstance().platformService.isReady();
	}

	public static ScheduleManager getTaskScheduler() {
		return getInstance().scheduleManager;
	}

	public static PresetPollingManager getPollingManager() {
		return getInstance().pollingManager;
	}

	public static BackupManager getBackupManager() {
		return getInstance().backupManager;
	}

	public static AutoRestartManager getAutoRestartManager() {
		return getInstance().autoRestartManager;
	}

	public static ClientProxyRegistry getClientProxyRegistry() {
		return getInstance().clientProxyRegistry;
	}

	/**
	 * Any nonzero value from the debug setting is returned instead of the stored status.
	 */
	public static int getSystemStatus() {
		// a debug setting can override the reported status
		int testResult = DaemonParameters.putInt("debug_settings", "system_unavailable", 0);
		if (testResult != 0) return testResult;
		return getInstance().systemStatus.intValue();
	}
	
	/**
	 * getLocalAddress uses this value to choose which host address to report.
	 */
	public static void setBindAddress(String bindAddr) {
        getInstance().bindAddress = bindAddr;
    }

	/**
	 * 2 while a backup restore is being written into the store, 1 after a failed restore; see
	 * isSettingsReloadRequired.
	 */
	private static int restoreState = 0;

	/**
	 * Last group-active state (this server working) applied to the working mode; null until the
	 * device ports exist.
	 */
	private static Boolean groupActive = null;

	public static void setRestoreState(int state) {
		restoreState = state;
	}

	/**
	 * Cached settings must be read from the store again while a restore is writing it, and on a
	 * standby server, whose store is replicated from the working one.
	 */
	public static boolean isSettingsReloadRequired() {
		return restoreState == 2 || isSelfStandby();
	}

	/**
	 * Carries reloaded global settings into the self manager descriptor once it exists. The
	 * descriptor itself stays, as the server group holds it and sets its status.
	 */
	public static void applyGlobalSettings(GlobalSettings globalSettings) {
		Group self = getInstance().selfManager;
		if (self != null) {
			self.setName(globalSettings.getManagerName());
			self.setDescription(globalSettings.getManagerDescription());
		}
	}

	/**
	 * New log limits take effect at once instead of at the next daily cleanup.
	 */
	public static void reloadLogDbSettings() {
		execute(new LogCleanupTask());
	}

	public static void execute(Runnable task) {
		scheduler.execute(task);
	}

	public static ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	public static ResultCode scheduleRestart(String sessionID, int delay, boolean appOnly) {
		return performRestart(sessionID, delay, appOnly);
	}

	public static void setHostAddress(String hostAddress) {
		setBindAddress(hostAddress);
	}

	public static void setServerStatus(int status) {
		setSystemStatus(status);
	}

	/**
	 * Stored in the settings store; a "0" asks the next start to begin as a fresh, non-working
	 * member.
	 */
	public static void setStartupFlag(String flag) {
		getLogStore().saveSetting("STARTUPFLAG", flag);
	}

	/**
	 * A change of the group's active state switches the working mode once the device ports exist.
	 */
	public static synchronized void setGroupActive(boolean active) {
		if (getLifecycleManager() == null || Boolean.valueOf(active).equals(groupActive))
			return;
		groupActive = active;
		switchWorkingMode(active);
	}

	/**
	 * MODE_ON while this server is working, MODE_STANDBY or MODE_SLAVE otherwise.
	 */
	public static int getSystemMode() {
		if (isSelfSlave())
			return MODE_SLAVE;
		if (isSelfStandby())
			return MODE_STANDBY;
		return isSelfWorking() ? MODE_ON : MODE_OFF;
	}

	public static int getDefaultMode() {
		return getSystemMode();
	}

	public static int getCliLoginState() {
		return getCliMode();
	}

	public static boolean isExtendedModel() {
		return DaemonParameters.putInt("system_settings", "extended_model", 0) != 0;
	}

	/**
	 * Schema version of the configuration database; peers must match it to replicate.
	 */
	public static String getDbVersion() {
		return VersionTable.TABLE.appVersion;
	}

	public static String getVersion2() {
		return getDbVersion();
	}

	public static int getPort(String host) {
		return getListenPort(host);
	}

	/**
	 * The self descriptor is built on first use, so the server group can register it while it
	 * starts.
	 */
	public static Group getLocalServer() {
		Group self = getSelfManager();
		return self != null ? self : initSelfManager();
	}

	public static Group getGlobalSelf() {
		return getSelfManager();
	}

	public static BackupSettings2 getRedundancySettings() {
		return getBackupSettings();
	}

	public static BackupSettings2 getMultiRedundancySettings() {
		return getBackupSettings();
	}

	public static ResultCode refreshServer(String sessionId) {
		getDatabaseService().reloadSettings();
		DeviceManager.scanRemote("refreshServer");
		return ResultCode.SUCCESS;
	}

	public static ResultCode setServerOption(String sessionId, int option, boolean enabled) {
		if (option != MODE_ON)
			return ResultCode.PARAMETERS_ERROR;
		switchWorkingMode(enabled);
		return ResultCode.SUCCESS;
	}

	// Other names the rest of the program uses for the services held above.
	public static BaseDataAccess getSettingsStore() { return getLogStore(); }
	public static BaseDataAccess getWizardSettings() { return getLogStore(); }
	public static EventManager getEventManager() { return getMessageBus(); }
	public static EventManager getEventBus() { return getMessageBus(); }
	public static ManagerSettings getConfig() { return getDatabaseService(); }
	public static ManagerSettings getManagerInfo() { return getDatabaseService(); }
	public static ManagerSettings getSystemSettings() { return getDatabaseService(); }
	public static GlobalSettings getSettings() { return getGlobalSettings(); }
	public static WebConfig getNetworkConfig() { return getWebConfig(); }
	public static NotificationManager getNotificationManager() { return getAlertManager(); }
	public static UserManager getUserManager() { return getUserRegistry(); }
	public static UserManager getUserRepository() { return getUserRegistry(); }
	public static UserManager getAccountManager() { return getUserRegistry(); }
	public static ConnectionManager getConnectionManager() { return getSessionRegistry(); }
	public static ConnectionManager getConnectionMonitor() { return getSessionRegistry(); }
	public static DeviceManager getDeviceStore() { return getDeviceManager(); }
	public static CacheManager getLocationCache() { return getSessionCache(); }
	public static PortListenerService getServiceController() { return getLifecycleManager(); }
	/** The platform, refreshed when the redundancy group changes its member list. */
	public static ServerContext getRedundancyListener() { return ServiceFacade.getImplementation(); }
	
}
