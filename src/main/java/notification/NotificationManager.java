/*
 * Keeps the general-notification table and the DI trigger table in step with the store, and pushes
 * the enabled notification types to TrapRegistry as three category lists. init must run first: it
 * fetches the store and event bus from ServerMain, loads the table through reload and registers
 * for events. Updates write each row and then reload on an UpdateThread, so the table is re-read
 * and the category lists are rebuilt after changes. Batch results use per-item codes plus an
 * overall status: 100 when every item succeeded, -200 when only some did, and -100 when none did.
 */
package notification;

import app.daemon.TrapRegistry;
import app.devicedb.BaseDataAccess;
import app.devicedb.ServiceException;
import app.db.DITriggerTable;
import app.db.GeneralNotificationTable;
import app.event.EventManager;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ManagerException;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.security.Authenticator2;
import com.obterel.KX.manager.session.KxSessionManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class NotificationManager {
    private static final Logger logger = Log.getLogger(NotificationManager.class);
    public static int counter = 0;
	public static final int BATCH_SIZE = 50;
	
	protected BaseDataAccess database;
	private EventManager eventBus;
	private Authenticator2 security;
	private KxSessionManager session;
	private DeviceManager devices;

    public void init() {
        database  = ServerMain.getLogStore();
        security  = ServerMain.getAuthenticator();
        eventBus = ServerMain.getMessageBus();
        session = ServerMain.getSessionManager();
        devices = ServerMain.getDeviceManager();
        reload();
        eventBus.register(this);
    }

    public void refresh() {
        reload();
    }
    
    /**
     * An empty or missing table only gets its default rows created; they are not applied until the
     * next reload. Any failure is printed and leaves TrapRegistry unchanged.
     */
    final void reload() {
        NotificationSetting[] records;
        try {
            records = this.database.listEvents("");
            if (records == null || records.length == 0) {
                this.database.insertDefaultNotifications();
            }
            else {
                this.applyNotifications(records);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void applyNotifications(final NotificationSetting[] records) {
        ArrayList<Integer> ids_cat1 = new ArrayList<Integer>();
        ArrayList<Integer> ids_cat2 = new ArrayList<Integer>();
        ArrayList<Integer> ids_cat3 = new ArrayList<Integer>();
        boolean hadCleared = false;
        boolean hadAutoCleared = false;
        // nid takes the value of the last type-1027 row and stays 0 if there is none; it seeds the
        // type-1029 row created below.
        int nid = 0;
        int typeIdAutoCleared = -1;
        List<String> sql_start = new ArrayList<String>();
        for (int i = 0; i < records.length; ++i) {
            if (records[i].getEventId() == 1027) {
                nid = records[i].getValue();
            }
            if (records[i].getEventId() == 1029) {
                hadCleared = true;
            }
            // Type 265 rows never enter the category lists; each one sets typeIdAutoCleared, and
            // all of them are rewritten to type 264 below. Other types, including 1027 and 1029,
            // are sorted into every category they flag.
            if (records[i].getEventId() == 265) {
                hadAutoCleared = true;
                typeIdAutoCleared = records[i].getValue();
            }
            else {
                if (records[i].isCategory1()) {
                    ids_cat1.add(records[i].getEventId());
                }
                if (records[i].isCategory2()) {
                    ids_cat2.add(records[i].getEventId());
                }
                if (records[i].isCategory3()) {
                    ids_cat3.add(records[i].getEventId());
                }
            }
        }
        // Example: the rows contain 1027 with value 7 and no 1029, so a 1029 row with 0 and 7 is
        // inserted and added to its categories in memory.
        if (!hadCleared) {
            NotificationSetting notiyCleared = new NotificationSetting(1029, 0, nid);
            if (notiyCleared.isCategory1()) {
                ids_cat1.add(notiyCleared.getEventId());
            }
            if (notiyCleared.isCategory2()) {
                ids_cat2.add(notiyCleared.getEventId());
            }
            if (notiyCleared.isCategory3()) {
                ids_cat3.add(notiyCleared.getEventId());
            }
            String sql = " INSERT INTO KeTableNotificationSetting (" + GeneralNotificationTable.SCHEMA[0].name + "," + GeneralNotificationTable.SCHEMA[1].name + "," + GeneralNotificationTable.SCHEMA[2].name + ") values (" + "1029" + "," + "0" + "," + nid + ")";
            sql_start.add(sql);
        }
        if (hadAutoCleared) {
            // The in-memory 264 row carries the value of the last 265 row seen, while the SQL
            // update renames all 265 rows at once.
            NotificationSetting notiyAutoCleared = new NotificationSetting(264, 3, typeIdAutoCleared);
            if (notiyAutoCleared.isCategory1()) {
                ids_cat1.add(notiyAutoCleared.getEventId());
            }
            if (notiyAutoCleared.isCategory2()) {
                ids_cat2.add(notiyAutoCleared.getEventId());
            }
            if (notiyAutoCleared.isCategory3()) {
                ids_cat3.add(notiyAutoCleared.getEventId());
            }
            String sql = "update KeTableNotificationSetting set " + GeneralNotificationTable.SCHEMA[0].name + " = " + "264" + " where " + GeneralNotificationTable.SCHEMA[0].name + " = " + "265";
            sql_start.add(sql);
        }
        try {
            if (sql_start.size() > 0) {
                // Both statements run as one batch; a failure is only printed, and TrapRegistry
                // still receives lists built with the added rows.
                this.database.executeNotificationBatch(sql_start);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        TrapRegistry.getInstance().setNotificationTypes(ids_cat1, ids_cat2, ids_cat3);
    }
    
    public ArrayList<NotificationSetting> getNotifications() throws ManagerException {
        ArrayList<NotificationSetting> results = new ArrayList<NotificationSetting>();
        try {
            // keeps the ServiceException handler below reachable for the compiler
            if (false) {
                throw (ServiceException) null;
            }
            NotificationSetting[] records = this.database.listEvents("");
            if (records != null && records.length > 0) {
                for (int i = 0; i < records.length; ++i) {
                    // Types 321, 323, 324 and 1029 are left out of the result; a null or empty
                    // query gives an empty list.
                    if (records[i].getEventId() != 321 && records[i].getEventId() != 323 && records[i].getEventId() != 1029 && records[i].getEventId() != 324) {
                        results.add(records[i]);
                    }
                }
            }
            return results;
        }
        catch (ServiceException e) {
            throw new ManagerException(e.getResultCode(), "Query NotificationSetting failed. " + e.getMessage());
        }
    }
    
    public CertInfo updateNotifications(final List<NotificationSetting> notifications) {
        // Status starts at -100, becomes -200 after the first success, and is forced to 100 in the
        // finally block when all items succeeded.
        int status = -100;
        ArrayList<Integer> update_result = new ArrayList<Integer>();
        int success_update = 0;
        try {
            for (int i = 0; i < notifications.size(); ++i) {
                NotificationSetting notification = notifications.get(i);
                int result = this.database.addEvent(notification);
                // Per-item codes are -1 when the store reports a negative count, -150 when no row
                // changed, and 1 on success. Example: store results 1, 0, 1 give [1, -150, 1] and
                // status -200.
                if (result < 0) {
                    update_result.add(-1);
                }
                else if (result == 0) {
                    update_result.add(-150);
                }
                else {
                    ++success_update;
                    update_result.add(1);
                    status = -200;
                    // Successful type-285 and type-1027 rows also update companion rows (321 and
                    // 323, or 1029) built from the same value; those results are neither checked
                    // nor counted.
                    if (notification.getEventId() == 285) {
                        int nid = notification.getValue();
                        NotificationSetting notiyCleared = new NotificationSetting(321, 1, nid);
                        this.database.addEvent(notiyCleared);
                        notiyCleared = new NotificationSetting(323, 1, nid);
                        this.database.addEvent(notiyCleared);
                    }
                    if (notification.getEventId() == 1027) {
                        int nid = notification.getValue();
                        NotificationSetting notiyCleared = new NotificationSetting(1029, 0, nid);
                        this.database.addEvent(notiyCleared);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.warn("Update General Notification failed", ex);
        }
        finally {
            // The reload runs on its own thread so this call returns without waiting for it; it
            // also runs if an update threw.
            final Thread update_t = new UpdateThread(this, "Update General Notification");
            update_t.start();
            // An empty list also yields 100, since zero successes equal zero items. After an
            // exception, update_result holds only the items processed before it.
            if (success_update == notifications.size()) {
                status = 100;
            }
        }
        CertInfo result2 = new CertInfo(status);
        result2.setResults(update_result);
        return result2;
    }
    
    public CertInfo setTriggers(final List<NotificationRecord> conns) {
        List<Integer> results = new ArrayList<Integer>();
        int status = -100;
        // Lists of more than 50 entries are refused without touching the store. Example: 52
        // entries give fifty -800 codes, two -1000 codes and status -100.
        if (conns != null && conns.size() > BATCH_SIZE) {
            for (int i = 0; i < conns.size(); ++i) {
                if (i < BATCH_SIZE) {
                    results.add(-800);
                }
                else {
                    results.add(-1000);
                }
            }
            CertInfo ret = new CertInfo(status);
            ret.setResults(results);
            return ret;
        }
        int success_count = 0;
        try {
            // results is replaced by the store's per-item codes, and only a 1 counts as a success;
            // if the store throws, results stays the empty list.
            results = this.database.insertDiTriggers(conns);
            for (final Integer result : results) {
                if (result == 1) {
                    ++success_count;
                    status = -200;
                }
            }
        }
        catch (Exception ex) {}
        finally {
            if (conns != null && success_count == conns.size()) {
                status = 100;
            }
        }
        CertInfo ret2 = new CertInfo(status);
        ret2.setResults(results);
        return ret2;
    }
    
    public ArrayList<NotificationRecord> queryTriggers(final String usernames) throws ManagerException {
        ArrayList<NotificationRecord> results = new ArrayList<NotificationRecord>();
        try {
            String condition = "";
            if (usernames != null && usernames.length() > 0) {
                // Single quotes are doubled so the name stays inside the SQL literal, e.g. ab'c
                // becomes 'ab''c'. A null or empty argument drops the WHERE clause and returns
                // every trigger.
                condition = " WHERE " + DITriggerTable.COLUMN_DEFS[2].name + " = '" + usernames.replace("'", "''") + "' ";
            }
            NotificationRecord[] records = this.database.listDiTriggers(condition);
            if (records != null && records.length > 0) {
                for (int i = 0; i < records.length; ++i) {
                    results.add(records[i]);
                }
            }
            return results;
        }
        catch (ServiceException e) {
            throw new ManagerException(e.getResultCode(), "Query DITrigger failed. " + e.getMessage());
        }
    }
    
    public ArrayList<NotificationRecord> getAllTriggers() throws ManagerException {
        ArrayList<NotificationRecord> results = new ArrayList<NotificationRecord>();
        try {
            // Unlike queryTriggers, rows come back ordered by the first column.
            String condition = " ORDER BY " + DITriggerTable.COLUMN_DEFS[0].name;
            NotificationRecord[] trigs = this.database.listDiTriggers(condition);
            if (trigs != null && trigs.length > 0) {
                for (int j = 0; j < trigs.length; ++j) {
                    results.add(trigs[j]);
                }
            }
            return results;
        }
        catch (ServiceException e) {
            throw new ManagerException(e.getResultCode(), "Query DITrigger failed. " + e.getMessage());
        }
    }
    
    public int removeTriggers(final List<Integer> tids) throws ManagerException {
        try {
            return this.database.deleteDiTriggers(tids);
        }
        catch (Exception e) {
            // A ManagerException passes through unchanged; any other failure is rewrapped with
            // ResultCode.FAIL and its message.
            if (e instanceof ManagerException) {
                throw (ManagerException)e;
            }
            throw new ManagerException(ResultCode.FAIL, e.getMessage());
        }
    }

}
