/*
 * Loads and saves access-permission rows that link users and user groups to devices, presets,
 * targets, target groups and VMCN entries, and updates device rows, all through DerbyDatabase.
 * Loaders build a filter, either with a bound parameter or by putting a numeric-checked id
 * straight into the WHERE text. They select rows and turn each row into a map entry from an id
 * string to a permission object whose level is the low byte of column 2. Savers first make one
 * PermissionStore call keyed by the owning id, then add one row per map entry. Public methods take
 * the database handle from getInstanceHolder and hand it back with setInstance, while the private
 * loaders receive the handle and leave returning it to their caller.
 */
package app.devicedb;

import app.db.DeviceTable;
import database.BaseConnection;
import app.db.RxBasicTable;
import database.StatsBase;
import database.DeviceView;
import database.GroupVmcnPermissionTable;
import database.UserPresetPermissionTable;
import database.UserRxPermissionTable;
import database.ConnectionEvent;
import database.AppConnection;
import database.UserVmcnPermissionTable;
import database.StateParser;
import app.db.BackupWriter;
import app.db.TxBasicTable;
import app.db.NotificationDao;
import app.db.PermissionStore;
import app.db.GroupPresetPermissionTable;
import app.db.GroupRxPermissionTable;
import app.db.TableDef;
import app.db.DerbyDatabase;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.DeviceBase;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.security.RowColumn;
import com.obterel.KX.manager.security.PermissionData;
import com.obterel.KX.manager.security.ActionLevel;
import com.obterel.KX.manager.security.SettingsFilter;
import com.obterel.KX.manager.security.PresetPermData;
import com.obterel.KX.manager.security.DeviceAccess;
import com.obterel.KX.manager.security.PermissionSet;
import com.obterel.KX.manager.security.RxPermData;
import com.obterel.KX.manager.security.Perm;
import com.obterel.KX.manager.security.PermissionRecord;
import com.obterel.KX.manager.security.TargetPermData;
import com.obterel.KX.manager.security.VmcnPermData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps no mutable state of its own beyond the singleton references below. All state a call
 * changes lives in the database, reached through the handle that call checks out.
 */
public class DerbyDataAccess extends BaseDataAccess {

        /**
         * Singletons fetched once when an instance is built and shared by every call on it; only
         * permissionStore is used by the methods shown here.
         */
        private BaseConnection baseConnection = BaseConnection.getInstance();
        private DeviceTable deviceTable = DeviceTable.getInstance();
        /**
         * Every permission write below goes through this store, always as a pair: a lookup call
         * keyed by the owner or object id, then add calls.
         */
        private PermissionStore permissionStore = PermissionStore.getInstance();
        private BackupWriter backupWriter = BackupWriter.getInstance();
        private StateParser stateParser = StateParser.getInstance();
        private NotificationDao notificationDao = NotificationDao.getInstance();
        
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
    		if(req.addParam(Types.VARCHAR, ownerId) < 0) {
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
    		if(req2.addParam(Types.VARCHAR, ownerId) < 0) {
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
    		if(req.addParam(Types.VARCHAR, deviceId) < 0) {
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
            TableDef dev2userGroupTable = GroupRxPermissionTable.TABLE;
            QueryArguments req2 = new QueryArguments();
            req2.setMode(1);
            req2.setSql(" WHERE deviceId =  ?  ORDER BY deviceId");
    		if(req2.addParam(Types.VARCHAR, deviceId) < 0) {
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

        	permissionStore.hasUserPresetByPresetId(db, presetId);
			for(Map.Entry<String,RowColumn> entry : filter.getUserPermPairs().entrySet()) 
            {
		        // The map key is the user id and goes first; presetId goes second, the same order
		        // savePresetPermData-style callers use for their owner and object.
		        permissionStore.addUserPreset(db, entry.getKey(), presetId, entry.getValue().getPermission());
            }
        	// The group half repeats the pattern against the group preset table; the user and
        	// group halves touch separate tables and do not depend on each other.
        	permissionStore.hasGroupPresetByPresetId(db, presetId);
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
        	permissionStore.hasUserRxByDeviceId(db, deviceId);
        	if(devicePermSet != null) {
			for(Map.Entry<String,RowColumn> entry : devicePermSet.getUserPermPairs().entrySet()) 
            {
		        // The user id from the map comes first and deviceId second, matching addUserRx's
		        // use in savePresetGroupPermData, where the user id is also first.
		        permissionStore.addUserRx(db, entry.getKey(), deviceId, entry.getValue().getPermission());
            }
			}
        	permissionStore.hasGroupRxByDeviceId(db, deviceId);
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


            TableDef groupPresetPermTable = GroupPresetPermissionTable.TABLE;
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
            	permissionStore.hasUserTargetByTargetId(db, devId);
            	permissionStore.hasGroupTargetByTargetId(db, devId);
            }
            else {
                // hasUserPerms returns an object, and the user half runs only when it is non-null.
                // Either half can run without the other.
                if(targetPerm.hasUserPerms() != null) {
                	permissionStore.hasUserTargetGroupByTargetGroupId(db, devId);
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
                	permissionStore.hasGroupTargetGroupByTargetGroupId(db, devId);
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
        	permissionStore.hasGroupRxByGroupId(db, vmcnGroupId);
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
        	permissionStore.hasGroupTargetByGroupId(db, groupId);
			for(Map.Entry<String,RowColumn> entry : targetPerm.getTargetPerms().entrySet()) 
            {
		        // groupId goes first and the target id from the map second; setGroupPermission
		        // passes its arguments in the same positions.
		        permissionStore.addGroupTarget(db, groupId, entry.getKey(), entry.getValue().getPermission());
            }
			permissionStore.hasGroupTargetGroupByGroupId(db, groupId);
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
        	permissionStore.hasGroupVmcnByGroupId(db, groupId);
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
        	permissionStore.hasGroupPresetByGroupId(db, groupId);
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
			
            	
            TableDef vmcnPerm2preTable = GroupPresetPermissionTable.TABLE;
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
			
            	
            TableDef devPerm2preTable = GroupRxPermissionTable.TABLE;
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
        	permissionStore.hasUserPresetByUserId(db, permGroupId);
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
        	permissionStore.hasUserRxByUserId(db, permGroupId);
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
        	permissionStore.hasUserVmcnByUserId(db, permGroupId);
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
        	permissionStore.hasUserTargetByUserId(db, permGroupId);
			for(Map.Entry<String,RowColumn> entry : allPerm.getTargetPerms().entrySet()) 
            {
		        permissionStore.addUserTarget(db, permGroupId, entry.getKey(), entry.getValue().getPermission());
            }
			permissionStore.hasUserTargetGroupByUserId(db, permGroupId);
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
            permissionStore.hasGroupTargetGroup(db, userId, targetId);
            permissionStore.addGroupTargetGroup(db, userId, targetId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setUgroupPermission(String userId, String targetId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Uses the user target-group calls with the same lookup-then-add order for the one
            // pair.
            permissionStore.hasUserTargetGroup(db, userId, targetId);
            permissionStore.addUserTargetGroup(db, userId, targetId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setGroupPermission(String targetId, String targetGroupId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // Group-to-target pair: targetId goes in the first position and targetGroupId in the
            // second, in both calls.
            permissionStore.hasGroupTarget(db, targetId, targetGroupId);
            permissionStore.addGroupTarget(db, targetId, targetGroupId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }

        @Override
        public void setTargetPermission(String targetId, String userId, Perm perm)
        {

            DerbyDatabase db = DerbyDatabase.getInstanceHolder();
            // User-to-target pair: the lookup call runs on the same two ids before the add.
            permissionStore.hasUserTarget(db, targetId, userId);
            permissionStore.addUserTarget(db, targetId, userId, perm.getPermission());
            DerbyDatabase.setInstance(db);
        }


        private int updateDeviceRecord(DerbyDatabase db, TransmitterDevice dev)
    {
        // The row is sized to the full column list, but only indices 1 to 8 are filled. cols tells
        // updateRow which of them to write, so index 0 and any later columns keep their stored
        // values.
        Object[] usrRow = new Object[TxBasicTable.COLUMNS.length];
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
        return db.updateRow(TxBasicTable.DEVICE_TABLE, usrRow, cols, whereStr);
    }
    
    private int updateDeviceData(DerbyDatabase db, DeviceBase dev, String firmVersion, byte[] fwVersionBytes)
    {
    	// TransmitterDevice is checked first, so a device that is both types is written to the Tx
    	// table only.
    	if(dev instanceof TransmitterDevice)
    	{
	        Object[] devRow = new Object[TxBasicTable.COLUMNS.length];
	        // The raw version bytes go to column 9 and the version text to column 11; only those
	        // two columns are listed for update.
	        devRow[9] = fwVersionBytes;
	        devRow[11] = firmVersion;
	        int cols[] = { 9, 11 };
	        String whereStr = "deviceId = '" + quoteLiteral(dev.getId()) + "'";
	        return db.updateRow(TxBasicTable.DEVICE_TABLE, devRow, cols, whereStr);
	    }
    	else if(dev instanceof RxDevice)
    	{
	        Object[] devRow = new Object[RxBasicTable.COLUMNS.length];
	        // The Rx table keeps the same two firmware fields one column lower, at 8 and 10.
	        devRow[8] = fwVersionBytes;
	        devRow[10] = firmVersion;
	        int cols[] = { 8, 10 };
	        String whereStr = "deviceId = '" + quoteLiteral(dev.getId()) + "'";
	        return db.updateRow(RxBasicTable.DEVICE_TABLE, devRow, cols, whereStr);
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
}
