/*
 * Stores and reads users, user groups, per-user settings and permission records in the embedded
 * Derby database, and starts up and shuts down that database. Nearly every method borrows a
 * DerbyDatabase from DerbyDatabase.getInstanceHolder and hands it back with
 * DerbyDatabase.setInstance before it returns or throws, so any new exit path must do the same. A
 * user is split across two tables keyed by userId: the basic row holds name, password, role,
 * description and rfId, and the profile row holds the disabled flag, status, auth type and the
 * settings columns. Group membership lives in a link table whose position 0 is the user id and
 * position 1 the group id. Rows travel as Object arrays indexed by column position, and an int
 * array names the positions an update writes.
 */
package app.devicedb;

import app.user.User;
import app.user.UserGroup;
import app.user.UserManager;
import app.user.UserSettings;

import app.db.BackupWriter;
import app.db.CredentialDao;
import app.db.DITriggerDao;
import app.db.DeviceRequest;
import app.db.DeviceTable;
import app.db.DeviceTable2;
import app.db.DerbyDatabase;
import app.db.GroupBasicTable;
import app.db.InstanceHolder;
import app.db.LogDatabase;
import app.db.NotificationDao;
import app.db.PermissionStore;
import app.db.PresetBasicTable;
import app.db.StateParser;
import app.db.TableDef;
import app.db.TargetSettingsColumns;
import app.db.TxPropertyTable;
import app.db.UserBasicTable;
import app.db.UserDao;
import app.db.UserGroupTable;
import app.db.UserProfileTable;
import app.db.VmcnDao;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.PermissionValue;

import app.event.LogEntry;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import lombok.SneakyThrows;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

// Reads and writes users, groups, user settings and their permissions in the database.
public class DerbyDataAccess extends BaseConnection {
    private static final Logger logger = Log.getLogger(DerbyDataAccess.class);
    private static final String LOG_CLEANUP_ARCHIVE = "log-cleanup-archive";
    /**
     * Singleton helpers fetched once per instance; in the methods below, user and group lookups go
     * through userTable and permission writes go through permissionStore.
     */
    private UserDao userTable = UserDao.getInstance();
    private DeviceTable deviceTable = DeviceTable.getInstance();
    private PermissionStore permissionStore = PermissionStore.getInstance();
    private BackupWriter archive = BackupWriter.getInstance();
    private StateParser keyValueStore = StateParser.getInstance();
    private NotificationDao eventTable = NotificationDao.getInstance();
    private DITriggerDao deviceTable2 = DITriggerDao.getInstance();
    private VmcnDao ledgerTable = VmcnDao.getInstance();
    private DeviceRequest auditTable = DeviceRequest.getInstance();
    private CredentialDao deviceAttributeTable = CredentialDao.getInstance();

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
                // getUser2 returns null when either the basic or the profile row of user 1 is
                // missing, so the default user is added. A duplicate name makes addUser throw
                // USER_DUPLICATES, which the empty catch drops.
                if (getUser2("1") == null) {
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
            DerbyDatabase db = LogDatabase.getDefaultDb();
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
    public User getUser2(String userId)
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
        getUserParam.setParamCount(1);
        getUserParam.append(" WHERE userName = ? ");

        if (getUserParam.bind(java.sql.Types.VARCHAR, name) < 0) {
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
                permissionStore.hasUserTargetByTargetId(db, id);
                permissionStore.hasGroupTargetByTargetId(db, id);
            } else
            {
                if (perm.getUserPermissions() != null) {
                    // Each non-null half first runs its matching call on id and then adds one row
                    // per pair: the entry key first, id second, and the number from
                    // PermissionValue.getValue last.
                    permissionStore.hasUserTargetByTargetId(db, id);

                    for (Map.Entry<String, PermissionValue> entry : perm.getUserPermPairs().entrySet()) {
                        permissionStore.addUserTarget(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }

                }

                if (perm.getUgroupPermissions() != null) {
                    permissionStore.hasGroupTargetByTargetId(db, id);

                    for (Map.Entry<String, PermissionValue> entry : perm.getUgroupPermPairs().entrySet())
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
                permissionStore.hasUserVmcnById(db, id);
                permissionStore.hasGroupVmcnById(db, id);
            } else
            {

                if (perm.getUserPermissions() != null) {
                    permissionStore.hasUserVmcnById(db, id);
                    for (Map.Entry<String, PermissionValue> entry : perm.getUserPermPairs().entrySet()) {
                        permissionStore.addUserVmcn(db, (String)entry.getKey(), id, ((PermissionValue)entry.getValue()).getValue());
                    }
                }

                if (perm.getUgroupPermissions() != null) {
                    permissionStore.hasGroupVmcnById(db, id);

                    for (Map.Entry<String, PermissionValue> entry : perm.getUgroupPermPairs().entrySet()) {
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

}
