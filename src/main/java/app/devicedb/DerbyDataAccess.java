/*
 * Data access for the manager on top of the embedded Derby databases (KeDB for the configuration,
 * KeLogDB for the event log). It stores and reads users, user groups, per-user settings and their
 * permission records, and starts up and shuts down the database; it loads and saves the permission
 * rows that link users and user groups to devices, presets, targets, target groups and VMCN
 * entries; it adds, modifies, reads and removes transmitter, receiver, target, preset, preset-polling
 * and video-wall records; it handles rx groups, target groups and target redundancy groups; the
 * manager's settings (name/value rows in KETABLESETTINGBASIC, value in column 2), favorites,
 * redundancy lists, logs, backup and restore; preset schedules, user log checkpoints, password
 * history, log severity counts, locations, switches and notification settings; and DI triggers,
 * device data and alarm sounds, per-user device data blobs, VMCN device configurations and device
 * attribute maps.
 *
 * Nearly every public method borrows a handle with DerbyDatabase.getInstanceHolder (or
 * LogDatabase.getDefaultDb for logs) and hands it back with DerbyDatabase.setInstance (or
 * setDefaultDb) before each return and before each thrown ServiceException, so any new exit path
 * must keep that pairing. Private loaders receive the handle and leave returning it to their
 * caller. A user is split across two tables keyed by userId: the basic row holds name, password,
 * role, description and rfId, and the profile row holds the disabled flag, status, auth type and
 * the settings columns. Group membership lives in a link table whose position 0 is the user id
 * and position 1 the group id. Rows travel as Object arrays indexed by column position, and an int
 * array names the positions an update writes. Device and target additions insert a basic row
 * first, then fill the wider property or settings row through a private helper. Group writes take
 * the generated id (text starting with "-" means failure), then add member rows in order. The
 * log-trimming methods export the rows they will delete to CSV first, delete them, then record the
 * trim through addLog. Restore edits settings inside the extracted copy over a direct JDBC
 * connection, shuts that copy down, and only then replaces the live database from it.
 */
package app.devicedb;

import app.daemon.Device2;
import app.daemon.RestoreFlagStore;
import app.daemon.TargetRedundancy;
import app.db.ColumnDef;
import app.db.CredentialDao;
import app.db.DITriggerDao;
import app.db.DITriggerTable;
import app.db.DbSession;
import app.db.DbTables;
import app.db.DerbyDatabase;
import app.db.DeviceTable;
import app.db.DeviceTable2;
import app.db.FavoritesTable;
import app.db.FavoritesTable2;
import app.db.GeneralNotificationTable;
import app.db.GroupBasicTable;
import app.db.GroupPresetPermissionTable;
import app.db.GroupRxPermissionTable;
import app.db.InstanceHolder;
import app.db.LocationTable;
import app.db.LogCheckPointTable;
import app.db.LogDatabase;
import app.db.NotificationDao;
import app.db.PasswordHistoryTable;
import app.db.PermissionStore;
import app.db.PresetBasicTable;
import app.db.PresetItemTable;
import app.db.PresetPollingItemTable;
import app.db.PresetPollingTable;
import app.db.PresetScheduleItemTable;
import app.db.PresetSchedulesTable;
import app.db.RedundancyBasicTable;
import app.db.RgroupBasicTable;
import app.db.RxBasicTable;
import app.db.RxRgroupTable;
import app.db.StateParser;
import app.db.TableDef;
import app.db.TargetColumns;
import app.db.TargetSettingsColumns;
import app.db.TargetTgroupTable;
import app.db.TgroupBasicTable;
import app.db.TxBasicTable;
import app.db.TxDeviceMeta;
import app.db.TxPropertyTable;
import app.db.UserBasicTable;
import app.db.UserDao;
import app.db.UserDeviceDataTable;
import app.db.UserGroupTable;
import app.db.UserProfileTable;
import app.db.VmcnDao;
import app.db.VmcnTable;
import app.event.BaseEvent;
import database.ConnectionEvent;
import app.event.LogEntry;
import app.event.LogFilter;
import app.layout.OperationSet;
import app.layout.WallParams;
import app.scheduler.Schedule;
import app.user.User;
import app.user.UserGroup;
import app.user.UserManager;
import app.user.UserSettings;
import app.vm.DeviceConfig;
import db.ConnectionRegistry;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceInfo;
import app.db.DeviceManager;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.IntStringDevice;
import com.obterel.KX.manager.devices.MultiViewTarget;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.PresetItem;
import dao.ReceiverList;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ErrorCode;
import com.obterel.KX.manager.main.EventCounts;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ManagerMain;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.main.UserEventCounts;
import com.obterel.KX.manager.security.ActionLevel;
import com.obterel.KX.manager.security.DeviceAccess;
import com.obterel.KX.manager.security.PasswordHasher;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.PermissionValue;
import com.obterel.KX.manager.security.PresetPermData;
import com.obterel.KX.manager.security.RowColumn;
import com.obterel.KX.manager.security.RxPermData;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.security.VmcnPermData;
import com.obterel.KX.manager.switches.SwitchInfo;
import database.AppConnection;
import dao.Account;
import dao.RedundancyPriorityTable;
import database.DeviceView;
import database.GroupVmcnPermissionTable;
import database.StatsBase;
import database.UserPresetPermissionTable;
import database.UserRxPermissionTable;
import database.UserVmcnPermissionTable;
import db.LogBasicTable;
import db.ParserListener;
import db.UserCheckPointDao;
import encoding.StringUtils2;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import lombok.SneakyThrows;
import notification.NotificationRecord;
import notification.NotificationSetting;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.security.Credential;

/**
 * Reads and writes users, groups, user settings and their permissions, devices, groups, settings
 * and logs in the database. Keeps no mutable state of its own beyond the singleton references
 * below; all state a call changes lives in the database, reached through the handle that call
 * checks out. Helper results of -1 are read as failure and turned into a ServiceException carrying
 * FAIL; modify methods first check the row exists and lock the table object while they update it.
 * The row arrays from selectRowsWhere and selectOne are indexed by column position, so every
 * numeric index used below must follow the column order of the matching table class.
 */
public class DerbyDataAccess extends BaseDataAccess {
	private static final Logger logger = Log.getLogger(DerbyDataAccess.class);
	private static final String LOG_CLEANUP_ARCHIVE = "log-cleanup-archive";
	/**
	 * Singleton helpers fetched once per instance; in the methods below, user and group lookups go
	 * through userTable and permission writes go through permissionStore. Every permission write
	 * goes through permissionStore as a pair: a lookup call keyed by the owner or object id, then
	 * add calls. The methods pass their current handle into these helpers rather than letting the
	 * helpers acquire one.
	 */
	private UserDao userTable = UserDao.getInstance();
	/**
	 * Shared table helper that performs the inserts, existence checks and property updates for
	 * device rows.
	 */
	private DeviceTable deviceTable = DeviceTable.getInstance();
	private PermissionStore permissionStore = PermissionStore.getInstance();
	/**
	 * Receives the setting inserts, log inserts and deletes, and the backup and extract calls.
	 */
	private Account archive = Account.getInstance();
	private StateParser stateParser = StateParser.getInstance();
	private NotificationDao notificationDao = NotificationDao.getInstance();
	private DITriggerDao dITriggerDao = DITriggerDao.getInstance();
	/**
	 * Singleton DAO that lists and inserts VmcnTable device rows, adds or upserts the link
	 * entries written by addDevice and updateDevice, and adds favorites.
	 */
	private VmcnDao ledgerTable = VmcnDao.getInstance();
	/**
	 * Singleton that loads and saves the per-device attribute maps used by getDeviceAttributes and
	 * saveDeviceAttributes.
	 */
	private CredentialDao deviceAttributes = CredentialDao.getInstance();
	/**
	 * Shared DeviceManager singleton that does the group inserts, member-link writes and favorites,
	 * always using the session this class has borrowed.
	 */
	private DeviceManager deviceManager = DeviceManager.getInstance();
	private UserCheckPointDao userAccess = UserCheckPointDao.getInstance();
	/**
	 * Singleton whose store method inserts the new rows written by saveUserDeviceData.
	 */
	private ConnectionRegistry userDeviceDataDao = ConnectionRegistry.getInstance();


    @Override
    public boolean isSupported()
    {
        // Supported exactly when DerbyDatabase reports the database as up.
        return DerbyDatabase.isDbUp();
    }

    /**
     * Passes four table definitions to DeviceTable.ensureTable on the main database. A
     * ManagerException is only printed, so start() carries on even if one of them fails.
     */
    public void initTables()
    {
        try {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (ManagerException) null;
            }
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            DeviceTable.ensureTable(db, DeviceTable2.table);
            DeviceTable.ensureTable(db, TxPropertyTable.TABLE);
            DeviceTable.ensureTable(db, TargetSettingsColumns.table);
            DeviceTable.ensureTable(db, PresetBasicTable.table);
            DerbyDatabase.setInstance(db);
        } catch (ManagerException ex){
            ex.printStackTrace();
        }
    }


    /**
     * Returns DerbyDatabase.getInstance() directly, without the borrow and hand-back pairing the
     * other methods use.
     */
    public InstanceHolder getDbAccess()
    {
        return DerbyDatabase.getInstance();
    }

    /**
     * checkDatabase prepares and validates both databases, then initTables handles the extra
     * tables. A SQLException from either call enters the recovery branch. super.start() runs
     * afterwards on every path that does not end the process.
     */
    @Override
    public void start() {
        try {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (SQLException) null;
            }
            checkDatabase();
            initTables();
        } catch (SQLException e)
        {
            logger.debug("Database is corrupted, trying to create a blank database.");
            // Recovery order: close both databases, move the damaged database aside, reconfigure
            // log database authentication, and only then build a fresh one.
            shutdown();
            DerbyDatabase.moveCorruptDatabase();
            LogDatabase.configureAuthentication();

            try {
                // the exception is thrown undeclared by the calls below
                if (false) {
                    throw (SQLException) null;
                }
                // Second attempt on the fresh database. checkDatabase seeds the default user again
                // whenever user 1 is absent.
                checkDatabase();
                // Records in the log that a new database replaced a corrupted one, attributed to
                // the user name System.
                LogEntry newDbLog = new LogEntry(4249, "0", null, 8, "Database is corrupted. A new database is created.", new Date());
                newDbLog.setUserName("System");

                addLog(newDbLog);

                logger.debug("Sleep 30s to wait slave to become working...");
                try
                {
                    // Waits 30000 ms before booting on. An interrupt only ends the wait early and
                    // is otherwise ignored.
                    Thread.sleep(30000);
                } catch (InterruptedException ex)
                {

                }
                logger.debug("Sleep time is over, continue booting...");
            } catch (SQLException ee)
            {
                logger.debug("Database is corrupted, please delete ./KeDB and ./KeLogDB manually and restart the service.");
                // If the fresh database fails as well, the process stops with exit status -1 and
                // super.start() is never reached.
                System.exit(-1);
            }
        }


        super.start();
    }

    private void checkDatabase()
    {
        //init data for a new database, also used after creating a blank database due to corrupt of existed
        int count = 0;
        // Starts Derby and creates or upgrades the log tables before any version check. A
        // SQLException thrown here propagates to start() and triggers recovery.
        DerbyDatabase.startDatabase();
        LogDatabase.createOrUpgradeTables();


        try
        {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (ManagerException) null;
            }
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Checks the main database version first; the log database is checked in the block
            // below.
            db.checkDatabaseVersion();
            DerbyDatabase.setInstance(db);

            try
            {
                // the exception is thrown undeclared by the calls below
                if (false) {
                    throw (ManagerException) null;
                }
                // getUser returns null when either the basic or the profile row of user 1 is
                // missing, so the default user is added. A duplicate name makes addUser throw
                // USER_DUPLICATES, which the empty catch drops.
                if (getUser("1") == null) {
                    User defaultUser = UserManager.defaultUser();
                    addUser(defaultUser);
                }
            } catch (ManagerException e) {

            }


        } catch (ManagerException e)
        {

        }

        try
        {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (ManagerException) null;
            }
            DbSession db = LogDatabase.getDefaultDb();
            db.checkDatabaseVersion();
            LogDatabase.setDefaultDb(db);
        } catch (ManagerException e)
        {

        }

        // Reached whenever no exception escapes the blocks above. Version-check and seeding
        // ManagerExceptions are swallowed, so the status becomes SUCCESS even when one of them
        // failed.
        ServerMain.setSystemStatus(ResultCode.SUCCESS.getValue());

    }

    @Override
    public void shutdown() {


        // Closes the main database first, then resets the log database. start() relies on this
        // before moving a corrupt database.
        DerbyDatabase.shutdownDefault();
        LogDatabase.resetDatabase();

    }

    @Override
    public String getUserPassword(String name)
    {
        try
        {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (ManagerException) null;
            }
            // Looks the value up by user name through findUserField. hasUserName treats a null
            // from the same call as "no such user". Returns null after printing a
            // ManagerException.
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            String pwd = userTable.findUserField(db, name);
            DerbyDatabase.setInstance(db);

            return pwd;
        } catch (ManagerException ne)
        {
            ne.printStackTrace();
            return null;
        }
    }

    /**
     * Writes the profile's disabled flag (position 1) and auth type (position 6) for user.getId().
     * A disabled or admin user also has status (position 5) forced to 0, both in the row and on
     * the User object. Example: an enabled non-admin writes positions {1, 6}; a disabled user
     * writes {1, 6, 5} with status 0. Returns the updateRow count, which addUser treats as failed
     * when it is -1.
     */
    private int updateUserStatus(DerbyDatabase db, User user)
    {
        Object[] columnValues = new Object[UserProfileTable.COLUMNS.length];
        columnValues[1] = Boolean.valueOf(user.isDisabled());
        columnValues[6] = Integer.valueOf(user.getAuthType());

        int[] sets = new int[]{1, 6};
        int[] allSets = new int[]{1, 6, 5};
        if (user.isDisabled() || user.isAdmin())
        {
            sets = allSets;
            user.setStatus(0);
            columnValues[5] = Integer.valueOf(0);
        }

        String where = "userId = " + user.getId();
        int rows = db.updateRow(UserProfileTable.TABLE, columnValues, sets, where);

        return rows;
    }


    /**
     * True when Integer.parseInt accepts the text. "42" and "-7" pass. "4a", null and values
     * outside int range such as "3000000000" fail.
     */
    private static boolean isNumericId(String id)
    {
        try
        {
            Integer.parseInt(id);
            return true;
        } catch (NumberFormatException ne)
        {
            return false;
        }
    }

    @Override
    @SneakyThrows
    public User addUser(User user)  {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        // isUserNameTaken works on the database already borrowed here, so no second borrow
        // happens.
        if (isUserNameTaken(db, user.getName()))
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.USER_DUPLICATES);
        }

        Object[] columnValues = new Object[UserBasicTable.COLUMNS.length];
        columnValues[1] = user.getName();
        columnValues[2] = user.getPassword();
        columnValues[3] = Integer.valueOf(user.getRole());
        columnValues[4] = user.getDescription();
        columnValues[5] = user.getRfId();

        // insertUser returns the new id as text. A leading minus sign is how it reports failure,
        // and the code turns that into ResultCode.FAIL.
        String id = userTable.insertUser(db, columnValues);

        if (id.startsWith("-"))
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.FAIL);
        }

        // The id must be set before updateUserStatus runs, because that method builds its where
        // clause from user.getId().
        user.setId(id);

        int setRow = updateUserStatus(db, user);
        if (setRow == -1)
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.FAIL);
        }

        DerbyDatabase.setInstance(db);
        return user;
    }

    @Override
    @SneakyThrows
    public User updateUser(User user) {
        // Requires a numeric id of an existing user, otherwise it throws USER_NOT_EXIST. It then
        // overwrites the basic columns and refreshes the profile status columns through
        // updateUserStatus.
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String userId = user.getId();
        if (!isNumericId(userId) || !hasUser(userId))
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.USER_NOT_EXIST);
        }

        Object[] columnValues = new Object[UserBasicTable.COLUMNS.length];
        columnValues[1] = user.getName();
        columnValues[2] = user.getPassword();

        columnValues[3] = Integer.valueOf(user.getRole());
        columnValues[4] = user.getDescription();
        columnValues[5] = user.getRfId();

        // Position 0, the id, is left out, so name, password, role, description and rfId change
        // while the key stays fixed.
        int[] sets = new int[]{1, 2, 3, 4, 5};


        String where = "userId = " + userId;
        int rows = userTable.updateUser(db, columnValues, sets, where);

        //update user status


        if(rows != -1)
        {

            updateUserStatus(db, user);
            DerbyDatabase.setInstance(db);
            return user;
        } else
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.FAIL);
        }
    }

    @Override
    public int countUserRecords(String name)
    {
        // Counts basic rows matching the name through userTable.countByName.
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        int count = userTable.countByName(db, name);
        DerbyDatabase.setInstance(db);
        return count;

    }

    /**
     * Unlike getAllGroups, an empty user table is an error here: the method throws USER_NOT_EXIST
     * instead of returning an empty array.
     */
    @Override
    public User[] getAllUsers() throws ManagerException
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList userRows = userTable.listUserRows(db);

        int nRows = userRows.size();

        if (nRows <= 0)
        {
            DerbyDatabase.setInstance(db);
            throw new ManagerException(ResultCode.USER_NOT_EXIST);
        }

        User[] users = new User[nRows];
        int index = 0;
        for (int i = 0; i < nRows; i++)
        {
            Object[] row = (Object[])userRows.get(i);
            String condition = "WHERE userId = " + (Integer)row[0];
            Object[] profileRow = db.selectRow(UserProfileTable.TABLE, condition);
            // A basic row with no profile row is logged and skipped, which leaves unused slots at
            // the end of the array.
            if (profileRow == null)
            {
                logger.debug("Unexpected data inconsistent with condition={}", condition);
                continue;
            } else
            {
                // Column mapping matches addUser. Basic row: 0 id, 1 name, 2 password, 3 role, 4
                // description, 5 rfId. Profile row: 6 auth type, 1 disabled flag, 5 status.
                User user = new User(String.valueOf((Integer)row[0]),
                        (String)row[1],
                        (String)row[4],
                        (String)row[2],
                        (String)row[5],
                        ((Integer)row[3]).intValue(),
                        ((Integer)profileRow[6]).intValue(),
                        ((Boolean)profileRow[1]).booleanValue());
                user.setStatus(((Integer)profileRow[5]).intValue());

                users[(index++)] = user;
            }
        }

        // Example: 3 basic rows, one of them missing its profile, leave index at 2, so the array
        // is cut to length 2 instead of ending in null.
        if (index < nRows)
            users = (User[])Arrays.copyOf(users, index);


        DerbyDatabase.setInstance(db);
        return users;

    }

    /**
     * Returns null for a non-numeric id, or when either the basic or the profile row is missing.
     * The numeric check runs before the id is spliced into the where text.
     */
    @Override
    public User getUser(String userId)
    {
        try
        {
            Integer.valueOf(userId).intValue();
        } catch (Exception ne)
        {
            return null;
        }

        // One where clause serves both tables because both are keyed by userId.
        String where = "WHERE userId = " + userId;

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] userRow = db.selectRow(UserBasicTable.TABLE, where);
        if (userRow == null)
        {
            DerbyDatabase.setInstance(db);
            return null;
        }

        Object[] profileRow = db.selectRow(UserProfileTable.TABLE, where);
        if (profileRow == null)
        {
            DerbyDatabase.setInstance(db);
            return null;
        }

        User user = new User(String.valueOf((Integer)userRow[0]),
                (String)userRow[1],
                (String)userRow[4],
                (String)userRow[2],
                (String)userRow[5],
                ((Integer)userRow[3]).intValue(),
                ((Integer)profileRow[6]).intValue(),
                ((Boolean)profileRow[1]).booleanValue());
        user.setStatus(((Integer)profileRow[5]).intValue());
        DerbyDatabase.setInstance(db);
        return user;

    }


    @Override
    public boolean hasUser(String userId)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // True exactly when findUserId yields a non-null key for the id.
        String pKey = userTable.findUserId(db, userId);
        DerbyDatabase.setInstance(db);
        if (pKey != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public boolean hasUserName(String name)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // The same findUserField lookup that getUserPassword uses; any non-null result means the
        // name exists.
        String pKey = userTable.findUserField(db, name);
        DerbyDatabase.setInstance(db);
        if (pKey != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Same test as hasUserName, but on a database the caller already holds, so it neither borrows
     * nor hands back.
     */
    public boolean isUserNameTaken(DerbyDatabase db, String name)
    {
        String pKey = userTable.findUserField(db, name);
        if (pKey != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Binds the name as a VARCHAR parameter of "WHERE userName = ?" and reads the first matching
     * basic row. Returns null when binding reports a negative result or no user has that name.
     */
    @Override
    public User getUserByName(String name)
    {


        String where = "userName = '" + name + "'";
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        BeginRelation getUserParam = new BeginRelation();
        getUserParam.setParameterCount(1);
        getUserParam.setCondition(" WHERE userName = ? ");

        if (getUserParam.addParameter(java.sql.Types.VARCHAR, name) < 0) {
            DerbyDatabase.setInstance(db);
            return null;
        }

        Object[] userRow = db.selectOne(UserBasicTable.TABLE.columns, UserBasicTable.TABLE.tableName, getUserParam);
        if (userRow == null )
        {
            DerbyDatabase.setInstance(db);
            return null;
        }

        // The profile row is found by the id taken from the basic row, not by the name.
        String condition = "WHERE userId = " + (Integer)userRow[0];
        Object[] profileRow = db.selectRow(UserProfileTable.TABLE, condition);
        if (profileRow == null)
        {
            DerbyDatabase.setInstance(db);
            return null;
        }

        User user = new User(String.valueOf((Integer)userRow[0]),
                (String)userRow[1],
                (String)userRow[4],
                (String)userRow[2],
                (String)userRow[5],
                ((Integer)userRow[3]).intValue(),
                ((Integer)profileRow[6]).intValue(),
                ((Boolean)profileRow[1]).booleanValue());
        user.setStatus(((Integer)profileRow[5]).intValue());
        DerbyDatabase.setInstance(db);
        return user;

    }

    /**
     * Builds UserSettings from profile positions 7 to 12, 14 and 17 to 19, the same positions
     * setUserSettings writes. Position 13 is handled separately below. Returns null for a
     * non-numeric id or a missing profile row.
     */
    @Override
    public UserSettings getUserSettings(String userId)
    {
        try
        {
            Integer.valueOf(userId).intValue();
        } catch (Exception ne)
        {
            return null;
        }
        String where = "userId = " + userId;
        where = "WHERE " + where;
        TableDef table = UserProfileTable.TABLE;
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] profileRow = db.selectRow(table, where);
        userTable.findUserId(db, userId);
        DerbyDatabase.setInstance(db);
        if (profileRow != null)
        {
            UserSettings settings = new UserSettings(userId, (String)profileRow[7],
                    ((Integer)profileRow[8]).intValue(),
                    ((Integer)profileRow[9]).intValue(),
                    ((Integer)profileRow[11]).intValue(),
                    ((Integer)profileRow[10]).intValue(),
                    ((Integer)profileRow[12]).intValue(),
                    ((Integer)profileRow[14]).intValue(),
                    ((Integer)profileRow[17]).intValue(),
                    (String)profileRow[18],
                    ((Integer)profileRow[19]).intValue());


            // The stored wizard flag only counts for user "1". Any other user reads false whatever
            // is stored; user "2" with true stored still gets false.
            boolean openWizard = ((Boolean)profileRow[13]).booleanValue();
            if (!"1".equals(userId)) {
                openWizard = false;
            }

            settings.setOpenWizard(openWizard);

            return settings;
        }

        return null;

    }

    @Override
    public void setOpenWizard(String userId, boolean open)
    {
        // A non-numeric id returns silently without touching the database.
        if (!isNumericId(userId))
        {
            return;
        }
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] columnValues = new Object[UserProfileTable.COLUMNS.length];
        // Only position 13 is listed in sets, so the other null entries of the array are not
        // written.
        columnValues[13] = Boolean.valueOf(open);

        int[] sets = { 13 };

        String where = "userId = " + userId;
        userTable.updateUserFields(db, columnValues, sets, where);
        DerbyDatabase.setInstance(db);
    }

    @Override
    public void setUserStatus(String userId, int stat)
    {
        // Writes only position 5, the status column that updateUserStatus resets and
        // clearUserStatusBit masks. A non-numeric id is ignored.
        if (!isNumericId(userId))
        {
            return;
        }
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] columnValues = new Object[UserProfileTable.COLUMNS.length];
        columnValues[5] = Integer.valueOf(stat);

        int[] sets = { 5 };

        String where = "userId = " + userId;
        userTable.updateUserFields(db, columnValues, sets, where);
        DerbyDatabase.setInstance(db);
    }

    // clears the lowest bit of the operation status of every user
    @Override
    public void clearUserStatusBit()
    {
        String clearBitColumn = UserProfileTable.COLUMNS[5].name;
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // Integer division drops the remainder, so for a non-negative status (x / 2) * 2 clears
        // bit 0: 7 becomes 3 * 2 = 6, and 6 stays 6. The table name is written literally, while
        // the column name comes from UserProfileTable position 5.
        String command = "UPDATE KeTableUserProfile SET " + clearBitColumn + " = (" + clearBitColumn +" / 2) * 2";
        try
        {
            // Runs as a plain statement over every row with no where clause. A SQLException is
            // printed, and the database is still handed back below.
            db.getStatement().executeUpdate(command);
        } catch (SQLException ex)
        {
            ex.printStackTrace();
        }


        DerbyDatabase.setInstance(db);
    }

    @Override
    public void setUserSettings(String userId, UserSettings newSettings)
    {
        if (!isNumericId(userId))
        {
            return;
        }
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] columnValues = new Object[UserProfileTable.COLUMNS.length];
        // Position 10 receives the screen blanker and 11 the hotkey. Keep these positions in step
        // with the reads in getUserSettings.
        columnValues[7] = newSettings.getLanguage();
        columnValues[8] = Integer.valueOf(newSettings.getWelcome());
        columnValues[9] = Integer.valueOf(newSettings.getLogoutTimeout());
        columnValues[10] = Integer.valueOf(newSettings.getScreenBlanker());
        columnValues[11] = Integer.valueOf(newSettings.getHotkey());
        columnValues[12] = Integer.valueOf(newSettings.getCckmLogoutTimeout());
        columnValues[14] = Integer.valueOf(newSettings.getTagDuration());
        columnValues[17] = Integer.valueOf(newSettings.getHotkeyMode());
        columnValues[18] = newSettings.getDashboardArrangement();
        columnValues[19] = newSettings.getWShk();

        int[] sets = new int[]{7, 8, 9
                , 10, 11, 12, 14, 17,
                18, 19};

        String where = "userId = " + userId;
        userTable.updateUserFields(db, columnValues, sets, where);
        DerbyDatabase.setInstance(db);
    }

    @Override
    public PermissionData getUserDetail(String userId) {
        PermissionData permData = null;
        try {
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Bundles four permission sets for the user into one PermissionData and passes null
            // for the third slot. If any loader throws ManagerException, the method returns null.
            permData = new PermissionData(loadUserPermissions(db, userId), loadUserPresetPermData(db, userId), null, loadUserVmcnPermissions(db, userId), loadUserRxPermissions(db, userId));
            DerbyDatabase.setInstance(db);
        } catch (ManagerException ne)
        {

        }
        return permData;
    }


    @Override
    public boolean hasGroupId(String id)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // True exactly when findGroupId yields a non-null key for the id.
        String pKey = userTable.findGroupId(db, id);
        DerbyDatabase.setInstance(db);
        if (pKey != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public boolean hasGroupName(String name)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // Tests a group name through findRecordField, the same lookup getUserDescription uses.
        String pKey = userTable.findRecordField(db, name);
        DerbyDatabase.setInstance(db);
        if (pKey != null)
        {
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public String getUserDescription(String name)
    {
        try
        {
            // the exception is thrown undeclared by the calls below
            if (false) {
                throw (ManagerException) null;
            }
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Returns whatever findRecordField yields for the name, or null after printing a
            // ManagerException.
            String desc = userTable.findRecordField(db, name);
            DerbyDatabase.setInstance(db);
            return desc;
        }catch (ManagerException e){
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public UserGroup[] getAllGroups()
    {
        // Returns an empty array when there are no groups. Each group's members come from link
        // rows whose position 0 is the user id. Example: group 3 with link rows (5, 3) and (9, 3)
        // gets members {"5", "9"}.
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList groupRows = userTable.listGroupRows(db);

        int nRows = groupRows.size();
        UserGroup[] groups = new UserGroup[nRows];
        for (int i = 0; i < nRows; i++)
        {
            Object[] row = (Object[])groupRows.get(i);
            String groupId = String.valueOf((Integer)row[0]);
            groups[i] = new UserGroup(String.valueOf((Integer)row[0]), (String)row[1], (String)row[2]);
            String condition = "WHERE groupId = " + groupId;
            ArrayList members = db.selectRowsWhere(UserGroupTable.TABLE, condition);
            int memberCount = members.size();
            String[] gMembers = new String[memberCount];
            for (int j = 0; j < memberCount; j++)
                gMembers[j] = String.valueOf((Integer)((Object[])members.get(j))[0]);

            groups[i].setMembers(gMembers);
        }

        DerbyDatabase.setInstance(db);
        return groups;
    }


    @Override
    public UserGroup getGroup(String groupId)
    {
        try
        {
            Integer.valueOf(groupId).intValue();
        } catch (Exception ne)
        {
            return null;
        }

        // One where clause serves the group table and the link table because both carry groupId.
        // Returns null for a non-numeric id or an unknown group.
        String where = "WHERE groupId = " + groupId;
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        Object[] groupRow = db.selectRow(GroupBasicTable.table, where);
        if (groupRow != null)
        {
            UserGroup group = new UserGroup(String.valueOf((Integer)groupRow[0]), (String)groupRow[1], (String)groupRow[2]);
            ArrayList members = db.selectRowsWhere(UserGroupTable.TABLE, where);
            int memberCount = members.size();
            String[] gMembers = new String[memberCount];
            for (int i = 0; i < memberCount; i++) {
                gMembers[i] = String.valueOf((Integer)((Object[])members.get(i))[0]);
            }
            DerbyDatabase.setInstance(db);
            group.setMembers(gMembers);
            return group;
        }

        DerbyDatabase.setInstance(db);
        return null;
    }

    @Override
    @SneakyThrows
    public UserGroup addGroup(UserGroup usrGrp)
    {
        // hasGroupName borrows and returns its own database before this method borrows one for the
        // insert.
        if (hasGroupName(usrGrp.getName()))
        {
            throw new ManagerException(ResultCode.USER_DUPLICATES);
        }
        Object[] columnValues = new Object[GroupBasicTable.columnDefs.length];
        columnValues[1] = usrGrp.getName();
        columnValues[2] = usrGrp.getDescription();
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String id = userTable.insertGroup(db, columnValues);
        DerbyDatabase.setInstance(db);
        // A leading minus on the returned id means the insert failed, which is reported as FAIL.
        if (id.startsWith("-"))
        {
            throw new ManagerException(ResultCode.FAIL);
        }

        usrGrp.setId(id);
        // Members are written last, once the id exists. setGroupMembers accepts null as "no
        // members".
        setGroupMembers(id, usrGrp.getMembers());

        return usrGrp;
    }

    @Override
    @SneakyThrows
    public UserGroup updateGroup(UserGroup usrGrp)
    {
        String groupId = usrGrp.getId();
        // Needs a numeric id of an existing group, otherwise it throws GROUP_NOT_EXIST.
        if (!isNumericId(groupId) || !hasGroupId(groupId))
        {
            throw new ManagerException(ResultCode.GROUP_NOT_EXIST);
        }

        Object[] columnValues = new Object[GroupBasicTable.columnDefs.length];


        columnValues[1] = usrGrp.getName();
        columnValues[2] = usrGrp.getDescription();

        int[] sets = new int[]{1, 2};
        String where = "groupId = " + groupId;
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        int rows = db.updateRow(GroupBasicTable.table, columnValues, sets, where);
        DerbyDatabase.setInstance(db);
        if (rows != -1)
        {
            // Membership is rebuilt from usrGrp.getMembers() only after the name and description
            // update succeeds.
            setGroupMembers(usrGrp.getId(), usrGrp.getMembers());
            return usrGrp;
        } else
        {
            throw new ManagerException(ResultCode.FAIL);
        }
    }

    @Override
    public int getGroupCount(String name)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // Counts group rows matching the name through countGroupRows.
        int count = userTable.countGroupRows(db, name);
        DerbyDatabase.setInstance(db);
        return count;
    }

    @Override
    public String[] getUserGroupIds(String userId)
    {
        try
        {
            Integer.valueOf(userId).intValue();
        } catch (Exception ne)
        {
            return null;
        }

        String condition = "WHERE userId = " + userId;

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList groupRelations = db.selectRowsWhere(UserGroupTable.TABLE, condition);
        DerbyDatabase.setInstance(db);
        int nRows = groupRelations.size();
        String[] groupIds = new String[nRows];
        for (int i = 0; i < nRows; i++)
            groupIds[i] = String.valueOf(((Integer)((Object[])groupRelations.get(i))[1]).intValue());
        return groupIds;
    }

    @Override
    public void setUserGroups(String userId, String[] groupIds) throws ManagerException
    {
        // Only the user is checked for existence; the group ids are passed on unchecked.
        if (!hasUser(userId))
        {
            throw new ManagerException(ResultCode.USER_NOT_EXIST);
        }
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // Replaces all of the user's links: first unlinkUserGroups, then one linkUserToGroup call
        // per entry, so a repeated group id produces repeated calls.
        userTable.unlinkUserGroups(db, userId);

        int nRows = groupIds.length;
        for (int i = 0; i < nRows; i++)
        {
            userTable.linkUserToGroup(db, userId, groupIds[i]);
        }

        DerbyDatabase.setInstance(db);
    }

    @Override
    public String[] getGroupMembers(String groupId)
    {
        try
        {
            Integer.valueOf(groupId).intValue();
        } catch (Exception ne)
        {
            return null;
        }

        String condition = "WHERE groupId = " + groupId;

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList groupRelations = db.selectRowsWhere(UserGroupTable.TABLE, condition);
        DerbyDatabase.setInstance(db);
        int nRows = groupRelations.size();
        String[] userIds = new String[nRows];
        for (int i = 0; i < nRows; i++)
            userIds[i] = String.valueOf(((Integer)((Object[])groupRelations.get(i))[0]).intValue());
        return userIds;
    }

    @Override
    public void setGroupMembers(String groupId, String[] userIds)
    {
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        // Same replace pattern from the group side. When userIds is null only this step runs,
        // leaving the group with no links.
        userTable.unlinkGroupMembers(db, groupId);

        if (userIds != null)
        {
            int nRows = userIds.length;
            for (int i = 0; i < nRows; i++) {
                userTable.linkUserToGroup(db, userIds[i], groupId);
            }
        }
        DerbyDatabase.setInstance(db);
    }

    @Override
    public Map<String, PermissionData> getAllUserDetails() throws ManagerException
    {
        Map<String, PermissionData> userMap = new HashMap<>();

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList userRows = userTable.listUserRows(db);
        int rowCount = userRows.size();
        for (int i = 0; i < rowCount; i++)
        {
            // Keys the map by the user id from position 0 of each basic row, turned into text, and
            // builds the same four-part PermissionData as getUserDetail.
            String userId = String.valueOf(((Object[])userRows.get(i))[0]);
            userMap.put(userId, new PermissionData(loadUserPermissions(db, userId), loadUserPresetPermData(db, userId), null, loadUserVmcnPermissions(db, userId), loadUserRxPermissions(db, userId)));
        }

        DerbyDatabase.setInstance(db);
        return userMap;
    }

    @Override
    public Map<String, PermissionData> getAllGroupDetails() throws ManagerException
    {
        Map<String, PermissionData> userMap = new HashMap<>();
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        ArrayList userRows = userTable.listGroupRows(db);
        int rowCount = userRows.size();
        for (int i = 0; i < rowCount; i++)
        {
            // Group counterpart of getAllUserDetails, keyed by group id and built with the group
            // loaders.
            String groupId = String.valueOf(((Object[])userRows.get(i))[0]);
            userMap.put(groupId, new PermissionData(loadGroupPermissions(db, groupId), loadPresetGroupPermData(db, groupId), null, loadVmcnGroupPermissions(db, groupId), loadRxGroupPermissions(db, groupId)));
        }

        DerbyDatabase.setInstance(db);
        return userMap;
    }

    @Override
    public void setUserPermissions(String id, PermissionRecord perm)
    {
        // id is passed as the target id. When perm is null, both hasUserTargetByTargetId and
        // hasGroupTargetByTargetId run on it and nothing is added. The finally block hands the
        // database back even when a call throws.
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        try
        {
            if (perm == null)
            {
                permissionStore.removeUserTargetByTargetId(db, id);
                permissionStore.removeGroupTargetByTargetId(db, id);
            } else
            {
                if (perm.getUserPermissions() != null) {
                    // Each non-null half first runs its matching call on id and then adds one row
                    // per pair: the entry key first, id second, and the number from
                    // PermissionValue.getValue last.
                    permissionStore.removeUserTargetByTargetId(db, id);

                    for (Map.Entry<String, RowColumn> entry : perm.getUserPermPairs().entrySet()) {
                        permissionStore.addUserTarget(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }

                }

                if (perm.getUgroupPermissions() != null) {
                    permissionStore.removeGroupTargetByTargetId(db, id);

                    for (Map.Entry<String, RowColumn> entry : perm.getUgroupPermPairs().entrySet())
                    {
                        // Group half of the record, handled the same way through addGroupTarget.
                        permissionStore.addGroupTarget(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }
                }

            }

        }
        finally
        {
            DerbyDatabase.setInstance(db);
        }
    }

    @Override
    public void setGroupPermissions(String id, PermissionRecord perm)
    {
        // Same shape as setUserPermissions, but every call goes to the Vmcn variants of
        // permissionStore, with id as the second argument of each add.
        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        try
        {
            if (perm == null)
            {
                permissionStore.removeUserVmcnById(db, id);
                permissionStore.removeGroupVmcnById(db, id);
            } else
            {

                if (perm.getUserPermissions() != null) {
                    permissionStore.removeUserVmcnById(db, id);
                    for (Map.Entry<String, RowColumn> entry : perm.getUserPermPairs().entrySet()) {
                        permissionStore.addUserVmcn(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }
                }

                if (perm.getUgroupPermissions() != null) {
                    permissionStore.removeGroupVmcnById(db, id);

                    for (Map.Entry<String, RowColumn> entry : perm.getUgroupPermPairs().entrySet()) {
                        permissionStore.addGroupVmcn(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }
                }


            }
        } finally {

            // Runs on every exit, so the borrowed database is handed back even when a
            // permissionStore call throws.
            DerbyDatabase.setInstance(db);
        }
    }

        
      	@Override
    	public PermissionRecord loadPermissions(String ownerId, TableDef permTable, String permWhere, 
    		TableDef permGroupTable, String permGroupWhere) throws ServiceException
        {
        	// The record collects two maps, one keyed by user id and one keyed by user-group id,
        	// filled from two separate tables.
        	PermissionRecord rec = new PermissionRecord();
            // The handle taken here must go back through setInstance on every exit, which is why
            // both addParam error branches restore it before throwing.
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            QueryArguments req = new QueryArguments();
            req.setMode(1);
            // permWhere is the caller's SQL tail and must contain one JDBC placeholder, which is
            // filled with ownerId as VARCHAR on the next line.
            req.setSql(permWhere);
    		// A negative return from addParam is treated as failure and reported as
    		// DATABASE_ERROR; the select is then never run.
    		if(req.addParameter(Types.VARCHAR, ownerId) < 0) {
	            DerbyDatabase.setInstance(db);
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
	        }
	        // Each returned row is an Object[] in which column 0 holds the integer owner id used
	        // as the map key and column 2 holds the integer permission level.
	        ArrayList<Object[]> records = db.selectRows(permTable, req);
	        int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUserPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                // Only the low eight bits are kept, so a stored 0x1A3 becomes 0xA3, which is
	                // 163 unsigned and -93 as a Java byte.
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
			         Perm perm = new Perm(permLevel);
		             // The key is column 0 written in decimal, so 42 becomes "42". If two rows
		             // share an id, the later row's Perm replaces the earlier one.
		             permMap.put(String.valueOf((Integer)row[0]), perm);
	            }
			}

            // A fresh QueryArguments is built because req already holds the ownerId binding;
            // reusing it would add a second parameter.
            QueryArguments req2 = new QueryArguments();
            req2.setMode(1);
            req2.setSql(permGroupWhere);
    		if(req2.addParameter(Types.VARCHAR, ownerId) < 0) {
	            DerbyDatabase.setInstance(db);
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
	        }
	        // Same filter shape and column layout as the user query, but rows come from
	        // permGroupTable and fill the user-group map.
	        ArrayList<Object[]> records2 = db.selectRows(permGroupTable, req2);
	        count = records2.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUgroupPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records2.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
			        Perm perm = new Perm(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), perm);
	            }
			}

	        // Both selects have run, so the handle can go back before the filled record is
	        // returned.
	        DerbyDatabase.setInstance(db);

    		return rec;
    	}

    		@Override
    	public PermissionSet loadDevicePermissions(String deviceId) throws ServiceException
        {
        	// Same two-map shape as loadPermissions, but the values are DeviceAccess objects, and
        	// both tables are fixed Rx permission tables filtered by device.
        	PermissionSet rec = new PermissionSet();
			String whereStr = "WHERE deviceId = '" + deviceId + "' ORDER BY deviceId"; 
			
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            TableDef dev2userTable = UserRxPermissionTable.TABLE;
            QueryArguments req = new QueryArguments();
            req.setMode(1);
            // deviceId is bound as a VARCHAR parameter rather than spliced into the text; both
            // queries use the same filter and sort on the filtered column.
            req.setSql(" WHERE deviceId =  ?  ORDER BY deviceId");
    		if(req.addParameter(Types.VARCHAR, deviceId) < 0) {
	            DerbyDatabase.setInstance(db);
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
	        }
	        ArrayList<Object[]> records = db.selectRows(dev2userTable, req);
	        int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUserPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
			        // DeviceAccess wraps the same masked byte that Perm and ActionLevel take
			        // elsewhere; the map values differ only in type.
			        DeviceAccess perm = new DeviceAccess(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), perm);
	            }
			}


            // Group rows come from GroupRxPermissionTable with the same column layout: group id in
            // column 0, level in column 2.
            TableDef dev2userGroupTable = GroupRxPermissionTable.table;
            QueryArguments req2 = new QueryArguments();
            req2.setMode(1);
            req2.setSql(" WHERE deviceId =  ?  ORDER BY deviceId");
    		if(req2.addParameter(Types.VARCHAR, deviceId) < 0) {
	            DerbyDatabase.setInstance(db);
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
	        }
	        ArrayList<Object[]> records2 = db.selectRows(dev2userGroupTable, req2);
	        count = records2.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUgroupPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records2.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
			        DeviceAccess perm = new DeviceAccess(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), perm);
	            }
			}


	        // Returned after both selects so the handle is not held past the method.
	        DerbyDatabase.setInstance(db);

    		return rec;
    	}
    	
        @Override
        public void savePresetPermissions(String presetId, SettingsFilter filter)
        {
        	// For each of the two tables, the presetId-keyed store call runs before the adds, so
        	// the adds follow it for that preset.
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	permissionStore.removeUserPresetByPresetId(db, presetId);
			for(Map.Entry<String,RowColumn> entry : filter.getUserPermPairs().entrySet()) 
            {
		        // The map key is the user id and goes first; presetId goes second, the same order
		        // savePresetPermData-style callers use for their owner and object.
		        permissionStore.addUserPreset(db, entry.getKey(), presetId, entry.getValue().getPermission());
            }
        	// The group half repeats the pattern against the group preset table; the user and
        	// group halves touch separate tables and do not depend on each other.
        	permissionStore.removeGroupPresetByPresetId(db, presetId);
			for(Map.Entry<String,RowColumn> entry : filter.getUgroupPermPairs().entrySet()) 
            {
		        permissionStore.addGroupPreset(db, entry.getKey(), presetId, entry.getValue().getPermission());
            }

	        DerbyDatabase.setInstance(db);
        }

        @Override
        public void saveDevicePermissions(String deviceId, PermissionSet devicePermSet)
        {
        	// The try/finally below hands the handle back even if a store call throws, so a failed
        	// write cannot leave it checked out.
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        	try
        	{
        	// The deviceId-keyed call runs even when devicePermSet is null. A null set still makes
        	// both store calls but adds no rows.
        	permissionStore.removeUserRxByDeviceId(db, deviceId);
        	if(devicePermSet != null) {
			for(Map.Entry<String,RowColumn> entry : devicePermSet.getUserPermPairs().entrySet()) 
            {
		        // The user id from the map comes first and deviceId second, matching addUserRx's
		        // use in savePresetGroupPermData, where the user id is also first.
		        permissionStore.addUserRx(db, entry.getKey(), deviceId, entry.getValue().getPermission());
            }
			}
        	permissionStore.removeGroupRxByDeviceId(db, deviceId);
        	if(devicePermSet != null) {
			for(Map.Entry<String,RowColumn> entry : devicePermSet.getUgroupPermPairs().entrySet()) 
            {
		        // The group id from the map comes first and deviceId second; savePresetPermData
		        // calls addGroupRx with the same order.
		        permissionStore.addGroupRx(db, entry.getKey(), deviceId, entry.getValue().getPermission());
            }
            }
	        }
	        finally {
	        	DerbyDatabase.setInstance(db);
	        }
        }

        @Override
        public SettingsFilter loadPresetPermissions(String presetId)
        {
        	SettingsFilter rec = new SettingsFilter();
			// Device.toIntId turns the preset id into the number written into the filter; both
			// selects below share this one string.
			String whereStr = "WHERE presetId = " + Device.toIntId(presetId) + " ORDER BY presetId";
			
           
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();
    		
            TableDef userPresetPermTable = UserPresetPermissionTable.TABLE;
            // selectRowsWhere takes the raw WHERE text, unlike selectRows with QueryArguments, so
            // whatever whereStr holds is sent as written.
            ArrayList<Object[]> records = db.selectRowsWhere(userPresetPermTable, whereStr);
            int userCount = records.size();

	        if(userCount > 0) {
	        	Map<String,RowColumn> permMap = rec.getUserPermPairs();
	            for(int i=0; i < userCount; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                // Preset permissions use ActionLevel where device permissions use
	                // DeviceAccess, built from the same masked low byte of column 2.
	                ActionLevel rowPerm = new ActionLevel(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), rowPerm);
	            }
			}


            TableDef groupPresetPermTable = GroupPresetPermissionTable.table;
            // Group rows use the same filter and layout and fill the user-group map of the same
            // SettingsFilter.
            ArrayList<Object[]> grecords = db.selectRowsWhere(groupPresetPermTable, whereStr);
            int groupCount = grecords.size();

	        if(groupCount > 0) {
	        	Map<String,RowColumn> permMap = rec.getUgroupPermPairs();
	            for(int i=0; i < groupCount; i++)
	            {
	                Object[] row = (Object[])grecords.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                ActionLevel rowPerm = new ActionLevel(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), rowPerm);
	            }
			}

           
            DerbyDatabase.setInstance(db);
    		return rec;
        }




        @Override
        public void saveTargetPermissions(String devId, PermissionRecord targetPerm) {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // A null record writes nothing new. Only the two devId-keyed calls run, one for the
            // user table and one for the group table.
            if(targetPerm == null) {
            	permissionStore.removeUserTargetGroupByTargetGroupId(db, devId);
            	permissionStore.removeGroupTargetGroupByTargetGroupId(db, devId);
            }
            else {
                // hasUserPerms returns an object, and the user half runs only when it is non-null.
                // Either half can run without the other.
                if(targetPerm.hasUserPerms() != null) {
                	permissionStore.removeUserTargetGroupByTargetGroupId(db, devId);
					for(Map.Entry<String,RowColumn> entry : targetPerm.getUserPermPairs().entrySet()) 
		            {
				        // The user id from the map goes first and devId second, the same order
				        // saveUserPermData uses with owner first.
				        permissionStore.addUserTargetGroup(db, entry.getKey(), devId, entry.getValue().getPermission());
		            }
				}
                if(targetPerm.hasUgroupPerms() != null) {
                	// The group half works on the group target-group table, keyed first by devId
                	// and then filled one row per user-group entry.
                	permissionStore.removeGroupTargetGroupByTargetGroupId(db, devId);
					for(Map.Entry<String,RowColumn> entry : targetPerm.getUgroupPermPairs().entrySet()) 
		            {
				        permissionStore.addGroupTargetGroup(db, entry.getKey(), devId, entry.getValue().getPermission());
		            }
				}
			}
            DerbyDatabase.setInstance(db);
        }
        
        @Override
    	public PermissionRecord loadTargetPermissions(String devId) throws ServiceException
        {
        	// the id goes into the WHERE clause, so it must be numeric
        	try
        	{
        		// The parsed value is thrown away; it only proves the string is an integer. Input
        		// such as "12x" or null lands in the catch, before any handle is taken, so this
        		// path has nothing to return.
        		int tpg = Integer.valueOf(devId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			PermissionRecord rec = new PermissionRecord();
			// The original string is what is spliced in, so devId "15" gives "WHERE tgpId = 15
			// ORDER BY tgpId".
			String whereStr = "WHERE tgpId = " + devId + " ORDER BY tgpId"; 
			
           
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();
    		
            // AppConnection rows fill the user map; column 0 is the user id and column 2 the
            // level.
            ArrayList<Object[]> userTargetRecords = db.selectRowsWhere(AppConnection.TABLE, whereStr);
        	int count = userTargetRecords.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUserPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])userTargetRecords.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), rowPerm);
	            }
			}


            // DeviceView rows under the same tgpId filter fill the user-group map.
            ArrayList<Object[]> userTargetGroupRecords = db.selectRowsWhere(DeviceView.TABLE, whereStr);
        	count = userTargetGroupRecords.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = rec.getUgroupPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])userTargetGroupRecords.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put(String.valueOf((Integer)row[0]), rowPerm);
	            }
			}

           
            DerbyDatabase.setInstance(db);
    		return rec;
        }





        @Override
        public void saveAllPermissions(String targetGroupId, PermissionData allPerm)  
        {
        	// Each of the four helpers checks out and returns its own handle, so the four writes
        	// are separate steps, not one unit. A failure part-way leaves the earlier ones in
        	// place.
        	saveGroupPermissions(targetGroupId, allPerm.getTargetPermData());
        	// getPresetPermData is written by saveVmcnPermissions, which fills the group preset
        	// table.
        	saveVmcnPermissions(targetGroupId, allPerm.getPresetPermData());
        	// getRxPermData is written by savePresetPermData, which fills the group Rx table.
        	savePresetPermData(targetGroupId, allPerm.getRxPermData());
        	// getVMCNPermData is written by saveRxPermissions, which fills the group VMCN table.
        	saveRxPermissions(targetGroupId, allPerm.getVMCNPermData());
        }

        private void savePresetPermData(String vmcnGroupId, RxPermData rxPerm)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// The groupId-keyed call comes before the adds; here the map keys are device ids and
        	// the group id is fixed.
        	permissionStore.removeGroupRxByGroupId(db, vmcnGroupId);
			for(Map.Entry<String,RowColumn> entry : rxPerm.getPermPairs().entrySet()) 
            {
		        // The group id goes first and the device id second, the same order
		        // saveDevicePermissions uses when its map keys are group ids.
		        permissionStore.addGroupRx(db, vmcnGroupId, entry.getKey(), entry.getValue().getPermission());
            }
        	
	        DerbyDatabase.setInstance(db);
        }

        @Override
    	public void saveGroupPermissions(String groupId, TargetPermData targetPerm)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Two passes run on separate tables, direct targets first and then target groups, and
        	// each pass is preceded by its own groupId-keyed store call.
        	permissionStore.removeGroupTargetByGroupId(db, groupId);
			for(Map.Entry<String,RowColumn> entry : targetPerm.getTargetPerms().entrySet()) 
            {
		        // groupId goes first and the target id from the map second; setGroupPermission
		        // passes its arguments in the same positions.
		        permissionStore.addGroupTarget(db, groupId, entry.getKey(), entry.getValue().getPermission());
            }
			permissionStore.removeGroupTargetGroupByGroupId(db, groupId);
			for(Map.Entry<String,RowColumn> entry : targetPerm.getTargetGroupPerms().entrySet()) 
            {
		        permissionStore.addGroupTargetGroup(db, groupId, entry.getKey(), entry.getValue().getPermission());
            }
        	
	        DerbyDatabase.setInstance(db);
        }

        public void saveRxPermissions(String groupId, VmcnPermData devicePermission)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Fills the group VMCN table from VmcnPermData, one add per map entry after the
        	// groupId-keyed call.
        	permissionStore.removeGroupVmcnByGroupId(db, groupId);
			for(Map.Entry<String,RowColumn> entry : devicePermission.getPermPairs().entrySet()) 
            {
		        permissionStore.addGroupVmcn(db, groupId, entry.getKey(), entry.getValue().getPermission());
            }
        	
	        DerbyDatabase.setInstance(db);
        }

        private void saveVmcnPermissions(String groupId, PresetPermData presetPerm)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Fills the group preset table from PresetPermData; the preset id comes from the map
        	// key.
        	permissionStore.removeGroupPresetByGroupId(db, groupId);
			for(Map.Entry<String,RowColumn> entry : presetPerm.getPermPairs().entrySet()) 
            {
		        permissionStore.addGroupPreset(db, groupId, entry.getKey(), entry.getValue().getPermission());
            }

	        DerbyDatabase.setInstance(db);
        }

    	/**
    	 * Takes a caller-owned handle and never calls setInstance, so the caller must return it.
    	 * Rows are filtered by the owning group, so the map key comes from column 1 (the target),
    	 * not column 0.
    	 */
    	private TargetPermData loadGroupPermissions(DerbyDatabase db, String targetGroupId) throws ServiceException
        {
        	try
        	{
        		// Only proves the id is an integer before it is concatenated; a non-numeric id
        		// raises DATABASE_ERROR.
        		int tpg = Integer.valueOf(targetGroupId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			TargetPermData pdata = new TargetPermData();
			String whereStr = "WHERE groupId = " + targetGroupId + " ORDER BY groupId"; 
			
            	
			// StatsBase rows hold a string target id in column 1, used as the key as-is.
			TableDef permGU2TList = StatsBase.TABLE;
        ArrayList<Object[]> records = db.selectRowsWhere(permGU2TList, whereStr);
        int count = records.size();

        if(count > 0) {
            Map<String,RowColumn> permMap = pdata.getTargetPerms();
            for(int i=0; i < count; i++)
            {
                Object[] row = (Object[])records.get(i);
                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
		         Perm perm = new Perm(permLevel);
	            permMap.put((String)row[1], perm);
            }
		}

        // DeviceView rows hold an integer target-group id in column 1, which is converted to its
        // decimal string for the key.
        TableDef permGT2TList = DeviceView.TABLE;
        ArrayList<Object[]> records2 = db.selectRowsWhere(permGT2TList, whereStr);
        count = records2.size();

        if(count > 0) {
            Map<String,RowColumn> permMap = pdata.getTargetGroupPerms();
            for(int i=0; i < count; i++)
            {
                Object[] row = (Object[])records2.get(i);
                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
		         Perm perm = new Perm(permLevel);
	            permMap.put(String.valueOf((Integer)row[1]), perm);
            }
		}

		// No handle work here; the caller holds db for this and any sibling loaders it runs.
		return pdata;
        }

    	/**
    	 * Reads the group VMCN table for one group; column 1 is a string VMCN id, and each level
    	 * becomes a Perm.
    	 */
    	private VmcnPermData loadRxGroupPermissions(DerbyDatabase db, String vmcnGroupId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(vmcnGroupId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			VmcnPermData pdata = new VmcnPermData();
			String whereStr = "WHERE groupId = " + vmcnGroupId + " ORDER BY groupId"; 
			
            	
            TableDef vmcnPerm2vmcnTable = GroupVmcnPermissionTable.TABLE;
			ArrayList<Object[]> records = db.selectRowsWhere(vmcnPerm2vmcnTable, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put((String)row[1], rowPerm);
            }
			}


    		return pdata;
        }

    	/**
    	 * Reads the group preset table for one group. Column 1 is an integer preset id, turned
    	 * into the key with Device.toIdString, and each level becomes an ActionLevel.
    	 */
    	private PresetPermData loadVmcnGroupPermissions(DerbyDatabase db, String vmcnGroupId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(vmcnGroupId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			PresetPermData pdata = new PresetPermData();
			String whereStr = "WHERE groupId = " + vmcnGroupId + " ORDER BY groupId"; 
			
            	
            TableDef vmcnPerm2preTable = GroupPresetPermissionTable.table;
			ArrayList<Object[]> records = db.selectRowsWhere(vmcnPerm2preTable, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                ActionLevel rowPerm = new ActionLevel(permLevel);
		            // The key conversion differs from the string and String.valueOf keys used
		            // elsewhere, because it goes through Device.toIdString.
		            permMap.put(Device.toIdString(((Integer)row[1]).intValue()), rowPerm);
            }
			}


    		return pdata;
        }
        
    	/**
    	 * Reads the group Rx table for one group; column 1 is a string device id, and each level
    	 * becomes a DeviceAccess.
    	 */
    	private RxPermData loadPresetGroupPermData(DerbyDatabase db, String preGroupId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(preGroupId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			RxPermData pdata = new RxPermData();
			String whereStr = "WHERE groupId = " + preGroupId + " ORDER BY groupId"; 
			
            	
            TableDef devPerm2preTable = GroupRxPermissionTable.table;
			ArrayList<Object[]> records = db.selectRowsWhere(devPerm2preTable, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                DeviceAccess rowPerm = new DeviceAccess(permLevel);
		            permMap.put((String)row[1], rowPerm);
            }
			}


    		return pdata;
        }
        
        @Override
        public void savePermissionData(String userId, PermissionData allPerm)
        {
        	// This is the user-side counterpart of saveAllPermissions. The same four slots of
        	// PermissionData go to user tables, each helper taking and returning its own handle in
        	// this order.
        	saveUserPermData(userId, allPerm.getTargetPermData());
        	saveVmcnGroupPermData(userId, allPerm.getPresetPermData());
        	savePresetGroupPermData(userId, allPerm.getRxPermData());
            saveRxGroupPermData(userId, allPerm.getVMCNPermData());
        }
        
        private void saveVmcnGroupPermData(String permGroupId, PresetPermData presetPerm)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        	
        	// The userId-keyed call runs first; the adds then fill the user preset table with the
        	// user id first and the preset id from the map second.
        	permissionStore.removeUserPresetByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : presetPerm.getPermPairs().entrySet()) 
            {
		        permissionStore.addUserPreset(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }
	        DerbyDatabase.setInstance(db);
        }

       private void savePresetGroupPermData(String permGroupId, RxPermData devicePermission)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Fills the user Rx table; the map keys are device ids.
        	permissionStore.removeUserRxByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : devicePermission.getPermPairs().entrySet()) 
            {
		        permissionStore.addUserRx(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }
        	
	        DerbyDatabase.setInstance(db);
        }

            private void saveRxGroupPermData(String permGroupId, VmcnPermData vmcnPerm)
        {
        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Fills the user VMCN table; the map keys are VMCN ids.
        	permissionStore.removeUserVmcnByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : vmcnPerm.getPermPairs().entrySet()) 
            {
		        permissionStore.addUserVmcn(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }
        	
	        DerbyDatabase.setInstance(db);
        }
        
        @Override
        public void saveUserPermData(String permGroupId, TargetPermData allPerm)
        {

        	DerbyDatabase db = DerbyDatabase.getInstanceHolder();

        	// Two passes, user-to-target then user-to-target-group, and each starts with its own
        	// userId-keyed store call.
        	permissionStore.removeUserTargetByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : allPerm.getTargetPerms().entrySet()) 
            {
		        permissionStore.addUserTarget(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }
			permissionStore.removeUserTargetGroupByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : allPerm.getTargetGroupPerms().entrySet()) 
            {
		        permissionStore.addUserTargetGroup(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }

	        DerbyDatabase.setInstance(db);

        }
        
    	/**
    	 * Caller-owned handle, as in loadGroupPermissions. Rows are filtered by the user, so the
    	 * key comes from column 1.
    	 */
    	private TargetPermData loadUserPermissions(DerbyDatabase db, String userId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(userId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			TargetPermData pdata = new TargetPermData();
			String whereStr = "WHERE userId = " + userId + " ORDER BY userId"; 
			
            	
            // ConnectionEvent rows fill the target map; column 1 is a string target id.
            TableDef permU2TList = ConnectionEvent.TABLE;
			ArrayList<Object[]> records = db.selectRowsWhere(permU2TList, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getTargetPerms();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put((String)row[1], rowPerm);
            }
			}


            // AppConnection rows fill the target-group map; column 1 is an integer converted to a
            // decimal string. loadTargetPermissions reads this table too, filtered by tgpId
            // instead.
            ArrayList<Object[]> records2 = db.selectRowsWhere(AppConnection.TABLE, whereStr);
        	count = records2.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getTargetGroupPerms();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records2.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put(String.valueOf((Integer)row[1]), rowPerm);
            }
			}


            
    		return pdata;
        }

    	/**
    	 * Reads the user VMCN table for one user; column 1 is a string key and each level becomes
    	 * a Perm.
    	 */
    	private VmcnPermData loadUserRxPermissions(DerbyDatabase db, String userId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(userId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			VmcnPermData pdata = new VmcnPermData();
			String whereStr = "WHERE userId = " + userId + " ORDER BY userId"; 
			
            	
            TableDef permU2vmcnList = UserVmcnPermissionTable.TABLE;
			ArrayList<Object[]> records = db.selectRowsWhere(permU2vmcnList, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                Perm rowPerm = new Perm(permLevel);
		            permMap.put((String)row[1], rowPerm);
            }
			}

			
            
    		return pdata;
        }

    	/**
    	 * Reads the user preset table. The integer column 1 goes through Device.toIdString,
    	 * matching loadVmcnGroupPermissions on the group side.
    	 */
    	private PresetPermData loadUserVmcnPermissions(DerbyDatabase db, String userId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(userId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			PresetPermData pdata = new PresetPermData();
			String whereStr = "WHERE userId = " + userId + " ORDER BY userId"; 
			
            	
            TableDef permU2preList = UserPresetPermissionTable.TABLE;
			ArrayList<Object[]> records = db.selectRowsWhere(permU2preList, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                ActionLevel rowPerm = new ActionLevel(permLevel);
		            permMap.put(Device.toIdString(((Integer)row[1]).intValue()), rowPerm);
            }
			}

			
            
    		return pdata;
        }

    	/**
    	 * Reads the user Rx table; column 1 is a string device id and each level becomes a
    	 * DeviceAccess.
    	 */
    	private RxPermData loadUserPresetPermData(DerbyDatabase db, String userId) throws ServiceException
        {
        	try
        	{
        		int tpg = Integer.valueOf(userId).intValue();
        	}
        	catch(Exception ex)
        	{
            	throw new ServiceException(ResultCode.DATABASE_ERROR);
        	}
        	
			RxPermData pdata = new RxPermData();
			String whereStr = "WHERE userId = " + userId + " ORDER BY userId"; 
			
            	
            TableDef permU2devList = UserRxPermissionTable.TABLE;
			ArrayList<Object[]> records = db.selectRowsWhere(permU2devList, whereStr);
        	int count = records.size();

	        if(count > 0) {
	        	Map<String,RowColumn> permMap = pdata.getPermPairs();
	            for(int i=0; i < count; i++)
	            {
	                Object[] row = (Object[])records.get(i);
	                byte permLevel = (byte)(((Integer)row[2]).intValue() & 0x0FF);
	                DeviceAccess rowPerm = new DeviceAccess(permLevel);
		            permMap.put((String)row[1], rowPerm);
            }
			}

			
            
    		return pdata;
        }
        
        @Override
        public void deleteTargetPermissions(String targetId) {
            // double any quote so the id cannot leave the SQL string literal
            String safeTargetId = (targetId == null) ? null : targetId.replace("'", "''");
            // For targetId "tx'1" this gives WHERE targetId = 'tx''1', so the whole id stays one
            // SQL string value.
            String targetWhere = "WHERE targetId = '" + safeTargetId + "'";
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			// buildDeleteSql joins a table name with the WHERE text, and executeStatement runs the
			// result. ConnectionEvent is cleared first, then StatsBase with the same filter.
			String sqlStr = db.buildDeleteSql(ConnectionEvent.TABLE.tableName, targetWhere);
			db.executeStatement(sqlStr);
			sqlStr = db.buildDeleteSql(StatsBase.TABLE.tableName, targetWhere);
			db.executeStatement(sqlStr);
            DerbyDatabase.setInstance(db);
        }


        @Override
        public void deleteTgpPermissions(String targetGroupId) {
            int tgpId;
            try {
                // A non-numeric id returns before a handle is taken and deletes nothing, with no
                // error reported.
                tgpId = Integer.parseInt(targetGroupId);
            }
            catch(NumberFormatException ex) {
                // only numeric ids are put into the WHERE clause
                return;
            }
            // The parsed int is spliced, not the raw text, so "007" becomes "WHERE tgpId = 7".
            String whereStr = "WHERE tgpId = " + tgpId;
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			// Clears AppConnection and then DeviceView, the two tables loadTargetPermissions reads
			// under the same tgpId filter.
			String sqlStr = db.buildDeleteSql(AppConnection.TABLE.tableName, whereStr);
			db.executeStatement(sqlStr);
			sqlStr = db.buildDeleteSql(DeviceView.TABLE.tableName, whereStr);
			db.executeStatement(sqlStr);
            DerbyDatabase.setInstance(db);
        }

    @Override
    public void deleteGroupPermissions(String groupId) {
            int id;
            try {
                id = Integer.parseInt(groupId);
            }
            catch(NumberFormatException ex) {
                // only numeric ids are put into the WHERE clause
                return;
            }
            // The parsed int is used as in deleteTgpPermissions; "12" becomes "WHERE groupId =
            // 12".
            String whereStr = "WHERE groupId = " + id;
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			// Clears StatsBase and then DeviceView, the pair loadGroupPermissions reads for a
			// group.
			String sqlStr = db.buildDeleteSql(StatsBase.TABLE.tableName, whereStr);
			db.executeStatement(sqlStr);
			sqlStr = db.buildDeleteSql(DeviceView.TABLE.tableName, whereStr);
			db.executeStatement(sqlStr);
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void deleteUserPermissions(String userId) {
            int id;
            try {
                id = Integer.parseInt(userId);
            }
            catch(NumberFormatException ex) {
                // only numeric ids are put into the WHERE clause
                return;
            }
            String userWhere = "WHERE userId = " + id;
            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			// Clears ConnectionEvent and then AppConnection, the pair loadUserPermissions reads
			// for a user.
			String sqlStr = db.buildDeleteSql(ConnectionEvent.TABLE.tableName, userWhere);
			db.executeStatement(sqlStr);
			sqlStr = db.buildDeleteSql(AppConnection.TABLE.tableName, userWhere);
			db.executeStatement(sqlStr);
            DerbyDatabase.setInstance(db);
        }

    @Override
    public void setUserPermission(String userId, String targetId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Writes one pair through the group target-group calls: the pair-keyed call first,
            // then the add with the level from perm.getPermission().
            permissionStore.removeGroupTargetGroup(db, userId, targetId);
            permissionStore.addGroupTargetGroup(db, userId, targetId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setUgroupPermission(String userId, String targetId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Uses the user target-group calls with the same lookup-then-add order for the one
            // pair.
            permissionStore.removeUserTargetGroup(db, userId, targetId);
            permissionStore.addUserTargetGroup(db, userId, targetId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setGroupPermission(String targetId, String targetGroupId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Group-to-target pair: targetId goes in the first position and targetGroupId in the
            // second, in both calls.
            permissionStore.removeGroupTarget(db, targetId, targetGroupId);
            permissionStore.addGroupTarget(db, targetId, targetGroupId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setTargetPermission(String targetId, String userId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // User-to-target pair: the lookup call runs on the same two ids before the add.
            permissionStore.removeUserTarget(db, targetId, userId);
            permissionStore.addUserTarget(db, targetId, userId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }


        private int updateDeviceRecord(DerbyDatabase db, TransmitterDevice dev)
    {
        // The row is sized to the full column list, but only indices 1 to 8 are filled. cols tells
        // updateRow which of them to write, so index 0 and any later columns keep their stored
        // values.
        Object[] usrRow = new Object[TxBasicTable.SCHEMA.length];
        usrRow[1] = dev.getName();
        usrRow[2] = dev.getMode();
        // Column 3 is always written as 1, whatever the device holds.
        usrRow[3] = Integer.valueOf(1);
	    usrRow[4] = dev.getDeviceType();
        usrRow[5] = dev.getMacAddressStr();
        // getHostAddress gives the textual form of the active address, stored as a string column.
        usrRow[6] = dev.getActiveIPAddr().getHostAddress();
        usrRow[7] = dev.getRfIdOption();
        usrRow[8] = dev.getAlarmEffect();
        int cols[] = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // The id is passed through quoteLiteral before being wrapped in quotes, so an id with a
        // quote stays one literal.
        String whereStr = "deviceId = '" + quoteLiteral(dev.getId()) + "'";
        // Returns whatever updateRow reports, unchanged.
        return db.updateRow(TxBasicTable.TABLE, usrRow, cols, whereStr);
    }
    
    private int updateDeviceData(DerbyDatabase db, DeviceBase2 dev, String firmVersion, byte[] fwVersionBytes)
    {
    	// TransmitterDevice is checked first, so a device that is both types is written to the Tx
    	// table only.
    	if(dev instanceof TransmitterDevice)
    	{
	        Object[] devRow = new Object[TxBasicTable.SCHEMA.length];
	        // The raw version bytes go to column 9 and the version text to column 11; only those
	        // two columns are listed for update.
	        devRow[9] = fwVersionBytes;
	        devRow[11] = firmVersion;
	        int cols[] = { 9, 11 };
	        String whereStr = "deviceId = '" + quoteLiteral(dev.getId()) + "'";
	        return db.updateRow(TxBasicTable.TABLE, devRow, cols, whereStr);
	    }
    	else if(dev instanceof RxDevice)
    	{
	        Object[] devRow = new Object[RxBasicTable.columns.length];
	        // The Rx table keeps the same two firmware fields one column lower, at 8 and 10.
	        devRow[8] = fwVersionBytes;
	        devRow[10] = firmVersion;
	        int cols[] = { 8, 10 };
	        String whereStr = "deviceId = '" + quoteLiteral(dev.getId()) + "'";
	        return db.updateRow(RxBasicTable.table, devRow, cols, whereStr);
    	}
    	else
    	{
    		// -1 means the device is neither type; no table is touched.
    		return -1;
    	}
    }

    // double any quote so the value cannot leave the SQL string literal
    private static String quoteLiteral(Object value)
    {
        // String.valueOf accepts any object, so a null value becomes the text null; a value a'b
        // becomes a''b.
        return String.valueOf(value).replace("'", "''");
    }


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
		Object[] params = new Object[TxPropertyTable.SCHEMA.length];
		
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
		params[44] = IntStringDevice.fromNullableString(tx.getLocationId());
		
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
		Object[] buf = new Object[TxBasicTable.SCHEMA.length];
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
		Object[] value = new Object[DeviceTable2.columns.length];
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
		value[42] = IntStringDevice.fromNullableString(rx.getLocationId());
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
		value[14] = IntStringDevice.fromNullableString(ti.getLocationId());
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

		value[7] = IntStringDevice.fromNullableString(tvwall.getLocationId());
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
		List<PresetItem> list = Arrays.asList(tvwall.getItems());
		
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
		synchronized (TxBasicTable.TABLE) {
			// A missing row gives DEVICE_NOT_FOUND rather than FAIL, so callers can tell the two
			// cases apart.
			boolean isExist = deviceTable.existsById(derbyDb, TxBasicTable.TABLE, tx.getId());
			if(!isExist){
				DerbyDatabase.setInstance(derbyDb);
				throw new ServiceException(ErrorCode.DEVICE_NOT_FOUND);
			}
			// The basic row is updated before the property row, and each step's -1 ends the call
			// with FAIL.
			int ret = updateDeviceRecord(derbyDb, tx);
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
            String where = db.buildDeleteSql(PresetItemTable.table.tableName, whereClause);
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
        String whereSql= db.buildDeleteSql(TxBasicTable.TABLE.tableName, whereClause);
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
        String whereSql= db.buildDeleteSql(RxBasicTable.table.tableName, whereClause);
        boolean deleted = db.executeStatement(whereSql);
        DerbyDatabase.setInstance(db);
        // The session cache entry is removed only after the delete reports success, so a failed
        // delete leaves any cached session in place.
        if(deleted)
            ServerMain.getSessionCache().removeItem(deviceId, 2);

        return deleted ? 1 : -1;
    }

    @Override
    public int removeTarget(String targetId) {
        // The same quote doubling applies to target ids before they are placed inside the literal.
        String whereClause = "WHERE targetId = '" + StringUtils.replace(targetId, "'", "''") + "'";

        DerbyDatabase db = DerbyDatabase.getInstanceHolder();
        String where = db.buildDeleteSql(TargetColumns.table.tableName, whereClause);
        boolean deleted = db.executeStatement(where);
        DerbyDatabase.setInstance(db);
        if(deleted)
            ServerMain.getSessionCache().removeItem(targetId, 1);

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
        String where = db.buildDeleteSql(PresetBasicTable.table.tableName, whereClause);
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
        String where = db.buildDeleteSql(PresetPollingTable.table.tableName, whereClause);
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
        ArrayList<Object[]> basics = db.selectRowsWhere(TxBasicTable.TABLE, whereClause);
        int size = basics.size();
        TransmitterDevice[] array = new TransmitterDevice[size];
        ArrayList<Object[]> properties = db.selectRowsWhere(TxPropertyTable.TABLE, whereClause);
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
        String txColumnId = TxBasicTable.SCHEMA[0].name;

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
        Object[] object1 = db.selectOne(RxBasicTable.table.columns, RxBasicTable.table.tableName, args);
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

        Object[] object2 = db.selectOne(DeviceTable2.table.columns, DeviceTable2.table.tableName, args);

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
        Object[] object1 = db.selectOne(TargetColumns.table.columns, TargetColumns.table.tableName, args);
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

        Object[] object2 = db.selectOne(TargetSettingsColumns.table.columns, TargetSettingsColumns.table.tableName, args);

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
        Object[] object1 = db.selectOne(TxBasicTable.TABLE.columns, TxBasicTable.TABLE.tableName, args);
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

        Object[] object2 = db.selectOne(TxPropertyTable.TABLE.columns, TxPropertyTable.TABLE.tableName, args);

        TransmitterDevice transmitterDevice = buildTxDevice(object1, object2);
        DerbyDatabase.setInstance(db);

        return transmitterDevice;
    }

	
	/**
	 * Loads one polling entry in two queries: the PresetPollingTable row gives the name fields and
	 * two integers, then the matching PresetItemTable rows give the preset ids. Returns null when
	 * no polling row exists.
	 */
	@Override
	public PollingEntry getPolling(String pollingId) {
		PollingEntry entry = null;
		// The id is turned into an int first, so only a number is concatenated into the WHERE
		// clause.
		int id = Device.toIntId(pollingId);
		String where = "WHERE PollingId = " + id;
		
		DbSession session = DbSession.getInstanceHolder();
		Object[] values = session.selectRow(PresetPollingTable.table, where);
		// The session is handed back here because the setInstance call further down is never
		// reached on this path.
		if (values == null) {
			DbSession.setInstance(session);
			return null;
		}
		
		// Row layout relied on: columns 1 and 2 are strings, 3 and 4 are integers. The preset list
		// starts empty and is replaced once the item rows are read.
		entry = new PollingEntry(id, (String)values[1], (String)values[2],
				((Integer)values[3]).intValue(), ((Integer)values[4]).intValue(), new ArrayList());
		where = "WHERE PollingId = " + id + " ORDER BY " + PresetPollingItemTable.columns[2].name + " ASC ";
		ArrayList list = new ArrayList();
		ArrayList records = session.selectRowsWhere(PresetItemTable.table, where);
		// The session can go back now because the loop below only reads the list that was already
		// fetched.
		DbSession.setInstance(session);
		for (int i = 0; i < records.size(); i++) {
			values = (Object[])records.get(i);
			// Column 1 of each item row is copied into the list as an Integer preset id.
			list.add(Integer.valueOf(((Integer)values[1]).intValue()));
		}

		entry.setPresetList(list);

		return entry;
	}
	
	/**
	 * Builds a Device from its PresetBasicTable row and attaches the PresetItem rows that share
	 * the same presetId. Returns null when the basic row is missing.
	 */
	@Override
	public Device getPreset(String presetId) {
		Device device = null;
		int id = Device.toIntId(presetId);
		String where = "WHERE presetId = " + id;

		DbSession session = DbSession.getInstanceHolder();
		Object[] values = session.selectRow(PresetBasicTable.table, where);
		if (values == null) {
			DbSession.setInstance(session);
			return null;
		}
		
		// Column 4 is the preset type. It is read as an int and narrowed to a byte in the
		// constructor below, which keeps only the low 8 bits, so 300 would become 44.
		int type = ((Integer)values[4]).intValue();
		// Column order used: 1 and 2 are strings, 8 is a string, 3 is an int, 4 is the type. The
		// id is rebuilt from the int with Device.toIdString.
		device = new Device(Device.toIdString(id), (String)values[1], (String)values[2], (String)values[8], ((Integer)values[3]).intValue(), (byte)type);
		String tvwallParams = (String)values[5];
		// A null or empty wall parameter string leaves the device's wall settings unset instead of
		// calling WallParams.parse.
		if (tvwallParams != null && tvwallParams.length() > 0) {
			device.setTvwallParams(WallParams.parse(tvwallParams));
		}
		
		ArrayList list = new ArrayList();
		// The same "presetId = id" clause is reused, so the items are exactly those rows in
		// PresetItemTable tagged with this preset.
		ArrayList records = session.selectRowsWhere(PresetItemTable.table, where);
		DbSession.setInstance(session);
		
		for (Iterator iterator = records.iterator(); iterator.hasNext();) {
			values = (Object[])iterator.next();
			// Item row layout: column 1 holds the rx device ids, 2 the target ids, 3 the item
			// index and 4 the layout operation.
			int index = ((Integer)values[3]).intValue();
			String rxDeviceIds = (String)values[1];
			String targetDeviceIds = (String)values[2];
			String layoutOperation = (String)values[4];
			
			list.add(new PresetItem(index, rxDeviceIds, targetDeviceIds, layoutOperation));
		}
		
		// toArray with a zero-length array returns a PresetItem[] sized to the list, so a preset
		// with no items gets an empty array rather than null.
		PresetItem[] items = (PresetItem[]) list.toArray(new PresetItem[0]);
		device.setItems(items);

		return device;
	}
	
	/**
	 * Returns raw RxRgroupTable rows whose deviceId is not the empty string, without converting
	 * them. Under SQL comparison rules, rows with a NULL deviceId are excluded as well.
	 */
	@Override
	public ArrayList<Object[]> listRxGroupMemberRows()
	{	
		
      String whereClause = "WHERE deviceId"
         	+" != ''";
      DbSession dbSession = DbSession.getInstanceHolder();
      ArrayList<Object[]> records = dbSession.selectRowsWhere(RxRgroupTable.table, whereClause);
      DbSession.setInstance(dbSession);
      
      return records;
	}

   /* ------------------------------------------------------
    * RX Group methods.
    * ------------------------------------------------------
    */
   
   @Override
   public RxGroup[] listRxGroups() {
	   	// Lists every rx group. It reads all basic rows, then for each group it runs a join query
	   	// for its members and places each member in the slot given by its stored rgpIndex.
	   	DbSession session;
   		RxGroup[] rxGroups;

   		String orderByClause = "ORDER BY rgpName";
		session = DbSession.getInstanceHolder();
		// An empty where clause selects every basic row, so there is one RxGroup per row, in the
		// order the database returns them.
		ArrayList<Object[]> summaries = session.selectRowsWhere(RgroupBasicTable.table, "");
		
		// The join returns device id, device name and rgpIndex in that order, so values[2] in the
		// loop below is the member's stored position.
		ColumnDef[] memberColumns = ColumnDef.parseColumns(new String[] { 
			"KeTableRxBasic.deviceId", "VARCHAR(32)", "", "",
			"KeTableRxBasic.deviceName", "VARCHAR(32)", "", "",
			"KeTableRxRgroup.rgpIndex","INT","","" });
		String tableNames = "KeTableRxRgroup, KeTableRxBasic";
		// The result array is sized to the number of basic rows, and each slot is filled exactly
		// once by the loop.
		rxGroups = new RxGroup[summaries.size()];
		
		int index = 0;
		for (Object[] summary : summaries) {
			// Get summary values.
			String id = String.valueOf((Integer)summary[0]);
			String name = (String)summary[1];
			String description = (String)summary[2];
			String devKtype = (String)summary[6];
			int type = ((Integer)summary[3]).intValue();
			int boundless = ((Integer)summary[4]).intValue();
			boolean trustMode = ((Boolean)summary[5]).booleanValue();
			
			// Get array of member info.
			String whereClause = "WHERE rgpId = " + id;
			// The join pairs membership rows with rx basic rows on deviceId, and the ORDER BY
			// rgpIndex is what the slot loop relies on.
			ArrayList<Object[]> members = session.selectAllWhere(memberColumns, tableNames, whereClause + " AND KeTableRxBasic.deviceId = KeTableRxRgroup.deviceId ORDER BY rgpIndex");
			int memberCount = members.size();
			
			// Build arrays of member ids and names sized for the number of members.
			// Slots whose index has no matching rgpIndex row are left empty.
			String[] memberIds = new String[memberCount];
			String[] memberNames = new String[memberCount];
			// Iterate over the table entries and build down the member arrays.
			int mcount = 0;
			// mindex is the slot and mcount is the next unused row. A row fills a slot only when
			// its rgpIndex equals the slot; otherwise the slot gets "" and the row waits. Example
			// with three rows at rgpIndex 0, 2 and 5: slot 0 takes row 0, slot 1 gets "", slot 2
			// takes the second row, and the loop ends at three slots, so the row at index 5 is not
			// placed.
			for (int mindex = 0; mindex < memberCount; mindex++)
			{	if (mcount < memberCount)
				{
					Object[] values = (Object[])members.get(mcount);
					if (((Integer)values[2]).intValue() != mindex)
					{	memberIds[mindex] = "";	// no member at this index
						memberNames[mindex] = "";	// no member at this index
					}
					else
					{	memberIds[mindex] = (String)values[0];
						memberNames[mindex] = (String)values[1];
						mcount += 1;
					}
				}
				else
				{	memberIds[mindex] = "";	// no member at this index
					memberNames[mindex] = "";	// no member at this index
				}
			}

			rxGroups[index] = new RxGroup(id, name, description, devKtype, type, boundless, trustMode, memberIds, memberNames);
			index += 1;
		}
		
		// The session goes back only after the loop because every member query inside it uses the
		// same session.
		DbSession.setInstance(session);
		
		return rxGroups;
	}
	
	/**
	 * Reads one rx group the same way listRxGroups does. Returns null for a non-numeric id or a
	 * group with no basic row.
	 */
	@Override
	public RxGroup getRxGroup(String rgpId) {
		DbSession session;
		RxGroup values;

		try {
			// The parse only checks the id: non-integer text returns null before the raw string is
			// concatenated into SQL.
			int id = Integer.valueOf(rgpId).intValue();
		} catch (Exception e) {
			return null;
		}
		
		String whereClause = "WHERE rgpId = " + rgpId;
		session = DbSession.getInstanceHolder();
		// Lookup basic info.
		Object[] summary = session.selectRow(RgroupBasicTable.table, whereClause);
		if (summary == null) {
			DbSession.setInstance(session);
			return null;
		}
		String name = (String)summary[1];
		String description = (String)summary[2];
		String devKtype = (String)summary[6];
		int type = ((Integer)summary[3]).intValue();
		int boundless = ((Integer)summary[4]).intValue();
		boolean trustMode = ((Boolean)summary[5]).booleanValue();

		ColumnDef[] memberColumns = ColumnDef.parseColumns(new String[] { 
			"KeTableRxBasic.deviceId", "VARCHAR(32)", "", "",
			"KeTableRxBasic.deviceName", "VARCHAR(32)", "", "",
			"KeTableRxRgroup.rgpIndex","INT","","" });
		String tableNames = "KeTableRxRgroup, KeTableRxBasic";
		// Get array of member info.
		whereClause = "WHERE rgpId = " + rgpId;
		ArrayList<Object[]> members = session.selectAllWhere(memberColumns, tableNames, whereClause + " AND KeTableRxBasic.deviceId = KeTableRxRgroup.deviceId ORDER BY rgpIndex");
		int memberCount = members.size();
		
		// Both queries are done, so the session goes back before the arrays are built.
		DbSession.setInstance(session);

		// Build arrays of member ids and names sized for the number of members.
		// Slots whose index has no matching rgpIndex row are left empty.
		String[] memberIds = new String[memberCount];
		String[] memberNames = new String[memberCount];
		// Iterate over the table entries and build down the member arrays.
		int index = 0;
		// Same slot rule as listRxGroups: a row is consumed only when its rgpIndex matches the
		// slot, and unmatched slots hold "".
		for (int mindex = 0; mindex < memberCount; mindex++)
		{	if (index < memberCount)
			{
				Object[] row = (Object[])members.get(index);
				if (((Integer)row[2]).intValue() != mindex)
				{	memberIds[mindex] = "";	// no member at this index
					memberNames[mindex] = "";	// no member at this index
				}
				else
				{	memberIds[mindex] = (String)row[0];
					memberNames[mindex] = (String)row[1];
					index += 1;
				}
			}
			else
			{	memberIds[mindex] = "";	// no member at this index
				memberNames[mindex] = "";	// no member at this index
			}
		}

		// The returned id is the caller's string as given, so "007" passes the parse check and
		// stays "007" in the result.
		values = new RxGroup(rgpId, name, description, devKtype, type, boundless, trustMode, memberIds, memberNames);
		return values;
	}
	
	/**
	 * Inserts the group's basic row, stores the generated id on the passed object, adds one member
	 * row per id with its array position, then returns a fresh read of the group.
	 */
	@Override
	public RxGroup addRxGroup(RxGroup rxGroup) {
		try {
			// Slot 0 stays null because the id is produced by insertRxGroup and returned as text.
			Object[] summary = new Object[RgroupBasicTable.columns.length];
			summary[1] = rxGroup.getName();
			summary[2] = rxGroup.getDescription();
			summary[3] = rxGroup.getType();
			summary[4] = rxGroup.getBoundlessMode();
			summary[5] = rxGroup.getLoginFlag();
			summary[6] = rxGroup.getDevKtype();
			DbSession session = DbSession.getInstanceHolder();
			
			// Insert new rx group into database.
			String sid = deviceManager.insertRxGroup(session, summary);
			
			// An id starting with "-" marks a failed insert. The ServiceException thrown here goes
			// through the catch below like any other failure.
			if (sid.startsWith("-"))
			{
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.FAIL);
			}
			rxGroup.setId(sid);
			
			String[] memberIds = rxGroup.getMemberIds();
			int memberCount = memberIds.length;
			// Each member's array position is stored as its index, so getRxGroup can put it back
			// in the same slot.
			for (int mindex = 0; mindex < memberCount; mindex++)
			{	deviceManager.addRxGroupMember(session, memberIds[mindex], sid, mindex);
			}
			DbSession.setInstance(session);

			// Re-reading returns what the database now holds, including the slot handling, rather
			// than the object that was passed in.
			return getRxGroup(sid);
		} catch (Throwable thrown) {
			// Every Throwable, including the ServiceException above, is passed to rethrow from
			// BaseDataAccess, and whatever that returns is thrown.
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Deletes the group's basic row and returns 1 when executeStatement reports success. It
	 * returns -1 for a non-numeric id or a failed delete.
	 */
	@Override
	public int removeRxGroup(String rgpId) {
		try {
			Integer.valueOf(rgpId).intValue();
		} catch (Exception e) {
			return -1;
		}
		// Delete the rx group from the database.
		String whereClause = "WHERE rgpId = " + rgpId;
		DbSession session = DbSession.getInstanceHolder();
		boolean result = session.executeStatement(session.buildDeleteSql(RgroupBasicTable.table.tableName, whereClause));
		DbSession.setInstance(session);
		
		return (result ? 1 : -1);
	}

	/**
	 * Returns the rx devices that are members of an rx group.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/><i>id</i> - key of group whose members will be listed
	 * </ul>
	 */
	@Override
	public RxDevice[] listRxGroupDevices(String rgpId)
		throws ServiceException {
		// Looks up the membership rows for the group and resolves each one to an RxDevice through
		// findRxDevice, keeping table order.
		DbSession session;
		
		try {
			int id = Integer.valueOf(rgpId).intValue();
		} catch (Exception e) {
			// A non-numeric group id is reported as DATABASE_ERROR here, not DEVICE_NOT_FOUND.
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}

		String whereClause = "WHERE rgpId = " + rgpId;
		session = DbSession.getInstanceHolder();
		// Lookup rx devices.
		ArrayList<Object[]> summaries = session.selectRowsWhere(RxRgroupTable.table, whereClause);
		DbSession.setInstance(session);
		int size = summaries.size();
		
		String[] deviceIds = new String[size];
		RxDevice[] rxDevices = new RxDevice[size];
		for (int i = 0; i < size; i++) {
			// Column 0 of each membership row is the receiver id that findRxDevice takes.
			deviceIds[i] = (String)summaries.get(i)[0];
			rxDevices[i] = findRxDevice(deviceIds[i]);
		}
		
		return rxDevices;
	}
	
	/**
	 * Updates the basic info and the members of one rx group.
	 * 
	 * <p>
	 * Returns the updated group.
	 */
	@Override
	public RxGroup updateRxGroup(RxGroup rxGroup) {
		// Overwrites columns 1 to 6 of the basic row, replaces all member rows with the new list,
		// and returns the group as re-read from the database.
		int id;
		
		try {
			DbSession session;
            String rgpId = rxGroup.getId();
			try {
				Integer.valueOf(rgpId).intValue();
			} catch (Exception e) {
				// A non-numeric id and a missing group both end as DEVICE_NOT_FOUND.
				throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
			}
			String whereClause = "WHERE rgpId = " + rgpId;
			session = DbSession.getInstanceHolder();
			
			if (!session.existsWhere(RgroupBasicTable.table, whereClause)) {
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
			}
			
			// Define a new object array containing new values for the rx entry.
			Object summary[] = new Object[RgroupBasicTable.columns.length];
			summary[1] = rxGroup.getName();
			summary[2] = rxGroup.getDescription();
			summary[3] = rxGroup.getType();
			summary[4] = rxGroup.getBoundlessMode();
			summary[5] = rxGroup.getLoginFlag();
			summary[6] = rxGroup.getDevKtype();
			// Only these column positions are written, so the id in column 0 keeps its stored
			// value.
			int[] updateSummaryColumns = { 1, 2, 3, 4, 5, 6 };

			// Update basic info in database.
			whereClause = "rgpId = " + rgpId;
			id = session.updateRow(RgroupBasicTable.table, summary, updateSummaryColumns, whereClause);
			// updateRow returning -1 is treated as failure, and the session is handed back before
			// the throw.
			if (id == -1) {
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.FAIL);
			}

			// Delete old member relations.
			deviceManager.deleteRxGroupMembers(session, rgpId);
						
			// Add new member relations.
			for (int index = 0; index < rxGroup.getMemberIds().length; index++) {
				String memberId = rxGroup.getMemberIds()[index];
				deviceManager.addRxGroupMember(session, memberId, rgpId, index);
			}
			
			DbSession.setInstance(session);

			return getRxGroup(rgpId);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

   /* ------------------------------------------------------
    * Target Group methods.
    * ------------------------------------------------------
    */
   
    /**
     * Returns all target groups.
     */
    @Override
    public DeviceRecord[] listTargetGroups() {
    	// Lists all target groups with their members. Unlike rx groups there is no slot placement:
    	// members appear in the order the join returns them.
    	DbSession session;
    	DeviceRecord[] targetGroups;

    	// Get array of target group summaries.
    	String orderBy = "ORDER BY tgpName";
		session = DbSession.getInstanceHolder();
		ArrayList<Object[]> summaries = session.selectRowsWhere(TgroupBasicTable.TABLE, "");
		
		ColumnDef[] memberColumns = ColumnDef.parseColumns(new String[] { 
				"KeTableTargetBasic.targetId", "VARCHAR(32)", "", "",
				"KeTableTargetBasic.targetName", "VARCHAR(32)", "", "" });
		String tableNames = "KeTableTargetTgroup, KeTableTargetBasic";
		targetGroups = new DeviceRecord[summaries.size()];
		
		int index = 0;
		for (Object[] summary : summaries) {
			// Get summary values.
			String id = String.valueOf((Integer)summary[0]);
			String name = (String)summary[1];
			String description = (String)summary[2];
			// Target group row layout: 0 is the integer id, 1 the name, 2 the description, 3 the
			// devKtype.
			String devKtype = (String)summary[3];
			
			// Get array of member info.
			String whereClause = "WHERE tgpId = " + id;
			// This join has no ORDER BY, so member order is whatever the database produces.
			ArrayList<Object[]> members = session.selectAllWhere(memberColumns, tableNames, whereClause + " AND KeTableTargetBasic.targetId = KeTableTargetTgroup.targetId");
			int memberCount = members.size();
			
			// Build arrays of member ids and names sized for the number of members.
			String[] memberIds = new String[memberCount];
			String[] memberNames = new String[memberCount];
			for (int i = 0; i < memberCount; i++) {
				Object[] values = (Object[])members.get(i);
				memberIds[i] = (String)values[0];
				memberNames[i] = (String)values[1];
			}

			targetGroups[index] = new DeviceRecord(id, name, description, devKtype, memberIds, memberNames);
			index += 1;
		}
		
		DbSession.setInstance(session);
		
		return targetGroups;
    }
	
	/**
	 * Reads one target group using a session the caller already holds. It neither takes nor
	 * returns a session, so the callers below can use it inside their own borrow. Returns null for
	 * a non-numeric id or a missing row.
	 */
	private DeviceRecord loadTargetGroup(DbSession session, String tgpId) {
		DeviceRecord values;
		
		try {
			int id = Integer.valueOf(tgpId).intValue();
		} catch (Exception e) {
			return null;
		}

		String whereClause = "WHERE tgpId = " + tgpId;
		Object[] summary = session.selectRow(TgroupBasicTable.TABLE, whereClause);
		if (summary == null)
			return null;
		String name = (String)summary[1];
		String description = (String)summary[2];
		String devKtype = (String)summary[3];

        ColumnDef[] memberColumns = ColumnDef.parseColumns(new String[] {
            "KeTableTargetBasic.targetId", "VARCHAR(32)", "", "",
            "KeTableTargetBasic.targetName", "VARCHAR(32)", "", ""});
        String tableNames = "KeTableTargetTgroup, KeTableTargetBasic";
		// Get array of member info.
		whereClause = "WHERE tgpId = " + tgpId;
		ArrayList<Object[]> members = session.selectAllWhere(memberColumns, tableNames,
		        whereClause + " AND KeTableTargetBasic.targetId = KeTableTargetTgroup.targetId");
        int memberCount = members.size();

        // Build a single array of member ids sized for the number of members.
		// Build a single array of member names sized for the number of members.
		String[] memberIds = new String[memberCount];
		String[] memberNames = new String[memberCount];
		for (int i = 0; i < memberCount; i++) {
			Object[] vals = (Object[])members.get(i);
			memberIds[i] = (String)vals[0];
			memberNames[i] = (String)vals[1];
		}
		values = new DeviceRecord(tgpId, name, description, devKtype, memberIds, memberNames);

		return values;
	}

	@Override
	public DeviceRecord getTargetGroup(String tgpId) {
		// Public wrapper around loadTargetGroup that borrows and returns its own session.
		DbSession session = DbSession.getInstanceHolder();
		DeviceRecord targetGroup = loadTargetGroup(session, tgpId);
		DbSession.setInstance(session);
		
		return targetGroup;
	}

	/**
	 * Inserts the group row, then links each listed member through linkTargetToGroup, and returns
	 * the group as read back.
	 */
	@Override
	public DeviceRecord addTargetGroup(DeviceRecord targetGroup) {
		try {
			// Add group
			Object[] record = new Object[TgroupBasicTable.SCHEMA.length];
			record[1] = targetGroup.getName();
			record[2] = targetGroup.getDescription();
			record[3] = targetGroup.getDevKtype();
			DbSession session = DbSession.getInstanceHolder();
			
			// Insert new target group into database.
			// The return value is the id of the target group
			String tgpId = deviceManager.insertTargetGroup(session, record);
			// An id starting with "-" means the insert failed.
			if (tgpId.startsWith("-")) {
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.FAIL);
			}
			targetGroup.setId(tgpId);
			
			// linkTargetToGroup skips any id not found in the target table, and its result is
			// ignored here, so unknown targets are dropped without an error.
			for (String deviceId : targetGroup.getMemberIds()) {
				linkTargetToGroup(session, tgpId, deviceId);
			}

			DbSession.setInstance(session);
			
			return getTargetGroup(tgpId);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	@Override
	public int removeTargetGroup(String tgpId) {
		try {
			Integer.valueOf(tgpId).intValue();
		} catch (Exception e) {
			return -1;
		}
		// Delete the target group from the database.
		String whereClause = "WHERE tgpId = " + tgpId;
		DbSession session = DbSession.getInstanceHolder();
		boolean result = session.executeStatement(session.buildDeleteSql(TgroupBasicTable.TABLE.tableName, whereClause));
		DbSession.setInstance(session);
		
		return (result ? 1 : -1);
	}

	/**
	 * Returns the targets that are members of a target group.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/><i>id</i> - key of group whose members will be listed
	 * </ul>
	 * 
	 * <p>
	 * Returns array of target ids.
	 */
	@Override
	public String[] listTargetGroupMembers(String tgpId) throws ServiceException {
		DbSession session;
		
		try {
			int id = Integer.valueOf(tgpId).intValue();
		} catch (Exception e) {
			// A non-numeric id raises DATABASE_ERROR.
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}

		String whereClause = "WHERE tgpId = " + tgpId;
		session = DbSession.getInstanceHolder();
		// Lookup member targets.
		ArrayList<Object[]> summaries = session.selectRowsWhere(TargetTgroupTable.TABLE, whereClause);
		DbSession.setInstance(session);
		int size = summaries.size();
		
		String[] targetIds = new String[size];
		for (int i = 0; i < size; i++) {
			// Column 0 of each TargetTgroupTable row is the target id, read as a string.
			targetIds[i] = (String)summaries.get(i)[0];
		}
		
		return targetIds;
	}

	/**
	 * Update all members of an target group.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/><i>id</i> - the group whose members of will be updated
	 * <li/><i>targetIds[]</i> - array of device ids of targets
	 * </ul>
	 */
	@Override
	public void setTargetGroupMembers(String tgpId, String[] targetIds) {
		// Replaces a group's membership. A null array only clears the old links. The group id is
		// not checked here because linkTargetToGroup checks it for each member.
		DbSession session;
		
		session = DbSession.getInstanceHolder();
		
		// Delete old member relations.
		deviceManager.deleteTargetGroupMembers(session, tgpId);
					
		// Add new member relations.
		if (targetIds != null) {
			for (int index = 0; index < targetIds.length; index++) {
				linkTargetToGroup(session, tgpId, targetIds[index]);
			}
		}
		DbSession.setInstance(session);
	}

	/**
	 * Updates the basic info and the members of one target group.
	 * 
	 * <p>
	 * Returns the updated group.
	 */
	@Override
	public DeviceRecord updateTargetGroup(DeviceRecord targetGroup) {
		// Overwrites the name, description and devKtype, then replaces the member links and
		// returns the re-read group.
		int id;
		
		try {
			DbSession session;
            String tgpId = targetGroup.getId();
			try {
				Integer.valueOf(tgpId).intValue();
			} catch (Exception e) {
				throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
			}
			String whereClause = "WHERE tgpId = " + tgpId;
			session = DbSession.getInstanceHolder();
			
			if (!session.existsWhere(TgroupBasicTable.TABLE, whereClause)) {
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
			}

			// Define a new object array containing new values for the target entry.
			Object summary[] = new Object[TgroupBasicTable.SCHEMA.length];
			summary[1] = targetGroup.getName();
			summary[2] = targetGroup.getDescription();
			summary[3] = targetGroup.getDevKtype();
			// Only columns 1 to 3 are written, so the id in column 0 keeps its stored value.
			int[] updateSummaryColumns = { 1, 2, 3 };

			// Update basic info in database.
			whereClause = "tgpId = " + tgpId;
			id = session.updateRow(TgroupBasicTable.TABLE, summary, updateSummaryColumns, whereClause);
			if (id == -1) {
				DbSession.setInstance(session);
				throw new ServiceException(ResultCode.FAIL);
			}

			// Delete old member relations.
			deviceManager.deleteTargetGroupMembers(session, tgpId);
			
			// Add new member relations.
			for (int i = 0; i < targetGroup.getMemberIds().length; i++) {
				String deviceId = targetGroup.getMemberIds()[i];
				deviceManager.addTargetGroupMember(session, deviceId, tgpId);
			}

			DbSession.setInstance(session);

			return getTargetGroup(tgpId);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Adds one link only when the group id is numeric and both the group and the target exist;
	 * otherwise it returns null and writes nothing. On success it returns the reloaded group
	 * through the caller's session.
	 */
	private DeviceRecord linkTargetToGroup(DbSession session, String tgpId, String targetId) {
		try {
			Integer.valueOf(tgpId).intValue();
		} catch (Exception e) {
			return null;
		}
		String whereClause = "WHERE tgpId = " + tgpId;
		
		if (!session.existsWhere(TgroupBasicTable.TABLE, whereClause)) {
			return null;
		}
		
		// Doubling each single quote keeps a quote inside the id as part of the literal: O'Neil
		// becomes 'O''Neil'.
		whereClause = "WHERE targetId = '" + String.valueOf(targetId).replace("'", "''") + "'";
		if (!session.existsWhere(TargetColumns.table, whereClause)) {
			return null;
		}

		deviceManager.addTargetGroupMember(session, targetId, tgpId);

		return loadTargetGroup(session, tgpId);
	}

	/**
	 * Add a target to a group.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/>id - target group id
	 * <li/>targetId - target id
	 * </ul>
	 * 
	 * <p>
	 * Returns the updated target group.
	 */
	@Override
	public DeviceRecord addTargetToGroup(String tgpId, String targetId)
			throws ServiceException {
		// Same checks as linkTargetToGroup, but each failed check throws DEVICE_NOT_FOUND, after
		// handing the session back.
		DbSession session;
		String whereClause;

		try {
			Integer.valueOf(tgpId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
		}
		session = DbSession.getInstanceHolder();
		whereClause = "WHERE tgpId = " + tgpId;
		if (!session.existsWhere(TgroupBasicTable.TABLE, whereClause)) {
			DbSession.setInstance(session);
			throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
		}
		whereClause = "WHERE targetId = '" + String.valueOf(targetId).replace("'", "''") + "'";
		if (!session.existsWhere(TargetColumns.table, whereClause)) {
			DbSession.setInstance(session);
			throw new ServiceException(ResultCode.DEVICE_NOT_FOUND);
		}
		
		deviceManager.addTargetGroupMember(session, targetId, tgpId);
		
		DbSession.setInstance(session);
		
		return getTargetGroup(tgpId);
	}

	/**
	 * Remove a target from a group.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/>id - target group id
	 * <li/>targetId - target id
	 * </ul>
	 * 
	 * <p>
	 * Returns the result of the removal.
	 */
	@Override
	public int removeTargetFromGroup(String tgpId, String targetId) {
		// Returns whatever removeTargetGroupMember reports; nothing is checked beforehand.
		DbSession session = DbSession.getInstanceHolder();
		int id = deviceManager.removeTargetGroupMember(session, targetId, tgpId);
		DbSession.setInstance(session);
		
		return id;
	}

	/**
	 * Returns all groups to which the target belongs.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/><i>targetId</i> - device id of target whose group ids are to be listed
	 * </ul>
	 * 
	 * <p>
	 * Returns array of ids of groups to which the target belongs.
	 */
	@Override
	public String[] listTargetGroupIds(String targetId) {
		try {
			String whereClause = "WHERE targetId = '" + targetId + "'";
			DbSession session = DbSession.getInstanceHolder();
			// This query binds the target id as a ? parameter instead of concatenating it. A
			// negative result from addParameter is treated as a database error.
			QueryArguments args = new QueryArguments();
			args.setMode(1);
			args.setCondition(" WHERE targetId =  ?  ");
			// 12 is the SQL type of the bound value (VARCHAR).
			int n = args.addParameter(12, targetId);
			if (n < 0) {
	            DbSession.setInstance(session);
				throw new ServiceException(ResultCode.DATABASE_ERROR);
			}
			
			// Lookup table mappings for target's group ids.
			ArrayList<Object[]> summaries = session.selectRows(TargetTgroupTable.TABLE, args);
			DbSession.setInstance(session);
			
			int size = summaries.size();
			String[] groupIds = new String[size];
			for (int i = 0; i < groupIds.length; i++) {
				// Column 1 of each link row is the group id, stored as an Integer.
				groupIds[i] = String.valueOf((Integer)summaries.get(i)[1]);
			}

			return groupIds;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Updates the group associations of a target.
	 * 
	 * <p>
	 * Expects params: 
	 * <ul>
	 * <li/><i>targetId</i> - target whose group associations will be updated
	 * <li/><i>groupIds[]</i> - ids of groups to which target will belong
	 * </ul>
	 * 
	 * <p>
	 * Returns nothing.
	 */
	@Override
	public void setTargetGroups(String targetId, String[] groupIds) {
		// Remove the old group associations
		String whereClause = "WHERE targetId = '" + String.valueOf(targetId).replace("'", "''") + "'";
		// All existing links for the target are deleted, then one is added per group id. A null
		// array leaves the target in no group, and no group id is checked for existence.
		DbSession session = DbSession.getInstanceHolder();
		session.executeStatement(session.buildDeleteSql(TargetTgroupTable.TABLE.tableName, whereClause));
		
		// Add the new group associations
		if (groupIds != null) {
			for (int i = 0; i < groupIds.length; i++) {
				deviceManager.addTargetGroupMember(session, targetId, groupIds[i]);
			}
		}
		DbSession.setInstance(session);
	}
    
    
    // ------------------------------------------------------
    // Target Redundancy methods.
    // ------------------------------------------------------
    
    private void saveRedundancyGroup(MultiViewTarget group) throws ServiceException {
    	// Inserts one redundancy group row, then its targets with their array positions and its
    	// receivers.
    	Object[] summary = new Object[RedundancyBasicTable.columns.length];
		summary[1] = group.getName();
		summary[2] = group.getDescription();
		DbSession session = DbSession.getInstanceHolder();
		
		String id = deviceManager.insertRedundancyGroup(session, summary);
		
		// An id starting with "-" means the insert failed, and nothing else is written.
		if (id.startsWith("-")) {
			DbSession.setInstance(session);
			throw new ServiceException(ResultCode.FAIL);
		}
		group.setId(id);
		
		String[] targetIds = group.getTargetIds();
		for (int index = 0, count = targetIds.length; index < count; index++) {
			// The array position is stored as the priority, and loadRedundancyGroup sorts by
			// targetPriority, so target order survives a save and reload.
			deviceManager.addRedundancyTarget(session, id, targetIds[index], index);
		}
		String[] rxIds = group.getRxIds();
		for (int index = 0, count = rxIds.length; index < count; index++) {
			deviceManager.addRedundancyReceiver(session, id, rxIds[index]);
		}
		DbSession.setInstance(session);
    }

    /**
     * Reads one redundancy group with its targets and receivers. Returns null for a non-numeric id
     * or a missing row.
     */
    private MultiViewTarget loadRedundancyGroup(String id) {
    	MultiViewTarget group;
    	
    	try {
			int iid = Integer.valueOf(id).intValue();
		} catch (Exception e) {
			return null;
		}

		String whereClause = "WHERE redundancyId = " + id;
		DbSession session = DbSession.getInstanceHolder();
		Object[] summary = session.selectRow(RedundancyBasicTable.table, whereClause);
		if (summary == null) {
			DbSession.setInstance(session);
			return null;
		}
		String name = (String)summary[1];
		String description = (String)summary[2];
		
		ColumnDef[] columnDefs = ColumnDef.parseColumns(new String[] { 
				"KeTableTargetBasic.targetId", "VARCHAR(32)", "", "",
				"KeTableTargetBasic.targetName", "VARCHAR(32)", "", "",
                "KeTableTargetRedundancyPriority.targetPriority", "INT", "", "" });
        String tableNames = "KeTableTargetRedundancyPriority, KeTableTargetBasic";
        whereClause = "WHERE KeTableTargetRedundancyPriority.redundancyId = " + id;
		// Targets come back in priority order through a join on targetId.
		ArrayList<Object[]> values = session.selectAllWhere(columnDefs, tableNames, whereClause + " AND KeTableTargetBasic.targetId = KeTableTargetRedundancyPriority.targetId ORDER BY targetPriority");
		int size = values.size();
		String[] targetIds = new String[size];
		String[] targetNames = new String[size];
		for (int index = 0; index < size; index++) {
			Object[] vals = (Object[])values.get(index);
			targetIds[index] = (String)vals[0];
			targetNames[index] = (String)vals[1];
		}
		
		columnDefs = ColumnDef.parseColumns(new String[] { 
				"KeTableRxBasic.deviceId", "VARCHAR(32)", "", "",
				"KeTableRxBasic.deviceName", "VARCHAR(32)", "", "" });
        tableNames = "KeTableTargetRedundancyReceiver, KeTableRxBasic";
        whereClause = "WHERE redundancyId = " + id;
		// Receivers are sorted by device name, so their order does not follow the order they were
		// saved in.
		values = session.selectAllWhere(columnDefs, tableNames, whereClause + " AND KeTableRxBasic.deviceId = KeTableTargetRedundancyReceiver.rxId ORDER BY deviceName");
		DbSession.setInstance(session);
		size = values.size();
		String[] rxIds = new String[size];
		String[] rxNames = new String[size];
		for (int index = 0; index < size; index++) {
			Object[] vals = (Object[])values.get(index);
			rxIds[index] = (String)vals[0];
			rxNames[index] = (String)vals[1];
		}
		
        group = new MultiViewTarget(id, name, description, targetIds, targetNames, rxIds, rxNames);
		
		return group;
    }
    
    /**
     * The ORDER BY text is passed where a where clause would go, so all rows come back sorted by
     * name. Each group is then reloaded in full by loadRedundancyGroup.
     */
    private MultiViewTarget[] listRedundancyGroups() {
		MultiViewTarget[] groups;

		String orderBy = "ORDER BY name";
		DbSession session = DbSession.getInstanceHolder();
		ArrayList<Object[]> summaries = session.selectRowsWhere(RedundancyBasicTable.table, orderBy);
		DbSession.setInstance(session);
		
		groups = new MultiViewTarget[summaries.size()];
		
		int index = 0;
		for (Iterator iterator = summaries.iterator(); iterator.hasNext();) {
			Object[] summary = (Object[])iterator.next();
			groups[index] = loadRedundancyGroup(String.valueOf((Integer)summary[0]));
			index += 1;
		}
		
		return groups;
	}
	
	private void saveRedundancyGroups(MultiViewTarget[] groups) throws ServiceException {
		// Empty the redundancy table of any data
		DbSession session = DbSession.getInstanceHolder();
		// A null where clause is passed, so every row of the redundancy basic table is deleted
		// before the groups are inserted again.
		session.executeStatement(session.buildDeleteSql(RedundancyBasicTable.table.tableName, null));
		DbSession.setInstance(session);
		
		// Insert the redundancy into the tables
		for (MultiViewTarget group : groups) {
			saveRedundancyGroup(group);
		}
	}

	@Override
	public TargetRedundancy getRedundancyConfig() {
		TargetRedundancy config;
		
		// When no TARGET_REDUNDANCY setting is stored, a new TargetRedundancy with its defaults is used;
		// otherwise the stored text is parsed.
		String data = getSetting("TARGET_REDUNDANCY");
		if (data == null) {
			config = new TargetRedundancy();
		} else {
			config = TargetRedundancy.parse(data);
		}
		config.setLists(listRedundancyGroups());

		return config;
	}
	
	@Override
	public void setRedundancyConfig(TargetRedundancy config) throws ServiceException {
		// The group lists are detached before serialize, so the setting holds only the remaining
		// fields, while the groups go to the redundancy tables. The passed config keeps null lists
		// afterwards, and a null config does nothing.
		if (config != null) {
			MultiViewTarget[] groups = config.getLists();
			config.setLists(null);
			String data = config.serialize();
			saveSetting("TARGET_REDUNDANCY", data);
			saveRedundancyGroups(groups);
		}
	}

	
	/**
	 * Joins the priority table with target properties to find each redundancy group holding a
	 * target whose mapVIDEO equals target. For every group it loads the group's target ids in
	 * priority order and emits one MultiViewTarget per receiver, each with the full target list
	 * and a one-element rx array. Example: group 3 with targets A,B and receivers r1,r2 yields
	 * ([A,B],[r1]) and ([A,B],[r2]). A group with no receivers adds nothing, and a failed bind
	 * returns null.
	 */
	private MultiViewTarget[] loadRedundancyTargets(String target) {
		DerbyDatabase db = DerbyDatabase.getInstance();
		
		// The spec is flat groups of four strings per column: qualified column name, SQL type,
		// then two empty fields.
		ColumnDef[] matrix = ColumnDef.parseColumns(
			new String[] {
				"KeTableTargetRedundancyPriority.redundancyId", "INT", "", "",
				"KeTableTargetRedundancyPriority.targetId", "VARCHAR(32)", "", "",
				"KeTableTargetRedundancyPriority.targetPriority", "INT", "", "",
				"KeTableTargetProperty.mapVIDEO", "VARCHAR(32)", "", ""
			});
		String metadata = "KeTableTargetRedundancyPriority, KeTableTargetProperty";
		String targetIDWhere = "WHERE KeTableTargetProperty.mapVIDEO = '" + target + "'";
		targetIDWhere += " AND KeTableTargetProperty.targetId = KeTableTargetRedundancyPriority.targetId ORDER BY targetPriority";
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setCondition(" WHERE KeTableTargetProperty.mapVIDEO =  ? " + 
					" AND KeTableTargetProperty.targetId = KeTableTargetRedundancyPriority.targetId ORDER BY targetPriority");
		// A negative result from addParameter means the value could not be bound, so the handle is
		// handed back before returning.
		if (parts.addParameter(12, target)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		ArrayList<Object[]> rows = db.selectJoined(matrix, metadata, parts);

		ArrayList<MultiViewTarget> schedule = new ArrayList<MultiViewTarget>();
		
		for (Object[] row : rows) {
			// row[0] is redundancyId, the first column declared in matrix.
			String redundancyId = String.valueOf((Integer) row[0]);
			
			String where = "WHERE redundancyId = " + redundancyId;
			where += " ORDER BY targetPriority";
			// Column 1 of each priority row is the target id, and ORDER BY keeps targetIds in
			// ascending targetPriority.
			ArrayList<Object[]> records = db.selectRowsWhere(RedundancyPriorityTable.TABLE, where);
			
			String[] targetIds = new String[records.size()];
			for (int i = 0; i < records.size(); i++) {
				targetIds[i] = (String) records.get(i)[1];
			}
			
			where = "WHERE redundancyId = " + redundancyId;
			// Column 1 of each receiver row is the rx id, and each receiver becomes its own
			// MultiViewTarget.
			records = db.selectRowsWhere(ReceiverList.TABLE, where);
			
			String[] rxIds;
			for (int i = 0; i < records.size(); i++) {
				rxIds = new String[1];
				rxIds[0] = (String) records.get(i)[1];
				
				MultiViewTarget item = new MultiViewTarget(redundancyId, null, null, targetIds,
						null,  rxIds, null);
				schedule.add(item);
			}
		}
		
		DerbyDatabase.setInstance(db);
		MultiViewTarget[] targets = new MultiViewTarget[schedule.size()];
		schedule.toArray(targets);
		
		return targets;
	}
	
	@Override
	public TargetRedundancy getTargetRedundancy(String target) {
		String spec = getSetting("TARGET_REDUNDANCY");

		TargetRedundancy redundancy;
		if (spec == null) {
			redundancy = new TargetRedundancy();
		} else {
			redundancy = TargetRedundancy.parse(spec);
		}

		MultiViewTarget[] targets = loadRedundancyTargets(target);
		redundancy.setLists(targets);
		
		return redundancy;
	}
	
	/**
	 * Only numeric ids reach the query, because Integer.valueOf throws on anything else: "12" is
	 * looked up, while "A1" returns false at once.
	 */
	public boolean isTargetIdRegistered(String targetId) {
		try {
			Integer.valueOf(targetId);
		} catch(Exception e) {
			return false;
		}
		String where = "WHERE targetId = " + "'" + targetId + "'";
		// check target to see if target already existed
		if (DerbyDatabase.getInstance().selectRow(RedundancyPriorityTable.TABLE, where) != null) {
			return true;
		}
		
		return false;
	}
	
	public boolean isRxIdRegistered(String rxId) {
		// String.valueOf turns a null rxId into the text "null", which is then looked up instead
		// of throwing, and single quotes are doubled for the SQL literal.
		String where = "WHERE rxId = " + "'" + String.valueOf(rxId).replace("'", "''") + "'";
		// check rx to see if rx already existed
		if (DerbyDatabase.getInstance().selectRow(ReceiverList.TABLE, where) != null) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public String getSetting(String name) {
		String where = "WHERE itemName = " + "'" + name + "'";
		DerbyDatabase db = DerbyDatabase.getInstance();
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setCondition(" WHERE itemName = ? ");
		if(parts.addParameter(12, name)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		Object[] row = db.selectOne(DbTables.TABLE.columns, DbTables.TABLE.tableName, parts);
		DerbyDatabase.setInstance(db);
		if (row == null) {
			return null;
		} else {
			return (String) row[2];
		}
	}
	
	@Override
	public void saveSetting(String name, String value) {
		saveSettingRecord(name, value, true);
	}

	
	@Override
	public void savePortSetting(String name, String value) {
		writeSettingAndPortFlag(name, value, true);
	}
	
	@Override
	public void saveSettingRecord(String name, String value, boolean replaceAll) {
		String wherePhrase = "itemName = '" + name.replace("'", "''") + "'";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		// Any MULTIREDUNDANCY name first clears every MULTIREDUNDANCY row, so the exists check
		// below fails and the name is always inserted fresh.
		if (name.startsWith("MULTIREDUNDANCY")) {
			xdb.executeUpdate(" DELETE from KETABLESETTINGBASIC where ITEMNAME like 'MULTIREDUNDANCY%' ");
		}

		if (xdb.existsWhere(DbTables.TABLE, "WHERE " + wherePhrase)) {
			Object[] vodKVPValue = new Object[DbTables.COLUMNS.length];
			vodKVPValue[2] = value;
			int[] setFlags = new int[] { 2 };
			
			if (xdb.updateRowChecked(DbTables.TABLE, vodKVPValue, setFlags, wherePhrase, replaceAll) == -1) {
				;
			}
		} else {
			if (name.startsWith("MULTIREDUNDANCY")) {
				// A MULTIREDUNDANCY insert always passes replaceAll as false, whatever the caller
				// asked for.
				archive.insertSetting(xdb, name, value, false);
			} else {
				archive.insertSetting(xdb, name, value, replaceAll);
			}
		}
		
		DerbyDatabase.setInstance(xdb);
	}
	
	/**
	 * Runs the same upsert as saveSettingRecord, without the MULTIREDUNDANCY purge. It then adds a
	 * second row named PORTCHANGEFLAG plus the current millis, holding the manager id, for
	 * takePortChangeFlag to consume. The handle is returned and borrowed again between the two
	 * writes.
	 */
	private void writeSettingAndPortFlag(String name, String value, boolean replaceAll) {
		String wherePhrase = "itemName = '" + String.valueOf(name).replace("'", "''") + "'";
		String managerID = ServerMain.getConfig().getManagerId();
		DerbyDatabase xdb = DerbyDatabase.getInstance();

		if (xdb.existsWhere(DbTables.TABLE, "WHERE " + wherePhrase)) {
			
			Object[] vodKVPValue = new Object[DbTables.COLUMNS.length];
			vodKVPValue[2] = value;
			int[] setFlags = new int[] { 2 };
			if (xdb.updateRowChecked(DbTables.TABLE, vodKVPValue, setFlags, wherePhrase, replaceAll) == -1) {
				;
			}
		} else  {
			archive.insertSetting(xdb, name, value, replaceAll);
		}
		DerbyDatabase.setInstance(xdb);
		
		xdb = DerbyDatabase.getInstance();
		// write flag: a PORTCHANGEFLAG<time> record holding the manager id
		String sql = " INSERT INTO KETABLESETTINGBASIC (ITEMNAME,ITEMJSONVALUE) VALUES " +
									"('PORTCHANGEFLAG" + System.currentTimeMillis() + "','" 
										+ String.valueOf(managerID).replace("'", "''") + "') ";
		xdb.executeStatement(sql);
		DerbyDatabase.setInstance(xdb);
	}
	

	@Override
	public String takePortChangeFlag() {
		// find whether sql flag exist
		String where = " WHERE itemName like " + "'PORTCHANGEFLAG%'" + " order by ITEMNAME DESC ";
		DerbyDatabase db = null;
		try {
			db = DerbyDatabase.getInstance();
			Object[] row = db.selectRow(DbTables.TABLE, where); 
			if (row == null) {
				return "";
			} else {
				String delete = " DELETE from KETABLESETTINGBASIC where ITEMNAME like " + "'PORTCHANGEFLAG%' ";
				db.executeUpdate(delete);
				return (String) row[2];
			}
			
		} finally{
			DerbyDatabase.setInstance(db);
		}
	}
	
	@Override
	public void addLog(LogEntry entry) {
		Object[] row = new Object[LogBasicTable.COLUMNS.length];
		row[1] = new Timestamp(entry.getTime().getTime());
		row[2] = entry.getType();
		try {
			row[3] = Integer.valueOf(entry.getUserId());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		row[4] = entry.getUserName();
		row[5] = entry.getDeviceId();
		row[6] = entry.getDeviceName();
		row[7] = entry.getSeverity();
		String content = entry.getContent();
		// Content over 512 characters is cut to its first 509 plus "...": 600 characters become
		// exactly 512.
		if (content.length() > 512) {
			content = content.substring(0, 509) + "...";
		}
		row[8] = content;
		archive.insertLog(row);
	}
	
	@Override
	public LogCursor<LogEntry> queryLogs(LogFilter filter, int start, int count, int type) {
		String where = "";
		int conditionCount = 0;
		boolean userIdValid = true;
		boolean init = false;
		String keywordExpr = "";
		if (filter != null) {
			if (filter.from != null) {
				Timestamp stamp = new Timestamp(filter.from.getTime());
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else {t = where + " AND ";}
				// Clearing the nanos drops the millis part of the lower bound, so the whole
				// starting second is included.
				stamp.setNanos(0);
				where = t + "logStamp >= '" + stamp.toString() + "'";
				conditionCount++;
			}
			
			if (filter.to != null) {
				Timestamp stamp = new Timestamp(filter.to.getTime());
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else {t = where + " AND ";}
				// Setting the nanos to 999999999 stretches the upper bound to the end of its
				// second: 10:00:05.300 becomes 10:00:05.999999999.
				stamp.setNanos(999999999);
				where = t + "logStamp <= '" + stamp.toString() + "'";
				conditionCount++;
			}
						
			if (filter.severity > 0) {
				String t;
				if (conditionCount == 0) {t = where + " " + "WHERE ";} else {t = where + " AND ";}
				where = t + "severity = " + filter.severity;
				conditionCount++;
			}
			
			if (filter.userId != null) {
				try {
					Integer.valueOf(filter.userId);
				} catch(Exception e) {
					userIdValid = false;
				}
				String t;
				if (conditionCount == 0) {t = where + " " + "WHERE ";} else {t = where + " AND ";}
				where = t + "userId = " + filter.userId;
				conditionCount++;
			}
			
			if (filter.deviceId != null) {
				String t;
				if (conditionCount == 0) {t = where + " WHERE ";} else { t = where + " AND ";}
				where = t + "deviceId = " + "'" + filter.deviceId.replace("'", "''") + "'";
				conditionCount++;
			}
			
			if (filter.keyword != null) {
				// here we return a custom query if the keyword is specified
				keywordExpr = " content" + " LIKE " + "?"
									+ " @!@!!@!@" + "%" + filter.keyword + "%";
				init = true;
			}
		}
			
		String str = where;
		
		// A non-numeric userId replaces the whole clause with the always-false 1=2, so nothing
		// matches and the keyword is dropped.
		if (!userIdValid) {
			where = " WHERE 1=2 ";
		} else {
			if (init) {
				if (conditionCount == 0) {where += (" WHERE " + keywordExpr);}
				else {where += (" AND " + keywordExpr);}
			}
		}
		// A negative count selects the ServerItem constructor without start and count.
		if (count < 0) {
			ServerItem cursor = new ServerItem(where, type);
			return cursor;
		} else {
			ServerItem cursor = new ServerItem(where, start, count, type);
			return cursor;
		}
	}
	
	@Override
	public int clearLogs(LogEntry entry, Date before) {
		int deleted = -1;
		Object[] row = null;
		if (entry != null) {
			row = new Object[LogBasicTable.COLUMNS.length];
			row[1] = new Timestamp(entry.getTime().getTime());
			row[2] = entry.getType();
			row[3] = Integer.valueOf(entry.getUserId());
			row[4] = entry.getUserName();
			row[5] = entry.getDeviceId();
			row[6] = entry.getDeviceName();
			row[7] = entry.getSeverity();
			row[8] = entry.getContent();
		}
		
		String where = null;
		if (before != null) {
			where = "WHERE logStamp <= '" + new Timestamp(before.getTime()).toString() + "'";
		}
		
		// Called before the default log handle is taken, and it stays in that order.
		LogDatabase.closeAccess();
		DbSession xdb = null;
		try {
			xdb = LogDatabase.getDefaultDb();

			// write logs to csv file
			exportLogsToCsv(xdb, where, "byUser");
			
			deleted = archive.deleteLogs(xdb, where);
			// recreate the log table
			LogDatabase logdb = (LogDatabase) xdb;
			// The cast relies on the default log handle being a LogDatabase, which createLogTable
			// needs.
			logdb.createLogTable();
			if (entry != null) {
				archive.insertLogRow(xdb, row);
			}
		} catch(ManagerException e) {
			e.printStackTrace();
			deleted = -1;
		} finally {
			LogDatabase.setDefaultDb(xdb);
		}
		
		return deleted;
	}
	
	@Override
	public void backupDatabase(String name, OutputStream stream) throws ManagerException {
		try {
			DerbyDatabase db = DerbyDatabase.getInstance();
			archive.backupDatabase(db, stream, name);
			DerbyDatabase.setInstance(db);
		} catch (SQLException e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}

	@Override
	public void restoreDatabase(String name, InputStream stream, String managerIdSource, String itemValue, String itemName, boolean notifySecondaries) throws ManagerException {
		boolean isMergeTool = false;
		ResultSet rsExecute = null;
		try {
			String[] paths = archive.extractDatabase(stream, name);
			String sourcePath = paths[0];
			Properties props= new Properties(); //设置用户名和密码
			props.put("user","user1");
			props.put("password", Credential.MD5.digest("<db-password-seed>").substring(4));
			
			Connection conn = DriverManager.getConnection("jdbc:derby:" + sourcePath + "/KeDB", props);
			//here,update the manager id
			try {
				Statement st = conn.createStatement();
				String sql_orign = "select ITEMJSONVALUE from KETABLESETTINGBASIC where ITEMNAME = 'ORIGINATE' ";
				try {
					rsExecute=st.executeQuery(sql_orign);
					while(rsExecute.next()) {
						String mergetoolflag =  rsExecute.getString("ITEMJSONVALUE");
						// A copy whose ORIGINATE setting is MERGETOOL keeps its own manager id and
						// redundancy settings, and only the local mrs_backup.txt is removed.
						if("MERGETOOL".equals(mergetoolflag)) {
							isMergeTool = true;
							break;
						}
					}
				}finally {
					if(rsExecute!=null) {
						rsExecute.close();
					}
				}
				
				if(isMergeTool) {
					File backupFile = new File("mrs_backup.txt");
					if (backupFile.exists()) {
						backupFile.delete();
					}					
				} else {
					String managerID = managerIdSource;
					// Keeps managerIdSource from its sixteenth character on: a 20-character value
					// leaves 5. A value shorter than 15 throws, the catch below closes the
					// connection, and the restore continues without these edits.
					managerID = managerID.substring(15);
					String sql = "update KETABLESETTINGBASIC set ITEMJSONVALUE = " + "'" + managerID.replace("'", "''") + "'" + " where ITEMNAME = 'MANAGERID' ";
					st.execute(sql);
					
					String sql_1 = " DELETE from KETABLESETTINGBASIC where ITEMNAME like 'MULTIREDUNDANCY%' ";
					st.execute(sql_1);
					
					// An empty or null itemValue adds no extra row, so the copy ends up with no
					// MULTIREDUNDANCY rows at all.
					if (itemValue != null && !itemValue.isEmpty()) {
						String sql_2 = "INSERT INTO KETABLESETTINGBASIC (ITEMNAME, ITEMJSONVALUE) VALUES " 
										+ "('" + String.valueOf(itemName).replace("'", "''") + "', '" + itemValue.replace("'", "''") + "' )";
						st.execute(sql_2);
					}
				}
				
				if (notifySecondaries) {
					// With hosts h1 and h2 this saves
					// {"restoreexecutetime":<millis>,"secondarylist":["h1","h2"]}. substring(1)
					// drops the leading comma. With no secondaries, no flag is saved.
					StringBuilder hosts = new StringBuilder();
					for (Device2 server : ServerMain.getRedundancySettings().getSecondaryList()) {
						hosts.append(",\"" + server.host  + "\"");
					}
					
					if (hosts.length() > 0) {
						String hostList = hosts.toString().substring(1);
						StringBuilder flag = new StringBuilder(); 
						flag.append("{" + "\"restoreexecutetime\":" + System.currentTimeMillis()
										+ "," + "\"secondarylist\":" + "[");
						flag.append(hostList);
						flag.append("]}");
						RestoreFlagStore.save(flag.toString()); 
					}
				}

				st.close();
				conn.close();
			} catch(Exception ee) {
				ee.printStackTrace();
				conn.close();
			}
			try {
				// shutdown=true closes the extracted Derby database before its files are copied,
				// and Derby reports a successful shutdown by throwing SQLException, which is
				// caught here.
				DriverManager.getConnection("jdbc:derby:" + sourcePath + "/KeDB;shutdown=true", props);
			} catch (Exception e){
				e.printStackTrace();
			}
			logger.debug("restoreDatabaseKeepMRS Begin to restore db to keDB........");
			// The server is marked unavailable while restoreFrom replaces the live files. The
			// finally block sets SUCCESS again even when the restore failed.
			ServerMain.setServerStatus(ResultCode.SYSTEM_UNAVAILABLE.getValue());
			DerbyDatabase.restoreFrom(sourcePath);
			if (paths[1].length() > 0) { 
				logger.debug("restoreDatabaseKeepMRS Begin to restore db to keLogDB........ CCKMVersion:" + paths[1]);
				LogDatabase.parseKeyValue(sourcePath);
			}
			
			logger.debug("Begin to delete sourcePath........" + sourcePath);
			Account.deletePath(sourcePath);
			
		} catch (Throwable e1) {
			e1.printStackTrace();
			throw new ManagerException(ResultCode.FAIL);
		}finally {
			ServerMain.setServerStatus(ResultCode.SUCCESS.getValue());
		}
		
	}	
	
	@Override
	public void backupLogDatabase(String name, OutputStream stream) throws ManagerException {
		try {
			DbSession db = LogDatabase.getDefaultDb();
			archive.backupLogDatabase(db, stream, name);
			LogDatabase.setDefaultDb(db);
		} catch (SQLException e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}	
	
	@Override
	public void restoreLogDatabase(String name, InputStream stream) throws ManagerException {
		try {
			String sourcePath = archive.extractLogDatabase(stream, name);
			LogDatabase.parseKeyValue(sourcePath);
			Account.deletePath(sourcePath);
		}catch (Throwable e) {
			throw new ManagerException(ResultCode.FAIL);
		}
	}
	
	@Override
	public BaseEvent handleEvent(BaseEvent event) {
		return null;
	}	

	@Override
	public void startup() {
		
	}

	@Override
	public RxGroup getRxGroupByDeviceId(String deviceId) throws ManagerException {
		String where = "WHERE deviceId = " + "'" + deviceId + "'";
		DerbyDatabase db = DerbyDatabase.getInstance();
		if(db == null) {
			throw new ManagerException(ResultCode.FAIL);
		}
		
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		parts.setCondition(" WHERE deviceId = ? ");
		if(parts.addParameter(12, deviceId)<0){
			DerbyDatabase.setInstance(db);
			return null;
		}
		Object[] row = db.selectOne(RxRgroupTable.table.columns, RxRgroupTable.table.tableName, parts);
		DerbyDatabase.setInstance(db);
		
		if (row == null) {
			return null;
		} else {
			String head = Integer.toString(((Integer)row[1]).intValue());
			RxGroup instance = getRxGroup(head);
			return instance;
		}
	}

	@Override
	public String[] getFavoriteTargets(String userId) throws ManagerException {
		try {
			Integer.valueOf(userId);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		String where = "WHERE userId = " + userId + " ORDER BY addTime";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		ArrayList<Object[]> rows = xdb.selectRowsWhere(FavoritesTable.table, where);
		DerbyDatabase.setInstance(xdb);

		String[] targetIds = new String[rows.size()];
		for (int i=0; i<rows.size(); ++i) {
			Object[] row = rows.get(i);
			targetIds[i] = (String) row[1];
		}
		
		return targetIds;
	}	
	
	
	@Override
	public String[] getFavoriteGroups(String userid) throws ManagerException {
		try {
			Integer.valueOf(userid);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		String pollingGroupWhere = "WHERE userId = " + userid + " ORDER BY addTime";
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		ArrayList<Object[]> pollingGroups = xdb.selectRowsWhere(FavoritesTable2.TABLE, pollingGroupWhere);
		DerbyDatabase.setInstance(xdb);
		String[] groupIds = new String[pollingGroups.size()];
		for (int i=0; i<pollingGroups.size(); ++i) {
			Object[] group = pollingGroups.get(i);
			groupIds[i] = (String) group[1];
		}
		return groupIds;
	}	
	
	@Override
	public int addFavorite(String userid, String videoTarget) throws ManagerException {
		int result = -1;
		try {
			Integer.valueOf(userid);
		} catch(Exception e) {
			throw new ManagerException(ResultCode.DATABASE_ERROR);
		}
		
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		BeginRelation parts = new BeginRelation();
		parts.setParameterCount(1);
		//first check favorite existed
		if (!DeviceConfig.isValidId(videoTarget)) {
			parts.setCondition(" WHERE userId = " + userid + " AND targetId = ? ");
			if (parts.addParameter(12, videoTarget)<0) {
				DerbyDatabase.setInstance(xdb);
				ManagerException exx = new ManagerException(ResultCode.DATABASE_ERROR);
				throw exx;
			}
			if (xdb.count(FavoritesTable.table, parts) > 0) {
					result = -1;
			} else {
				// at most 50 favorite targets per user
				if (xdb.countWhere(FavoritesTable.table, 
							"WHERE userId = " + userid) < 50) {
					if ((videoTarget != null) && (userid != null)) {
						result = deviceManager.addFavorite(xdb, userid, videoTarget);
					}
				} else {
					result = -2;
				}
			}	
		} else {
			parts.setCondition(" WHERE userId = " + userid + " AND id = ? ");
			if (parts.addParameter(12, videoTarget)<0) {
				DerbyDatabase.setInstance(xdb);
				ManagerException exx = new ManagerException(ResultCode.DATABASE_ERROR);
				throw exx;
			}
			if (xdb.count(FavoritesTable2.TABLE, parts) > 0) {
				result = -1;
			} else {
				if ((videoTarget != null) && (userid != null)) {
					result = ledgerTable.insertFavorite(xdb, userid, videoTarget);
				}
			}
		}
		
		DerbyDatabase.setInstance(xdb);
		return result;
	}

	@Override
	public int updateFavorite(String userId, String favoriteName) {
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		try {	
			if ((favoriteName != null) && (userId != null)) {
				return deviceManager.updateFavorite(xdb, userId, favoriteName);
			}
		} finally{
			DerbyDatabase.setInstance(xdb);
		}
		return -1;
	}

	@Override
	public int removeFavorite(String userId, String favoriteName) {
		try {
			Integer.valueOf(userId);
		} catch(Exception e) {
			return -1;
		}
		DerbyDatabase xdb = DerbyDatabase.getInstance();
		if (!DeviceConfig.isValidId(favoriteName)) {
			String tableName = FavoritesTable.table.tableName;
			String where = "WHERE targetId = " + "'" + String.valueOf(favoriteName).replace("'", "''") + "'" + " AND userId = " + userId;
			xdb.executeStatement(xdb.buildDeleteSql(tableName, where));
		} else {
			String tableName = FavoritesTable2.TABLE.tableName;
			String where = "WHERE id = " + "'" + String.valueOf(favoriteName).replace("'", "''") + "'" + " AND userId = " + userId;
			xdb.executeStatement(xdb.buildDeleteSql(tableName, where));
		}
		DerbyDatabase.setInstance(xdb);
		return 0;	
	}

	@Override
	public void keepLogsForDays(int days) throws ManagerException {
		String where = "WHERE logstamp < " + "{fn TIMESTAMPADD( SQL_TSI_DAY," + 
				-1*days + ", CURRENT_TIMESTAMP)}";
		
		DbSession xdb = null;
		
		try {
			xdb = LogDatabase.getDefaultDb();
			//write logs to csv.
			exportLogsToCsv(xdb, where,"days");
			xdb.executeStatement(xdb.buildDeleteSql(LogBasicTable.TABLE.tableName, where));
		} finally {
			if (xdb != null) {
				LogDatabase.setDefaultDb(xdb);
			}
		}
		//regist this action to system log.
		String value = "To keep the system log within " + days + " days.";
		LogEntry entry = new LogEntry(4114,"0",null,
										4, value, new Date());
		entry.setUserName("System"); 
		addLog(entry);
		
	}

	@Override
	public void keepLogRecords(int records) throws ManagerException {
		
		//check if logs more than records	
		int entries = 0;
		DbSession db = LogDatabase.getDefaultDb();
		try (ResultSet resultSet = db.getStatement().executeQuery("SELECT COUNT(*) FROM ketablelogbasic")) {
			if(resultSet.next()){
				entries = resultSet.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServiceException(ResultCode.FAIL);
		} finally {
			LogDatabase.setDefaultDb(db);
		}
		
		DbSession xdb = null;
		if (entries > records) {
			// Above 1000 rows, ids within records of the maximum are kept: max 5000 with records
			// 1000 deletes logid ≤ 4000.
			String where = "WHERE " + "logid " + "<=" + "(SELECT MAX(logid)" + " - " + records + 
					" FROM ketablelogbasic" + ")";
			// At 1000 rows or fewer, everything outside the newest records ids is deleted: 800
			// rows with records 500 removes the oldest 300.
			if(entries<=1000) {
				where = "WHERE " + "logid NOT IN (select logid from ketablelogbasic ORDER BY logid DESC fetch first " + records + " ROWS ONLY)";
			}

			
			try {
				xdb = LogDatabase.getDefaultDb();
				//write logs to csv.
				exportLogsToCsv(xdb, where,"records");
				
				xdb.executeStatement(xdb.buildDeleteSql(LogBasicTable.TABLE.tableName, where));
			} finally {
				if (xdb != null) {
					LogDatabase.setDefaultDb(xdb);
				}
			}
			
			//regist this action to system log.
			String value = "To keep the system log of " + records + " records.";
			LogEntry entry = new LogEntry(4114, "0", null,
											4, value, new Date());
			entry.setUserName("System"); 
			addLog(entry);			
		}
	}


	/**
	 * Writes the basic log rows matching the given WHERE clause to a new CSV file and returns
	 * early when countLogs reports no matching rows, so no empty file is created. The where
	 * argument must include its own "WHERE" keyword, because it is appended straight after the
	 * table name. Any failure while writing or querying becomes a ServiceException with FAIL.
	 */
	private void exportLogsToCsv(DbSession db, String where, String label) throws ServiceException {
		if (countLogs(db, where) <= 0) {
			return;
		}

		File directory = new File("log-cleanup-archive");
		// mkdirs runs only when the directory is missing, and a false result is fatal because the
		// file below could not be opened.
		if (!directory.exists() && !directory.mkdirs()) {
			throw new ServiceException(ResultCode.FAIL, "Failed to create log cleanup archive directory.");
		}

		String timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		// The millisecond timestamp plus System.nanoTime keeps two archives written with the same
		// label in the same millisecond from overwriting each other.
		File archiveFile = new File(directory, "systemlog-cleanup-" + timestamp + "-" + label + "-" + System.nanoTime() + ".csv");
		String sql = "SELECT logstamp, username, severity, devicename, deviceid, content FROM ketablelogbasic ";
		if (where != null && where.length() > 0) {
			sql += where;
		}
		// Ordering by logid makes the CSV list entries in insertion order rather than whatever
		// order the database returns.
		sql += " ORDER BY logid ASC";

		ResultSet rs = null;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(archiveFile), "UTF-8"));
			writer.write("Time,User,Severity,Device,Log Information\n");
			rs = db.getStatement().executeQuery(sql);
			while (rs.next()) {
				// Columns are read by position, matching the SELECT list: 1 logstamp, 2 username,
				// 3 severity, 4 devicename, 5 deviceid, 6 content.
				String logTime;
				synchronized (ServerMain.DATE_FORMAT) {
					logTime = ServerMain.DATE_FORMAT.format(new Date(rs.getTimestamp(1).getTime()));
				}
				String user = rs.getString(2);
				String severity = BaseEvent.getEventLevelStr(rs.getInt(3));
				String deviceName = StringUtils2.formatDeviceName(rs.getString(4), rs.getString(5));
				String content = rs.getString(6);
				writeCsvRow(writer, logTime, user, severity, deviceName, content);
			}
		} catch (Exception e) {
			throw new ServiceException(ResultCode.FAIL, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns the row count for the same kind of WHERE fragment that exportLogsToCsv uses, and 0
	 * if the query yields no row.
	 */
	private int countLogs(DbSession db, String where) throws ServiceException {
		ResultSet rs = null;
		try {
			String sql = "SELECT COUNT(*) FROM ketablelogbasic ";
			if (where != null && where.length() > 0) {
				sql += where;
			}
			rs = db.getStatement().executeQuery(sql);
			if (rs.next()) {
				return rs.getInt(1);
			}
			return 0;
		} catch (SQLException e) {
			throw new ServiceException(ResultCode.FAIL, e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Emits one CSV record in the same five-column order as the header line, ending with a bare
	 * "\n".
	 */
	private void writeCsvRow(BufferedWriter writer, String logTime, String user,
			String severity, String deviceName, String content) throws IOException {
		writeCsvField(writer, logTime);
		writer.write(",");
		writeCsvField(writer, user);
		writer.write(",");
		writeCsvField(writer, severity);
		writer.write(",");
		writeCsvField(writer, deviceName);
		writer.write(",");
		writeCsvField(writer, content);
		writer.write("\n");
	}

	private void writeCsvField(BufferedWriter writer, String value) throws IOException {
		// A null value is written as an empty field rather than the text "null".
		if (value == null) {
			value = "";
		}
		// fields with commas, quotes or line breaks are quoted, inner quotes doubled
		boolean quote = value.indexOf(',') >= 0 || value.indexOf('"') >= 0
				|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0;
		if (!quote) {
			writer.write(value);
			return;
		}
		writer.write("\"");
		// Example: the value say "hi", ok is written as "say ""hi"", ok" inside surrounding
		// quotes.
		writer.write(value.replace("\"", "\"\""));
		writer.write("\"");
	}

	// ------------------------------------------------------------------
	// Schedules
	// ------------------------------------------------------------------

	@Override
	public Schedule[] listSchedules() {
		// Schedules that have no preset items are dropped from the result and also deleted from
		// the schedule table, so this read can modify data.
		DbSession db = DbSession.getInstanceHolder();

		ArrayList<Object[]> schedulerList
				= db.selectRowsWhere(PresetSchedulesTable.table, "");
		Map<Integer,List<String>> scheduleSetMap = mapScheduleDevices(db);
		int n = schedulerList.size();
		Schedule[] schedules = new Schedule[n];
		// Collects the indexes of schedules with no items so they can be removed in a single
		// DELETE after the loop.
		List<Integer> emptySchIndexes = new ArrayList<Integer>();
		int i = 0;
		for(int j=0; j<n; j++){
			Object[] row = schedulerList.get(j);
			Integer schdIndex = (Integer)row[0];
			List<String> presetIds = scheduleSetMap.get(schdIndex);
			if (presetIds == null || presetIds.isEmpty()) {
				emptySchIndexes.add(schdIndex);
				continue; // skip schedules with no presets
			}
			Schedule s = PresetSchedulesTable.fromRow(row);
			s.setPresetIds(presetIds.toArray(new String[0]));
			// i counts only kept schedules, so it can fall behind j; the array is trimmed
			// afterwards.
			schedules[i++] = s;
		}
		if (!emptySchIndexes.isEmpty()) {
			StringBuilder where = new StringBuilder();
			for (Integer idx : emptySchIndexes) {
				if (where.length() > 0) where.append(",");
				where.append(idx);
			}
			String sql = "DELETE FROM " + PresetSchedulesTable.table.tableName
					+ " WHERE SchdIndex IN (" + where + ")";
			db.executeStatement(sql);
		}
		if (i < n) {
			// Example: 5 schedule rows with 2 empty leaves i at 3, so the array is cut to length
			// 3.
			schedules = Arrays.copyOf(schedules, i);
		}

		DbSession.setInstance(db);
		return schedules;
	}

	@Override
	public Schedule addSchedule(Schedule s) throws ServiceException {
		// The index is reset before toRow so the value is always assigned by insertSchedule, never
		// taken from the caller.
		s.SchdIndex = -1;
		String[] presetIds = s.getPresetIds();
		// A schedule must name at least one preset; otherwise listSchedules would delete it on its
		// next read.
		if (presetIds.length == 0) {
			throw new ServiceException(ResultCode.FAIL);
		}
		Object[] schdRow = PresetSchedulesTable.toRow(false, s);
		DbSession db = DbSession.getInstanceHolder();
		// A negative result means the insert failed; otherwise it is the new SchdIndex, which each
		// item row references as a foreign key.
		int i = deviceManager.insertSchedule(db, schdRow);
		if (i < 0) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
        s.SchdIndex = i;
		for (String presetId : presetIds) {
			Object[] schdSetRow = new Object[PresetScheduleItemTable.columns.length];
			schdSetRow[0] = i;
			// Item rows hold the preset as an int, converted from the string id;
			// mapScheduleDevices converts it back with Device.toIdString.
			schdSetRow[1] = Device.toIntId(presetId);
			int res = deviceManager.insertScheduleItem(db, schdSetRow);
			if (res == -1) {
                DbSession.setInstance(db);
                throw new ServiceException(ResultCode.FAIL);
			}
		}
		DbSession.setInstance(db);
		return s;
	}

    @Override
    public Schedule updateSchedule(Schedule s) throws ServiceException {
        // This form carries the WHERE keyword for existsWhere and buildDeleteSql, while updateRow
        // below takes the bare condition in whereClause.
        final String where = "WHERE SchdIndex = " + s.SchdIndex;
		DbSession db = DbSession.getInstanceHolder();
		if (!db.existsWhere(PresetSchedulesTable.table, where)) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		String[] presetIds = s.getPresetIds();
		// As in addSchedule, an update that leaves no presets is rejected before anything is
		// written.
		if (presetIds.length == 0) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		Object[] row = PresetSchedulesTable.toRow(false, s);
		int[] changed = PresetSchedulesTable.getIndices();
        String whereClause = "SchdIndex = " + s.SchdIndex;
        int res = db.updateRow(PresetSchedulesTable.table, row, changed,  whereClause);
		if (res == -1) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		// delete old presetIds
        String sql = db.buildDeleteSql(
				PresetScheduleItemTable.table.tableName, where);
        db.executeStatement(sql);
		// insert new presetIds
		for (String presetId : presetIds) {
			Object[] schdSetRow = new Object[PresetScheduleItemTable.columns.length];
			schdSetRow[0] = s.SchdIndex;
			schdSetRow[1] = Device.toIntId(presetId);
			res = deviceManager.insertScheduleItem(db, schdSetRow);
			if (res == -1) {
                DbSession.setInstance(db);
                throw new ServiceException(ResultCode.FAIL);
			}
		}
		DbSession.setInstance(db);
		return s;
	}

	/**
	 * Groups all schedule item rows by SchdIndex, turning each int preset id back into its string
	 * form; schedules with no items have no key in the map.
	 */
	private Map<Integer,List<String>> mapScheduleDevices(DbSession db) {
		ArrayList<Object[]> presetSchdList
				= db.selectRowsWhere(PresetScheduleItemTable.table, "");
		Map<Integer,List<String>> targetSetMap
				= new HashMap<Integer, List<String>>();
		for (Object[] row : presetSchdList) {
			Integer schdns = (Integer)row[0];
			String genPresetId = Device.toIdString(((Integer)row[1]).intValue());
			List<String> targetIds = targetSetMap.get(schdns);
			if (targetIds == null) {
				targetIds = new ArrayList<String>();
				targetSetMap.put(schdns, targetIds);
			}
			targetIds.add(genPresetId);
		}
		return targetSetMap;
	}

	@Override
	public int deleteSchedule(int schdIndex) {
		// Only the schedule row is deleted here; the method returns 1 or -1 based on the boolean
		// from executeStatement.
		String where = "WHERE SchdIndex = " + schdIndex;
		DbSession db = DbSession.getInstanceHolder();
        boolean deleted
                = db.executeStatement(
				db.buildDeleteSql(PresetSchedulesTable.table.tableName, where));
		DbSession.setInstance(db);
		return (deleted ? 1 : -1);
	}

	// ------------------------------------------------------------------
	// Users
	// ------------------------------------------------------------------

	@Override
	public UserEventCounts[] listLogCheckpoints() {
		DbSession db = DbSession.getInstanceHolder();

		try {
			String where = "";
			ArrayList<Object[]> ql = db.selectRowsWhere(LogCheckPointTable.TABLE, where);

			// The n < 0 branch can never trigger because size is never negative; n is simply the
			// number of checkpoint rows.
			int n;
			if ((n = ql.size()) < 0) { n = 0; }
			UserEventCounts[] userEventCounts = new UserEventCounts[n];
			if (n > 0) {
				for (int i = 0; i < n; ++i) {
					userEventCounts[i] = LogCheckPointTable.fromRow(ql.get(i));
				}
			}
			return userEventCounts;
		} finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public UserEventCounts getLogCheckpoint(String userId) throws ServiceException {
		try {
			// Parses userId only to reject non-numeric input with DATABASE_ERROR before it is
			// concatenated into the WHERE clause.
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		DbSession db = DbSession.getInstanceHolder();

		try {
			String where = "WHERE userId = " + userId;
			ArrayList<Object[]> ql = db.selectRowsWhere(LogCheckPointTable.TABLE, where);
			// An unknown user yields null rather than an exception.
			if (ql.size() <= 0) {
				return null;
			}
			return LogCheckPointTable.fromRow(ql.get(0));
		} finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public ResultCode saveLogCheckpoint(UserEventCounts ueCounts) throws ServiceException {
		ResultCode rs = ResultCode.FAIL;
		DbSession db = DbSession.getInstanceHolder();

		try {
			Object[] row = LogCheckPointTable.toRow(ueCounts);
			// saveCheckPoint returning 0 is mapped to SUCCESS; any other value is FAIL, and a
			// SQLException is rethrown as FAIL.
			int res = userAccess.saveCheckPoint(db, ueCounts.userId, row);
			rs = (res == 0 ? ResultCode.SUCCESS : ResultCode.FAIL);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new ServiceException(ResultCode.FAIL);
		} finally {
			DbSession.setInstance(db);
		}

		return rs;
	}

	@Override
	public ResultCode clearLogCheckpoint() {
		DbSession db = DbSession.getInstanceHolder();
		try {
			// Empties the whole checkpoint table and always reports SUCCESS.
			String sql = db.buildTruncateSql("KeTableLogCheckPoint");
			db.executeStatement(sql);

		} finally {
			DbSession.setInstance(db);
		}
		return ResultCode.SUCCESS;
	}

	@Override
	public long recordPassword(String userId, String password) {
		// parseInt throws NumberFormatException for a non-numeric id, unlike the other user
		// methods, which map that to a ServiceException.
		int uid = Integer.parseInt(userId);
		DbSession db = DbSession.getInstanceHolder();

		// Removing an existing identical entry first means re-recording a password moves it to the
		// newest position instead of duplicating it.
		String sql = db.buildDeleteSql("KeTablePasswordHistory", "WHERE userId = " + uid + " AND password = " + sqlLiteral(password));
		db.executeStatement(sql);
		// Selects this user's rows past the nine newest by timeStamp, so after the insert below
		// the history holds at most ten entries.
		sql = db.buildDeleteSql("KeTablePasswordHistory", "WHERE timeStamp IN "
			+ "(SELECT timeStamp FROM KeTablePasswordHistory"
			+ " WHERE userId = " + uid
			+ " ORDER BY timeStamp DESC OFFSET 9 ROWS)");
		db.executeStatement(sql);
		long timems = System.currentTimeMillis();

		Timestamp ts = new Timestamp(timems);
		db.executeUpdate("INSERT INTO KeTablePasswordHistory VALUES (" + uid + ", " + sqlLiteral(password) + ", '" + ts + "')");
		DbSession.setInstance(db);

		// The returned milliseconds are the same instant stored in the inserted row's timestamp.
		return timems;
	}

	/**
	 * Renders a string as a SQL literal by wrapping it in single quotes and doubling inner quotes,
	 * and returns the unquoted keyword NULL for null. Example: O'Neil becomes 'O''Neil'.
	 */
	private static String sqlLiteral(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("'", "''") + "'";
	}

	@Override
	public long getLastPasswordChange(String userId) throws ServiceException {
		try {
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		DbSession db = DbSession.getInstanceHolder();
		// Descending order makes the first row the newest entry, and its third column is its
		// timestamp; a user with no history yields 0.
		String where = "WHERE userId = " + userId + " ORDER BY timeStamp DESC";
		Object[] row = db.selectRow(PasswordHistoryTable.TABLE, where);
		long timems = 0;
		if (row != null)
		{
			timems = ((Timestamp)row[2]).getTime();
		}
		DbSession.setInstance(db);

		return timems;
	}

	@Override
	public ResultCode isPasswordReused(String userId, String password, int passwordHistoryCount) throws ServiceException {
		try {
			Integer.valueOf(userId).intValue();
		} catch (Exception e) {
			throw new ServiceException(ResultCode.DATABASE_ERROR);
		}
		boolean reused = false;
		DbSession db = DbSession.getInstanceHolder();
		String where = "WHERE userId = " + userId + " ORDER BY timeStamp DESC";
		ArrayList<Object[]> ql = db.selectRowsWhere(PasswordHistoryTable.TABLE, where);
		if (ql.size() != 0) // no password history so not reused
		{
			String hashed_pwd = "";
			int count = ql.size();
			// Example: with 10 stored rows and a passwordHistoryCount of 3, only the three newest
			// rows are compared.
			if (count > passwordHistoryCount)
			{
				count = passwordHistoryCount;
			}
			for (int i = 0; i < count; ++i)
			{
				Object[] row = ql.get(i);
				String hash = ((String)row[1]);
				hashed_pwd = "";
				// Each stored entry is compared using the scheme named by its prefix, so histories
				// that mix MD5 and SHA2 entries are still checked.
				if (hash.startsWith("MD5:"))
				{
					hashed_pwd = PasswordHasher.md5Hash(password);
				}
				else if (hash.startsWith("SHA2:"))
				{
					try
					{
						hashed_pwd = PasswordHasher.sha256Hash(password);
					}
					catch (NoSuchAlgorithmException e)
					{
					}
				}
				// The comparison is on the whole stored string, so a match requires the hasher's
				// output to equal the stored value exactly.
				if (hashed_pwd.equals(hash))
				{
					reused = true;
					break;
				}
			}
		}
		DbSession.setInstance(db);

		return reused ? ResultCode.FAIL : ResultCode.SUCCESS;
	}

	@Override
	public void clearLogs(String where) {
	}

	@Override
	public void countLogsBySeverity(EventCounts eventCounts) {
		// Log counts come from the log database's default session, not DbSession, and that session
		// is returned before the result rows are processed.
		DbSession db = LogDatabase.getDefaultDb();
		ArrayList<Object[]> list = db.countGroups(
				ColumnDef.groupCount(LogBasicTable.TABLE.columns, "severity"),
				"KeTableLogBasic");
		LogDatabase.setDefaultDb(db);

		for (int i = 0; i < list.size(); ++i) {
			Object[] row = list.get(i);
			// Each row is a (severity, count) pair; 4 fills warn, 2 fills info and 8 fills error,
			// and any other severity is ignored, leaving that field at its previous value.
			int severity = (Integer)row[0];
			int count = (Integer)row[1];
			if (severity == 4) { eventCounts.warn = count; }
			else if (severity == 2) { eventCounts.info = count; }
			else if (severity == 8) { eventCounts.error = count; }
		}
	}

	// ------------------------------------------------------------------
	// Locations

	@Override
	public IntStringDevice[] listLocations() {
		DbSession db = DbSession.getInstanceHolder();
		// Rows are ordered by id, and each row is read as id, name, description.
		ArrayList<Object[]> list = db.selectRowsWhere(LocationTable.table, "ORDER BY id");
		int n = list.size();
		if (n < 0) { n = 0; }
		IntStringDevice[] devices = new IntStringDevice[n];
		if (n > 0) {
			for (int i = 0; i < n; ++i) {
				Object[] row = list.get(i);
				devices[i] = new IntStringDevice(String.valueOf((Integer)row[0]), (String)row[1], (String)row[2]);
			}
		}
		DbSession.setInstance(db);
		return devices;
	}

	@Override
	public IntStringDevice findLocation(String deviceId) {
		try {
			// A non-numeric id returns null without ever taking a session.
			Integer.valueOf(deviceId).intValue();
		} catch (Exception e) {
			return null;
		}
		DbSession db = DbSession.getInstanceHolder();
		String where = "WHERE id = " + deviceId;
		Object[] row = db.selectRow(LocationTable.table, where);
		IntStringDevice d = null;
		if (row != null) {
			d = new IntStringDevice(String.valueOf((Integer)row[0]), (String)row[1], (String)row[2]);
		}
		DbSession.setInstance(db);
		return d;
	}


	@Override
	@SneakyThrows
	public IntStringDevice addLocation(IntStringDevice device) {
		DbSession db = DbSession.getInstanceHolder();
		// insertLocation returns the generated id, or -1 on failure; on success the id is copied
		// back into the caller's object.
		int id = deviceManager.insertLocation(db, device);

		if (id == -1) {
            DbSession.setInstance(db);
            throw new ServiceException(ResultCode.FAIL);
        }
		device.setId(String.valueOf(id));

		DbSession.setInstance(db);

		return device;
	}

	@Override
	@SneakyThrows
	public IntStringDevice updateLocation(IntStringDevice device) {
		DbSession db = DbSession.getInstanceHolder();

		String id = device.getId();
		// Only columns 1 and 2 (name and description) are listed in columnIdx, so row[0] stays
		// null and the id column is not written.
		Object[] row = new Object[LocationTable.columns.length];
		row[1] = device.getName();
		row[2] = device.getDescription();
		int[] columnIdx = {1, 2};
		int locId;
		try {
			locId = Integer.parseInt(id);
		} catch (NumberFormatException e) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		String where = "id = " + locId;
		int res = db.updateRow(LocationTable.table, row, columnIdx, where);
		if (res == -1) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}

		DbSession.setInstance(db);
		return device;
	}

	@Override
	public int deleteLocation(String locationId) {
		// Returns 0 for a non-numeric id; otherwise it returns whatever executeUpdate reports for
		// the DELETE.
		int res = 0;
		int locId;
		try {
			locId = Integer.parseInt(locationId);
		} catch (NumberFormatException e) {
			return res;
		}
		DbSession db = DbSession.getInstanceHolder();
		String sBuffer = "DELETE FROM KeTableLocation WHERE id = " + locId;
		res = db.executeUpdate(sBuffer);
		DbSession.setInstance(db);
		return res;
	}

	// ------------------------------------------------------------------
	// Switches

	@Override
	public SwitchInfo[] listSwitches() {
		DbSession db = DbSession.getInstanceHolder();
		ArrayList<Object[]> list = stateParser.selectAllSwitches(db);
		int n = list.size();
		// An empty result returns a zero-length array rather than null.
		if (n <= 0) {
			DbSession.setInstance(db);
			return new SwitchInfo[0];
		}
		SwitchInfo[] switches = new SwitchInfo[n];
		int j = 0;
		for (int i = 0; i < n; ++i) {
			Object[] row = list.get(i);
			// Row positions follow the switch table's column order, the same layout that toSwitch
			// reads.
			SwitchInfo swInfo = new SwitchInfo(
				(String)row[0], (String)row[1], (String)row[2], ((Integer)row[3]).intValue(),
				(String)row[4], ((Integer)row[5]).intValue(), (String)row[6]);
			switches[j++] = swInfo;
		}
		if (j < n) {
			switches = Arrays.copyOf(switches, j);
		}

		DbSession.setInstance(db);
		return switches;
	}

	@Override
	public SwitchInfo getSwitch(String swid) {
		DbSession db = DbSession.getInstanceHolder();

		// This lookup uses a parameterised clause: the single placeholder is bound through
		// addParam, and a negative result aborts with null.
		BeginRelation wc = new BeginRelation();
		wc.setParameterCount(1);
		wc.setCondition(" WHERE switchId = ? ");
		if (wc.addParameter(12, swid) < 0) {
			DbSession.setInstance(db);
			return null;
		}
		Object[] row = db.selectOne(ParserListener.table.columns, ParserListener.table.tableName, wc);
		SwitchInfo swInfo = null;
		if (row != null) {
			swInfo = toSwitch(row);
		}
		if (swInfo == null) {
			DbSession.setInstance(db);
			return null;
		}

		DbSession.setInstance(db);
		return swInfo;
	}

	private SwitchInfo toSwitch(Object[] row) {
		SwitchInfo swInfo = new SwitchInfo(
			(String)row[0], (String)row[1], (String)row[2], ((Integer)row[3]).intValue(),
			(String)row[4], ((Integer)row[5]).intValue(), (String)row[6]);
		return swInfo;
	}

	@Override
	@SneakyThrows
	public SwitchInfo addSwitch(SwitchInfo swInfo) {
		DbSession db = DbSession.getInstanceHolder();
		// An existing switch id is rejected with SWITCH_DUPLICATES before insertion.
		if (stateParser.existsSwitch(db, ParserListener.table, swInfo.getId())) {
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.SWITCH_DUPLICATES);
		}
		Object[] row = new Object[ParserListener.columns.length];
		row[0] = swInfo.getId();
		row[1] = swInfo.getName();
		row[2] = swInfo.getDescription();
		row[3] = swInfo.getType();
		row[4] = swInfo.getMac();
		row[5] = swInfo.getLocID();
		row[6] = swInfo.getSnmp_Json();
		// insertSwitch returns the stored id, or null on failure; the returned id replaces the one
		// on swInfo.
		String result = stateParser.insertSwitch(db, row);
		if (result == null)
		{
			DbSession.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}
		swInfo.setId(result);

		DbSession.setInstance(db);
		return swInfo;
	}

	@Override
	@SneakyThrows
	public SwitchInfo addOrUpdateDiTrigger(SwitchInfo swInfo) {
		// Locking on the shared table object stops another caller that holds the same lock from
		// running between the existence check and the update.
		synchronized (ParserListener.table) {
			DbSession db = DbSession.getInstanceHolder();

			// Only existing switches are updated; a missing id yields SWITCH_NOT_FOUND and nothing
			// is inserted.
			if (!stateParser.existsSwitch(db, ParserListener.table, swInfo.getId())) {
				DbSession.setInstance(db);
				throw new ServiceException(ResultCode.SWITCH_NOT_FOUND);
			}
			int rs = updateSwitchFields(db, swInfo);
			if (rs == -1)
			{
				DbSession.setInstance(db);
				throw new ServiceException(ResultCode.FAIL);
			}

			DbSession.setInstance(db);
		}
		return swInfo;
	}

	/**
	 * Writes columns 1 to 6 for the switch matched by id; column 0, the id itself, is left out of
	 * columnIdx and never changes.
	 */
	private int updateSwitchFields(DbSession db, SwitchInfo swInfo)
	{
		Object[] row = new Object[ParserListener.columns.length];
		row[1] = swInfo.getName();
		row[2] = swInfo.getDescription();
		row[3] = swInfo.getType();
		row[4] = swInfo.getMac();
		row[5] = swInfo.getLocID();
		row[6] = swInfo.getSnmp_Json();
		int[] columnIdx = {1, 2, 3, 4, 5, 6};
		String where = "switchId = " + sqlLiteral(swInfo.getId());
		return db.updateRow(ParserListener.table, row, columnIdx, where);
	}

	@Override
	public int deleteSwitch(String swid) {
		// The id is quoted through sqlLiteral because switchId is compared as a string; the method
		// returns 1 or -1 based on executeStatement.
		String where = "WHERE switchId = " + sqlLiteral(swid);
		DbSession db = DbSession.getInstanceHolder();

        boolean deleted = db.executeStatement(
				db.buildDeleteSql(ParserListener.table.tableName, where));
		DbSession.setInstance(db);
		return (deleted ? 1 : -1);
	}

	/**
	 * Overwrites mode and value for the setting whose eventid matches, writing the id column with
	 * the same value it already has.
	 */
	private int updateEventFields(DbSession db, NotificationSetting event)
	{
		Object[] row = new Object[GeneralNotificationTable.SCHEMA.length];
		row[0] = event.getEventId();
		row[1] = event.getMode();
		row[2] = event.getValue();
		int[] columnIdx = {0, 1, 2};
		String where = "eventid = " + event.getEventId();
		return db.updateRow(GeneralNotificationTable.TABLE, row, columnIdx, where);
	}

	@Override
	public int addEvent(NotificationSetting event) {
		DbSession db = DbSession.getInstanceHolder();
		try {
			Object[] row = new Object[GeneralNotificationTable.SCHEMA.length];
			row[0] = event.getEventId();
			row[1] = event.getMode();
			row[2] = event.getValue();
			int[] columnIdx = {0, 1, 2};
			String where = "eventid = " + event.getEventId();
			// Any exception, including one from building the row, is turned into -1, while the
			// finally block still hands the session back.
			return db.updateRowChecked(GeneralNotificationTable.TABLE, row, columnIdx, where, true);
		}
		catch (Exception e) {
			return -1;
		}
		finally {
			DbSession.setInstance(db);
		}
	}

	@Override
	public NotificationSetting[] listEvents(String eventid) {
		DbSession db = DbSession.getInstanceHolder();
		// Each returned row is read as three integers, passed in order to the NotificationSetting
		// constructor.
		ArrayList<Object[]> list = notificationDao.queryNotifications(db, eventid);
		int n = list.size();
		if (n <= 0) {
			DbSession.setInstance(db);
			return new NotificationSetting[0];
		}
		NotificationSetting[] eventArray = new NotificationSetting[n];
		int j = 0;
		for (int i = 0; i < n; ++i) {
			Object[] row = list.get(i);
			NotificationSetting event = new NotificationSetting(
					((Integer)row[0]).intValue(), ((Integer)row[1]).intValue(), ((Integer)row[2]).intValue());
			eventArray[i] = event;
		}

		DbSession.setInstance(db);
		return eventArray;
	}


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
				// nothing is deleted.
				if (whereClause != null && whereClause.length() > 0) {
					whereClause = " WHERE " + whereClause.substring(2);
				} else {
					return 0;
				}

				String deleteSql = "DELETE FROM KeTableDITrigger" + whereClause;

				deleteResult = db.executeUpdate(deleteSql);
				// The finally block hands the instance back.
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

			records = this.dITriggerDao.update(db, values);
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
			QueryArguments args = new QueryArguments();
			args.setMode(1);
			// name
			String whereClause = " WHERE itemName = ? ";

			args.setCondition(whereClause);
			// A negative return from setParameter stops the method before any query, after the
			// database is handed back.
			if (args.addParameter(12, ipaddress) < 0) {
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
		} catch (RuntimeException ee) {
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
	public int insertDefaultNotifications() {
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
	 * Passes sqls to notificationDao.executeBatch and returns its array, or null if it throws an
	 * Exception.
	 */
	@Override
	public int[] executeNotificationBatch(List<String> sqls) {
		try {
			int[] count = null;
			DerbyDatabase db = DerbyDatabase.getInstanceHolder();
			try {

				return this.notificationDao.executeBatch(db, sqls);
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
	public ResultCode saveDeviceData(DeviceBase2 device, String opt, byte[] img) throws ServiceException {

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
				try (ResultSet rs = db.queryColumnsWhere(cols, "KeTableTxBasic", orderByClause)) {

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

			}
			{
				// RX 
				ColumnDef[] cols = {RxBasicTable.columns[0], RxBasicTable.columns[8]};
				// Receivers keep their sound in column 8 of RxBasicTable.columns and write into
				// the same directory as transmitters.
				try (ResultSet rs = db.queryColumnsWhere(cols, "KeTableRxBasic", orderByClause)) {
				while (rs.next()) {

					String deviceId = rs.getString(1);
					Blob blob = rs.getBlob(2);
					if (blob != null) {
						saveAlarmSoundFile(absoluteDir, deviceId, blob.getBytes(1, (int) blob.length()));
					}
				}// while
				}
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

			try (OutputStream fos = new FileOutputStream(file)) {
				fos.write(data);
				fos.flush();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}




	/**
	 * Stores a per-user blob keyed by user id and type, and for type 4 also by receiver id. A read
	 * made before the lock decides whether to update the blob column of the existing row or to
	 * insert a new row through userDeviceDataDao.store. A matching row whose blob is null counts as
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

				long resultValue = this.userDeviceDataDao.store(db, values);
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
	 * Reads every entry through ledgerTable.listEntries and converts each with toDevice; for type 3
	 * it also fills in the linked transmitter id. Every entry produces a config, so row always
	 * reaches count and copyOf never shrinks the array. An empty list returns an empty array.
	 */
	@Override
	public DeviceConfig[] listDevices() {

		DerbyDatabase db = DerbyDatabase.getInstanceHolder();

		ArrayList<Object[]> resultList = this.ledgerTable.listEntries(db);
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
	public DeviceConfig getVmcnDevice(String deviceID) {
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

		try (ResultSet rs = db.getStatement().executeQuery(sql)) {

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

		String newKey = this.ledgerTable.findName(db, values);

		if (newKey == null) {
			DerbyDatabase.setInstance(db);
			throw new ServiceException(ResultCode.FAIL);
		}

		if (device.getType() == 3 && device.getLinkTxId().length() > 0) {
			String vmcnId = device.getId();
			String txId = device.getLinkTxId();
			this.ledgerTable.insertEntry(db, vmcnId, txId);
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
				this.ledgerTable.upsertEntry(db, vmcnId, txId);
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
	public byte[] transferUserData(String userId, int type, DeviceBase2 deviceFrom, DeviceBase2 deviceTo) {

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
