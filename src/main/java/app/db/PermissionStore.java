/*
 * Reads and writes the permission rows that link users or groups to targets, target groups,
 * receiver devices, presets and VMCN lists, with one table per pairing. Every public method takes
 * the caller's DbSession and builds a parameterised SQL string. It passes that string and its
 * values to prepare, which binds them in order on the session's connection. Writes go through
 * runUpdate, while each permission getter runs its own query and reads the permission column of
 * the first row. SQLException never reaches callers: it is logged and turned into -1, and the
 * update and remove methods map any non-negative row count to 1.
 */
package app.db;

import com.obterel.KX.manager.devices.PresetIdConverter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton that provides data access to permission table rows in the local database.
 */
public class PermissionStore {

    /**
     * The single instance is created eagerly when the class loads and holds no per-call data, so
     * every method depends only on its arguments and the DbSession passed in.
     */
    private static PermissionStore instance = new PermissionStore();

    /**
     * Private so that getInstance is the only way to reach the object.
     */
    private PermissionStore() {
    }

    public static PermissionStore getInstance() {
        // Always returns the same object built at class load; no method here reassigns the field,
        // so the result is never null.
        return instance;
    }

    private final boolean enabled = true;

    /**
     * Prepares sql on the connection behind the session's current statement and binds params by
     * position: the value at array index i fills the (i+1)-th question mark, since JDBC parameter
     * indexes start at 1. Callers must list values in the same order as the placeholders appear in
     * the text. For example, the UPDATE methods pass permission first because SET comes before
     * WHERE. With no params nothing is bound. The returned statement belongs to the caller, who
     * must close it.
     */
    private static PreparedStatement prepare(DbSession session, String sql, Object... params) throws SQLException {
        PreparedStatement statement = session.getStatement().getConnection().prepareStatement(sql);
        try {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
        } catch (SQLException e) {
            // Closes the half-built statement before rethrowing, so a failed bind does not leave
            // it open; on success, ownership passes to the caller instead.
            statement.close();
            throw e;
        }
        return statement;
    }

    /**
     * Runs one INSERT, UPDATE or DELETE and returns the driver's affected-row count, which is 0
     * when the WHERE clause matched nothing. Any SQLException from getting the connection,
     * preparing, binding or executing is logged at SEVERE and reported as -1, so callers only need
     * to test the sign. Exceptions other than SQLException are not caught here and reach the
     * caller.
     */
    private static int runUpdate(DbSession session, String sql, Object... params) {
        // Declaring the statement as a resource closes it after executeUpdate returns or throws.
        try (PreparedStatement statement = prepare(session, sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            // A row count is never negative, so -1 is free to mark failure.
            return -1;
        }
    }

    /******************************************************************/
    /*                        User-Target                             */
    /******************************************************************/

    /**
     * Adds a new user-target to the database.
     * @param userId
     * @param targetId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addUserTarget(DbSession session, String userId, String targetId, int permission){
        // VALUES without a column list fills the columns in table order, so the values passed
        // below must follow that order: user id, target id, permission.
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermUserTarget" +
                    " VALUES (?, ?, ?)";
        // Returns the driver's inserted-row count, normally 1, or -1 when the insert raises
        // SQLException.
        return runUpdate(session, sqlStatement, userId, targetId, permission);
    }

    /**
     * Retrieves the permission value for the passed user-target id.
     * @param userId
     * @param targetId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getUserTargetPermission(DbSession session, String userId, String targetId) {
        // The statement and the result set are both resources, closed in reverse order when the
        // method leaves, including on the early return below.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermUserTarget" +
                            " WHERE userId = ? AND targetId = ?", userId, targetId);
             ResultSet resultSet = statement.executeQuery()) {
            // No matching row gives -1, the same value as a failed query, so callers cannot tell a
            // missing entry from an error, nor from a stored permission of -1.
            if(!resultSet.next()){
                return -1;
            }
            // Only the first row is read; any further matching rows are ignored.
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }

    /**
     * Update the passed permission on the given user-target entry.
     * @param userId
     * @param targetId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateUserTargetPermission(DbSession session, String userId, String targetId, int permission) {
        int result = -1; // assume error
        // Any non-negative count is taken as success. Updating a pair that has no row changes 0
        // rows and still returns 1; only an SQLException yields -1.
        if( runUpdate(session, "UPDATE KeTablePermUserTarget SET permission = ? WHERE userId = ? AND targetId = ?",
                permission, userId, targetId) >= 0 ) {
            result = 1;
        }
        return result;
    }


    /**
     * Removes the passed user-target entry from the table.
     * @param userId
     * @param targetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTarget(DbSession session, String userId, String targetId) {
        int result = -1; // assume error
        // A DELETE that removes 0 rows still returns 1, so removing an absent pair is not reported
        // as a failure.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTarget WHERE userId = ? AND targetId = ?",
                userId, targetId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Find and remove any entries that are associated with this user.
     * @param userId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTargetByUserId(DbSession session, String userId) {
        int result = -1; // assume error
        // Deletes every row for the user in one statement. If the user has three targets, the
        // count is 3, which still maps to 1.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTarget WHERE userId = ?", userId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Find and remove entries that are associated with a target.
     * @param targetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTargetByTargetId(DbSession session, String targetId) {
        int result = -1; // assume error
        // Same as removeUserTargetByUserId but filters on the target column, clearing that target
        // for all users at once.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTarget WHERE targetId = ?", targetId) >= 0 ){
            result = 1;
        }
        return result;
    }    

    /******************************************************************/
    /*                        Group-Target                            */
    /******************************************************************/

    /**
     * Adds a new group-target to the database.
     * @param groupId
     * @param targetId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addGroupTarget(DbSession session, String groupId, String targetId, int permission) {
        // Same positional insert as addUserTarget: group id, target id and permission must match
        // the table's column order.
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermGroupTarget" +
                    " VALUES (?, ?, ?)";
        return runUpdate(session, sqlStatement, groupId, targetId, permission);
    }

    /**
     * Retrieves the permission value for the passed group-target id.
     * @param groupId
     * @param targetId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getGroupTargetPermission(DbSession session, String groupId, String targetId) {
        // Looks up by the group and target pair. It returns the first matching row's permission,
        // or -1 when nothing matches or the query fails.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermGroupTarget" +
                            " WHERE groupId = ? AND targetId = ?", groupId, targetId);
             ResultSet resultSet = statement.executeQuery()) {
            // A miss and an SQLException both end in -1.
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }

    /**
     * Update the passed permission on the given group-target entry.
     * @param groupId
     * @param targetId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateGroupTargetPermission(DbSession session, String groupId, String targetId, int permission) {
        int result = -1; // assume error
        // Bind order follows the text: permission for SET, then groupId and targetId for WHERE.
        if( runUpdate(session, "UPDATE KeTablePermGroupTarget SET permission = ? WHERE groupId = ? AND targetId = ?",
                permission, groupId, targetId) >= 0 ) {
            result = 1;
        }
        return result;
    }


    /**
     * Removes the passed group-target entry from the table.
     * @param groupId
     * @param targetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTarget(DbSession session, String groupId, String targetId) {
        int result = -1; // assume error
        // Only rows matching both ids are removed; a count of 0 or more maps to 1.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTarget WHERE groupId = ? AND targetId = ?",
                groupId, targetId) >= 0 ){
            result = 1;
        }
        return result;
    }   

    /**
     * Remove all entries associated with this group.
     * @param groupId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTargetByGroupId(DbSession session, String groupId) {
        int result = -1; // assume error
        // Clears every target for the group in one statement; the number of rows removed is not
        // passed back.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTarget WHERE groupId = ?", groupId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all entries associated with this target.
     * @param targetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTargetByTargetId(DbSession session, String targetId) {
        int result = -1; // assume error
        // Clears the target for every group; a target with no group rows still returns 1.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTarget WHERE targetId = ?", targetId) >= 0 ){
            result = 1;
        }
        return result;
    }   

    /******************************************************************/
    /*                        User-TgroupTable                       */
    /******************************************************************/

    /**
     * Adds a new user-tgroup to the database.
     * @param userId
     * @param tgpId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addUserTargetGroup(DbSession session, String userId, String tgpId, int permission) {
        // The target-group id goes into the second position; this table names that column tgpId,
        // as the WHERE clauses below show.
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermUserTgroup" +
                    " VALUES (?, ?, ?)";
        return runUpdate(session, sqlStatement, userId, tgpId, permission);
    }

    /**
     * Retrieves the permission value for the passed user-tgroup id.
     * @param userId
     * @param tgpId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getUserTargetGroupPermission(DbSession session, String userId, String tgpId) {
        // Matches on userId and tgpId and reads the permission column of the first row.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermUserTgroup" +
                            " WHERE userId = ? AND tgpId = ?", userId, tgpId);
             ResultSet resultSet = statement.executeQuery()) {
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }

    /**
     * Update the passed permission on the given user-tgroup entry.
     * @param userId
     * @param tgpId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateUserTargetGroupPermission(DbSession session, String userId, String tgpId, int permission) {
        int result = -1; // assume error
        // permission is bound first for SET, then userId and tgpId for WHERE, following the
        // placeholder order.
        if( runUpdate(session, "UPDATE KeTablePermUserTgroup SET permission = ? WHERE userId = ? AND tgpId = ?",
                permission, userId, tgpId) >= 0 ) {
            result = 1;
        }
        return result; 
    }


    /**
     * Removes the passed user-tgroup entry from the table.
     * @param userId
     * @param tgpId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTargetGroup(DbSession session, String userId, String tgpId) {
        int result = -1; // assume error
        // Removing a user and target-group pair that does not exist changes 0 rows and still gives
        // 1.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTgroup WHERE userId = ? AND tgpId = ?",
                userId, tgpId) >= 0 ){
            result = 1;
        }
        return result;
    }   

    /**
     * Remove all enties associated with this user.
     * @param userId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTargetGroupByUserId(DbSession session, String userId) {
        int result = -1; // assume error
        // Removes all of the user's target-group rows at once; 0 rows removed also counts as
        // success.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTgroup WHERE userId = ?", userId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all enties associated with this target group.
     * @param tgpId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserTargetGroupByTargetGroupId(DbSession session, String tgpId) {
        int result = -1; // assume error
        // Removes the target group's rows for every user in one DELETE.
        if( runUpdate(session, "DELETE FROM KeTablePermUserTgroup WHERE tgpId = ?", tgpId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /******************************************************************/
    /*                        Group-TgroupTable                       */
    /******************************************************************/

    /**
     * Adds a new group-tgroup to the database.
     * @param groupId
     * @param tgpId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */

    public int addGroupTargetGroup(DbSession session, String groupId, String tgpId, int permission){
        // Positional insert: groupId, tgpId and permission must follow the table's column order.
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermGroupTgroup" +
                    " VALUES (?, ?, ?)";
        return runUpdate(session, sqlStatement, groupId, tgpId, permission);
    }

    /**
     * Retrieves the permission value for the passed group-tgroup id.
     * @param groupId
     * @param tgpId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getGroupTargetGroupPermission(DbSession session, String groupId, String tgpId) {
        // Reads only the first row matching groupId and tgpId; -1 means no row or a failed query.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermGroupTgroup" +
                            " WHERE groupId = ? AND tgpId = ?", groupId, tgpId);
             ResultSet resultSet = statement.executeQuery()) {
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }
    }

    /**
     * Update the passed permission on the given group-tgroup entry.
     * @param groupId
     * @param tgpId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateGroupTargetGroupPermission(DbSession session, String groupId, String tgpId, int permission) {
        int result = -1; // assume error
        // Placeholder order is permission, groupId, tgpId, which is the order of the values passed
        // to runUpdate.
        if( runUpdate(session, "UPDATE KeTablePermGroupTgroup SET permission = ? WHERE groupId = ? AND tgpId = ?",
                permission, groupId, tgpId) >= 0 ) {
            result = 1;
        }
        return result; 
    }


    /**
     * Removes the passed group-tgroup entry from the table.
     * @param groupId
     * @param tgpId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTargetGroup(DbSession session, String groupId, String tgpId) {
        int result = -1; // assume error
        // A 0-row delete is still reported as 1; only an SQLException gives -1.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTgroup WHERE groupId = ? AND tgpId = ?",
                groupId, tgpId) >= 0 ){
            result = 1;
        }
        return result;
    }   

    /**
     * Remove all enties associated with this group.
     * @param groupId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTargetGroupByGroupId(DbSession session, String groupId) {
        int result = -1; // assume error
        // One DELETE clears every target group for the group.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTgroup WHERE groupId = ?", groupId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all enties associated with this target group.
     * @param tgpId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupTargetGroupByTargetGroupId(DbSession session, String tgpId) {
        int result = -1; // assume error
        // One DELETE clears the target group for every group.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupTgroup WHERE tgpId = ?", tgpId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /******************************************************************/
    /*                        User-RxTable                            */
    /******************************************************************/

    /**
     * Adds a new user-rx to the database.
     * @param userId
     * @param deviceId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addUserRx(DbSession session, String userId, String deviceId, int permission) {
        // deviceId is bound unchanged into the second position, after userId and before
        // permission.
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermUserRx" + 
                    " VALUES (?, ?, ?)";
        return runUpdate(session, sqlStatement, userId, deviceId, permission);
    }

    /**
     * Retrieves the permission value for the passed user-rx id.
     * @param userId
     * @param deviceId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getUserRxPermission(DbSession session, String userId, String deviceId) {
        // Matches on userId and deviceId; only the first row's permission is used.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermUserRx" +
                            " WHERE userId = ? AND deviceId = ?", userId, deviceId);
             ResultSet resultSet = statement.executeQuery()) {
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }

    /**
     * Update the passed permission on the given user-rx entry.
     * @param userId
     * @param deviceId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateUserRxPermission(DbSession session, String userId, String deviceId, int permission) {
        int result = -1; // assume error
        // SET takes permission, so it is passed before the WHERE values userId and deviceId.
        if( runUpdate(session, "UPDATE KeTablePermUserRx SET permission = ? WHERE userId = ? AND deviceId = ?",
                permission, userId, deviceId) >= 0 ) {
            result = 1;
        }
        return result;
    }


    /**
     * Removes the passed user-rx entry from the table.
     * @param userId
     * @param deviceId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserRx(DbSession session, String userId, String deviceId) {
        int result = -1; // assume error
        // Missing pairs delete 0 rows and still return 1.
        if( runUpdate(session, "DELETE FROM KeTablePermUserRx WHERE userId = ? AND deviceId = ?",
                userId, deviceId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all enties associated with this user.
     * @param userId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserRxByUserId(DbSession session, String userId) {
        int result = -1; // assume error
        // Clears every device row for the user in a single statement.
        if( runUpdate(session, "DELETE FROM KeTablePermUserRx WHERE userId = ?", userId) >= 0 ){
            result = 1;
        }
        return result;
    }
    
    /**
     * Remove all enties associated with this device.
     * @param deviceId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserRxByDeviceId(DbSession session, String deviceId) {
        int result = -1; // assume error
        // Clears the device row for every user in a single statement.
        if( runUpdate(session, "DELETE FROM KeTablePermUserRx WHERE deviceId = ?", deviceId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /******************************************************************/
    /*                        Group-RxTable                           */
    /******************************************************************/

    /**
     * Adds a new group-rx to the database.
     * @param groupId
     * @param deviceId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addGroupRx(DbSession session, String groupId, String deviceId, int permission){
        // Uses GroupRxPermissionTable.tableName rather than a literal, so these statements follow
        // that constant. That table's columns are groupId, deviceId and permission, matching the
        // order of the values below. Its primary key on groupId and deviceId makes a second insert
        // for the same pair fail, which returns -1.
        String sqlStatement = "INSERT INTO "
                    + GroupRxPermissionTable.tableName + 
                    " VALUES (?, ?, ?)";
        return runUpdate(session, sqlStatement, groupId, deviceId, permission);
    }

    /**
     * Retrieves the permission value for the passed group-rx id.
     * @param groupId
     * @param deviceId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getGroupRxPermission(DbSession session, String groupId, String deviceId){
        // The primary key on groupId and deviceId allows at most one matching row, so reading only
        // the first row loses nothing.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + GroupRxPermissionTable.tableName +
                            " WHERE groupId = ? AND deviceId = ?", groupId, deviceId);
             ResultSet resultSet = statement.executeQuery()) {
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }

    /**
     * Update the passed permission on the given group-rx entry.
     * @param groupId
     * @param deviceId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateGroupRxPermission(DbSession session, String groupId, String deviceId, int permission){
        int result = -1; // assume error
        // The table name is joined into the text; only permission, groupId and deviceId are bound,
        // in that order.
        if( runUpdate(session, "UPDATE " + GroupRxPermissionTable.tableName
                + " SET permission = ? WHERE groupId = ? AND deviceId = ?",
                permission, groupId, deviceId) >= 0 ) {
            result = 1;
        }
        return result;
    }


    /**
     * Removes the passed group-rx entry from the table.
     * @param groupId
     * @param deviceId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupRx(DbSession session, String groupId, String deviceId){
        int result = -1; // assume error
        // At most one row matches because of the composite primary key; 0 or 1 rows removed both
        // map to 1.
        if( runUpdate(session, "DELETE FROM " + GroupRxPermissionTable.tableName
                + " WHERE groupId = ? AND deviceId = ?", groupId, deviceId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all enties associated with this group.
     * @param groupId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupRxByGroupId(DbSession session, String groupId){
        int result = -1; // assume error
        // The table's ON DELETE CASCADE on groupId also removes these rows when the group row
        // itself is deleted; this clears them without touching the group.
        if( runUpdate(session, "DELETE FROM " + GroupRxPermissionTable.tableName
                + " WHERE groupId = ?", groupId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /**
     * Remove all enties associated with this device.
     * @param deviceId
     * @return  -1 if failed, otherwise 1
     */

    public int removeGroupRxByDeviceId(DbSession session, String deviceId){
        int result = -1; // assume error
        // deviceId also has ON DELETE CASCADE to the receiver table; this call removes the rows
        // directly for every group.
        if( runUpdate(session, "DELETE FROM " + GroupRxPermissionTable.tableName
                + " WHERE deviceId = ?", deviceId) >= 0 ){
            result = 1;
        }
        return result;
    }

    /************************************************************************/
    /*                              User-Preset                             */
    /************************************************************************/
    
    /**
     * Add a preset permission for the user
     * @param userId
     * @param presetId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addUserPreset(DbSession session, String userId, String presetId, int permission) {
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermUserPreset" + 
                    " VALUES (?, ?, ?)";
        // presetId is passed through PresetIdConverter.toDbValue before binding. Every preset
        // statement here converts it the same way, so a value written here matches the lookups,
        // updates and deletes below.
        return runUpdate(session, sqlStatement, userId, PresetIdConverter.toDbValue(presetId), permission);
    }
    
    /**
     * Gets the permission level for the user's preset
     * @param userId
     * @param presetId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getUserPresetPermission(DbSession session, String userId, String presetId) {
        // The same conversion is applied to presetId before the lookup, so it compares against the
        // stored form.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + "KeTablePermUserPreset" +
                            " WHERE userId = ? AND presetId = ?", userId, PresetIdConverter.toDbValue(presetId));
             ResultSet resultSet = statement.executeQuery()) {
            // A missing user and preset pair and a query error both return -1.
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }
    
    /**
     * Updates the permission for the user's preset
     * @param userId
     * @param presetId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateUserPresetPermission(DbSession session, String userId, String presetId, int permission) {
        int result = -1; // assume error
        // The converted presetId is the last bound value, after permission and userId.
        if( runUpdate(session, "UPDATE KeTablePermUserPreset SET permission = ? WHERE userId = ? AND presetId = ?",
                permission, userId, PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;        
    }
    
    /**
     * Removes the entry of the passed user & preset combination
     * @param userId
     * @param presetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserPreset(DbSession session, String userId, String presetId) {
        int result = -1; // assume error
        // Both ids must match; a pair with no row deletes nothing and still returns 1.
        if( runUpdate(session, "DELETE FROM KeTablePermUserPreset WHERE userId = ? AND presetId = ?",
                userId, PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;                
    }
    
    /**
     *  Removes all of this user's preset entries
     * @param userId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserPresetByUserId(DbSession session, String userId) {
        int result = -1; // assume error
        // Filters only on userId, so no preset conversion is needed here.
        if( runUpdate(session, "DELETE FROM KeTablePermUserPreset WHERE userId = ?", userId) >= 0 ) {
            result = 1;
        }
        return result;                        
    }
    
    /**
     * Removes all entries of this preset
     * @param presetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserPresetByPresetId(DbSession session, String presetId) {
        int result = -1; // assume error
        // Converts presetId as addUserPreset does, so it removes exactly the rows written for that
        // preset by every user.
        if( runUpdate(session, "DELETE FROM KeTablePermUserPreset WHERE presetId = ?",
                PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;                        
    }

    /************************************************************************/
    /*                              Group-Preset                            */
    /************************************************************************/
    
    /**
     * Adds the preset permission for group
     * @param groupId
     * @param presetId
     * @param permission
     * @return  row count added to Db. 1 if successful
     */
    public int addGroupPreset(DbSession session, String groupId, String presetId, int permission) {
        String sqlStatement = "INSERT INTO "
                    + GroupPresetPermissionTable.tableName +
                    " VALUES (?, ?, ?)";
        // GroupPresetPermissionTable declares presetId as INT, so the converted value is what gets
        // bound into that column. Value order is groupId, presetId, permission, as in the table
        // definition.
        return runUpdate(session, sqlStatement, groupId, PresetIdConverter.toDbValue(presetId), permission);
    }
    
    /**
     * Gets the permission level for the group's preset
     * @param groupId
     * @param presetId
     * @return  the permission value for this entry or -1 if no matching entry was found or an
     *          error occurred.
     */
    public int getGroupPresetPermission(DbSession session, String groupId, String presetId) {
        // The composite primary key on groupId and presetId lets at most one row match.
        try (PreparedStatement statement = prepare(session,
                    "SELECT * FROM " + GroupPresetPermissionTable.tableName +
                            " WHERE groupId = ? AND presetId = ?", groupId, PresetIdConverter.toDbValue(presetId));
             ResultSet resultSet = statement.executeQuery()) {
            if(!resultSet.next()){
                return -1;
            }
            return resultSet.getInt("permission");
        } catch(SQLException e){
            Logger.getLogger(PermissionStore.class.getName()).log(Level.SEVERE, null, e);
            return -1;
        }        
    }
    
    /**
     * Updates the permission for the group's preset
     * @param groupId
     * @param presetId
     * @param permission
     * @return  1 if update was successful, -1 if something went wrong
     */
    public int updateGroupPresetPermission(DbSession session, String groupId, String presetId, int permission) {
        int result = -1; // assume error
        // The bind order is permission, groupId, then the converted presetId.
        if( runUpdate(session, "UPDATE " + GroupPresetPermissionTable.tableName
                + " SET permission = ? WHERE groupId = ? AND presetId = ?",
                permission, groupId, PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;        
    }
    
    /**
     * Removes the entry of the passed group & preset combination
     * @param groupId
     * @param presetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupPreset(DbSession session, String groupId, String presetId) {
        int result = -1; // assume error
        // Matches the converted presetId, as stored by addGroupPreset.
        if( runUpdate(session, "DELETE FROM " + GroupPresetPermissionTable.tableName
                + " WHERE groupId = ? AND presetId = ?", groupId, PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;                
    }
    
    /**
     * Removes all of this group's preset entries
     * @param groupId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupPresetByGroupId(DbSession session, String groupId) {
        int result = -1; // assume error
        // Removes all of the group's preset rows; the table's ON DELETE CASCADE does the same when
        // the group row is deleted.
        if( runUpdate(session, "DELETE FROM " + GroupPresetPermissionTable.tableName
                + " WHERE groupId = ?", groupId) >= 0 ) {
            result = 1;
        }
        return result;                        
    }
    
    /**
     * Removes all entries for this preset
     * @param presetId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupPresetByPresetId(DbSession session, String presetId) {
        int result = -1; // assume error
        // Removes the preset for every group, using the same converted id as the insert.
        if( runUpdate(session, "DELETE FROM " + GroupPresetPermissionTable.tableName
                + " WHERE presetId = ?", PresetIdConverter.toDbValue(presetId)) >= 0 ) {
            result = 1;
        }
        return result;                        
    }
    
    /******************************************************************/
    /*       User-VMCN - VMCN list permissions                        */
    /******************************************************************/
    
    /**
     * Add the permission for a vmcn list to a user
     * @param userId
     * @param vmcnId
     * @param permission
     * @return  number of entries added
     */
    public int addUserVmcn(DbSession session, String userId, String vmcnId, int permission) {        
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermUserVMCN" + 
                    " VALUES (?, ?, ?)";
        // vmcnId is bound as given, with no conversion, in the second position.
        return runUpdate(session, sqlStatement, userId, vmcnId, permission);
    }
    
    /**
     * Remove a user's vmcn permissions
     * @param userId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserVmcnByUserId(DbSession session, String userId){
        int result = -1; // assume error
        // Removes every VMCN list permission for the user in one statement.
        if( runUpdate(session, "DELETE FROM KeTablePermUserVMCN WHERE userId = ?", userId) >= 0 ) {
            result = 1;
        }
        return result;                          
    }
    
    /**
     * Find and remove the associated entries for this list
     * @param vmcnId
     * @return  -1 if failed, otherwise 1
     */
    public int removeUserVmcnById(DbSession session, String vmcnId){
        int result = -1; // assume error
        // Matches vmcnId against the id column, so every user's rows for that list are removed.
        if( runUpdate(session, "DELETE FROM KeTablePermUserVMCN WHERE id = ?", vmcnId) >= 0 ) {
            result = 1;
        }
        return result;                
    }

    /******************************************************************/
    /*       Group-VMCN - VMCN list permissions                        */
    /******************************************************************/
    
    /**
     * Add the permission for a vmcn list to a group
     * @param groupId
     * @param vmcnId
     * @param permission
     * @return  number of entries added
     */
    public int addGroupVmcn(DbSession session, String groupId, String vmcnId, int permission) {        
        String sqlStatement = "INSERT INTO "
                    + "KeTablePermGroupVMCN" + 
                    " VALUES (?, ?, ?)";
        // Positional insert with groupId, then vmcnId, then permission.
        return runUpdate(session, sqlStatement, groupId, vmcnId, permission);
    }
    
    /**
     * Remove a group's vmcn permissions
     * @param groupId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupVmcnByGroupId(DbSession session, String groupId){
        int result = -1; // assume error
        // Removes every VMCN list permission for the group; 0 rows removed still maps to 1.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupVMCN WHERE groupId = ?", groupId) >= 0 ) {
            result = 1;
        }
        return result;                          
    }
    
    /**
     * Find and remove the associated entries for this list
     * @param vmcnId
     * @return  -1 if failed, otherwise 1
     */
    public int removeGroupVmcnById(DbSession session, String vmcnId){
        int result = -1; // assume error
        // Matches vmcnId against the id column, clearing the list for every group.
        if( runUpdate(session, "DELETE FROM KeTablePermGroupVMCN WHERE id = ?", vmcnId) >= 0 ) {
            result = 1;
        }
        return result;                
    }
}
