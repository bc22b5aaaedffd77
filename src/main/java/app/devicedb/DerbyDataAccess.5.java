/*
 * Reads and writes device configuration: polling entries, presets, rx groups, target groups and
 * target redundancy groups. It queries DbSession table definitions and turns raw Object[] rows
 * into domain objects by column position. Each public method takes a session from
 * DbSession.getInstanceHolder, runs its queries and hands the session back with
 * DbSession.setInstance, also on the early-return paths. Group writes go through the shared
 * DeviceManager: they insert the basic row, take the generated id (text starting with "-" means
 * failure), then add member rows in order, and updates delete all member rows before re-adding
 * them. Numeric ids are checked by parsing before they are put into WHERE clauses, and string ids
 * are quoted with their single quotes doubled.
 */
package app.devicedb;

import app.db.BaseConnection;
import app.db.ColumnDef;
import app.db.DeviceManager;
import app.db.DbSession;
import app.db.PresetBasicTable;
import app.db.PresetItemTable;
import app.db.PresetPollingItemTable;
import app.db.PresetPollingTable;
import app.db.RedundancyBasicTable;
import app.db.RgroupBasicTable;
import app.db.RxRgroupTable;
import app.db.TargetColumns;
import app.db.TargetTgroupTable;
import app.db.TgroupBasicTable;

import app.daemon.TargetRedundancy;
import com.obterel.KX.manager.devices.Device;
import com.obterel.KX.manager.devices.PresetItem;
import com.obterel.KX.manager.devices.PollingEntry;
import com.obterel.KX.manager.devices.RxGroup;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.DeviceRecord;
import com.obterel.KX.manager.devices.MultiViewTarget;
import com.obterel.KX.manager.main.ResultCode;

import app.layout.WallParams;
import java.util.ArrayList;
import java.util.Iterator;

public class DerbyDataAccess extends BaseDataAccess 
{	private BaseConnection connection = BaseConnection.getInstance();
    /**
     * Shared DeviceManager singleton that does the group inserts and member-link writes, always
     * using the session this class has borrowed.
     */
    private DeviceManager deviceManager = DeviceManager.getInstance();
	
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
	public ArrayList<Object[]> listDevices3()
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
				Object[] values = (Object[])members.get(index);
				if (((Integer)values[2]).intValue() != mindex)
				{	memberIds[mindex] = "";	// no member at this index
					memberNames[mindex] = "";	// no member at this index
				}
				else
				{	memberIds[mindex] = (String)values[0];
					memberNames[mindex] = (String)values[1];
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
			DbSession.setInstance(session);
			
			// An id starting with "-" marks a failed insert. The ServiceException thrown here goes
			// through the catch below like any other failure.
			if (sid.startsWith("-"))
			{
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
	public int rxGroupStatus(String rgpId) {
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
			// Column 1 of each membership row is read as an Integer and turned into the string id
			// that findRxDevice takes.
			deviceIds[i] = String.valueOf((Integer)summaries.get(i)[1]);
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
	public int targetGroupStatus(String tgpId) {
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
			args.setQueryType(1);
			args.setWhereClause(" WHERE targetId =  ?  ");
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
		DbSession.setInstance(session);
		
		// An id starting with "-" means the insert failed, and nothing else is written.
		if (id.startsWith("-")) {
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
		
		// When no TARGET_REDUNDANCY setting is stored, TargetRedundancy.DEFAULT is used; otherwise
		// the stored text is parsed.
		String data = getSetting("TARGET_REDUNDANCY");
		if (data == null) {
			config = TargetRedundancy.DEFAULT;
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
    
 
}
