/*
 * Offers data access for VMCN entries, their TX device links and users' favourites, through a
 * single shared instance that works on a DbSession passed to each call. Most statements are SQL
 * text with string values quoted through escapeSql. upsertEntry chooses between update, insert and
 * delete for an id's device link. findName inserts a full row and reports its id.
 */
package app.db;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VmcnDao {

    /**
     * Created eagerly when the class loads, so getInstance returns this one shared object.
     */
    private static VmcnDao instance = new VmcnDao();

    private VmcnDao() {
    }

    public static VmcnDao getInstance() {
        return instance;
    }

    private final boolean active = true;

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public ArrayList<Object[]> listEntries(DbSession ds) {
        // Passes "ORDER BY name" as the clause text, so the entries come back sorted by name.
        return ds.selectRowsWhere(VmcnTable.TABLE, "ORDER BY name");
    }

    public String findName(DbSession ds, Object[] row) {
        String result = null;
        int[] fields = null; // all fields, and assuming 0 is the primary key for the table
        try {
            // A null field array means every column is inserted; a result code above zero counts
            // as success, and row[0], the id, is returned.
            if (ds.insertRow(VmcnTable.TABLE, fields, row).code > 0) {
                result = (String) row[0];
            }
        } catch (SQLException ex) {
            Logger.getLogger(VmcnDao.class.getName()).log(Level.SEVERE, null, ex);
            try {
                // Rolls back the session's connection after a failed insert; the method then
                // returns null.
                ds.getConnection().rollback();
            } catch (SQLException ex1) {
                Logger.getLogger(VmcnDao.class.getName()).log(Level.SEVERE, null, ex1);
            }
        }
        return result;
    }

    public int  insertEntry(DbSession ds, String id, String deviceId) {
        return ds.executeUpdate("INSERT INTO KeTableVMCNTX VALUES ('" + escapeSql(id) + "', '" + escapeSql(deviceId) + "')"); 
    }

    public int upsertEntry(DbSession ds, String id, String deviceId) {
        // An empty deviceId removes the link, and a null one throws NullPointerException here.
        if (deviceId.length() > 0) {
            String stmt1 = "SELECT * FROM KeTableVMCNTX WHERE id='" + escapeSql(id) + "'";
            try {
                // When a row for this id exists, its deviceId is updated; otherwise control falls
                // through to the insert.
                if (ds.getStatement().executeQuery(stmt1).next()) {
                    String stmt2 = "UPDATE KeTableVMCNTX SET deviceId='" + escapeSql(deviceId) + "' WHERE id='" + escapeSql(id) + "'";
                    return ds.executeUpdate(stmt2);
                }
            } catch (SQLException sqle) {
                Logger.getLogger(VmcnDao.class.getName()).log(Level.SEVERE, null, sqle);
                // -1 reports that the lookup query failed.
                return -1;
            }
            return VmcnDao.getInstance().insertEntry(ds, id, deviceId);
        } else {
            String stmt1 = "DELETE FROM KeTableVMCNTX WHERE id='" + escapeSql(id) + "'";
            return ds.executeUpdate(stmt1);
        }
    }

    public int insertFavorite(DbSession ds, String userId, String id){
        // userId must parse as an int; the current time is written as the text of a Timestamp.
        String stmt1 = "INSERT INTO KeTableVMCNFavorites VALUES (" + Integer.parseInt(userId) + ", '" + escapeSql(id) + "', '" + new Timestamp(System.currentTimeMillis()) + "')";
        return ds.executeUpdate(stmt1);
    }

    public int updateFavorite(DbSession ds, String oldId, String newId){
        // Renames the id in every favourites row that holds oldId, across all users.
        String stmt1 = "UPDATE KeTableVMCNFavorites SET id='" + escapeSql(newId) + "' WHERE id='" + escapeSql(oldId) + "'";
        return ds.executeUpdate(stmt1);       
    }

}
