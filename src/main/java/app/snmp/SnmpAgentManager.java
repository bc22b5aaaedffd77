/*
 * The SNMP agent of the manager (SNMP4J agent). apply, called by ManagerSettings at start and on
 * every save of the alert settings, stops the running agent and, when the settings enable it,
 * starts a new one on the configured UDP port: v1/v2c with the read community (read-only view)
 * and the write community (read-write view). It serves the manager's scalars and the transmitter
 * (deviceTable) and receiver (portTable) tables of MibRegistry; table rows are rebuilt from the
 * device list when a request reaches a table, and each row keeps the last event of its device.
 */
package app.snmp;

import app.event.DeviceEvent;
import app.settings.SnmpAgentSettings;

import com.google.common.eventbus.Subscribe;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.main.ServerMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.TransportMapping;
import org.snmp4j.agent.BaseAgent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOQuery;
import org.snmp4j.agent.MOServerLookupEvent;
import org.snmp4j.agent.MOServerLookupListener;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.DefaultMOTable;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOMutableColumn;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.agent.mo.snmp.RowStatus;
import org.snmp4j.agent.mo.snmp.SnmpCommunityMIB;
import org.snmp4j.agent.mo.snmp.SnmpNotificationMIB;
import org.snmp4j.agent.mo.snmp.SnmpTargetMIB;
import org.snmp4j.agent.mo.snmp.StorageType;
import org.snmp4j.agent.mo.snmp.VacmMIB;
import org.snmp4j.agent.security.MutableVACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.USM;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.TransportMappings;

public class SnmpAgentManager extends BaseAgent {
	private static final OctetString CONTEXT = new OctetString("public");
	private static final long ROW_REFRESH_MILLIS = 2000;
	private static SnmpAgentManager running;

	private final SnmpAgentSettings settings;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> deviceTable;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> portTable;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> alarmTable;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> sensorTable;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> thresholdTable;
	DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> timerTable;
	private final List<MOScalar> scalarObjects = new ArrayList<MOScalar>();
	private final Map<String, Integer> rowIndexes = new HashMap<String, Integer>();
	private int nextRowIndex = 1;
	private long lastRefresh;

	SnmpAgentManager(SnmpAgentSettings settings) {
		super(new File("SnmpAgentBC.cfg"), null, new CommandProcessor(new OctetString(MPv3.createLocalEngineID())));
		this.settings = settings;
	}

	/**
	 * Stops the running agent and starts one with the new settings when they enable it.
	 */
	public static synchronized void apply(SnmpAgentSettings settings) {
		if (running != null) {
			running.shutdown();
			running = null;
		}
		if (settings == null || !settings.enable)
			return;
		SnmpAgentManager agent = new SnmpAgentManager(settings);
		try {
			agent.startAgent();
			running = agent;
		} catch (Exception e) {
			e.printStackTrace();
			agent.shutdown();
		}
	}

	public static synchronized boolean isRunning() {
		return running != null;
	}

	private void startAgent() throws IOException {
		init();
		getServer().addContext(CONTEXT);
		finishInit();
		run();
		try {
			ServerMain.getMessageBus().register(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void shutdown() {
		try {
			ServerMain.getMessageBus().unregister(this);
		} catch (Exception e) {
			// not registered
		}
		stop();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void initTransportMappings() throws IOException {
		transportMappings = new TransportMapping[] {
				TransportMappings.getInstance().createTransportMapping(GenericAddress.parse("udp:0.0.0.0/" + settings.port)) };
	}

	@Override
	protected void registerManagedObjects() {
		ScalarChangeListener changeListener = new ScalarChangeListener(this);
		ScalarLookupListener lookupListener = new ScalarLookupListener(this);
		for (Map.Entry<String, Scalar> e : MibRegistry.getScalars().entrySet()) {
			final Scalar scalar = e.getValue();
			MOScalar<Variable> mo;
			if (scalar instanceof ValueHandler) {
				// Writable settings are read from the settings on every request.
				mo = new MOScalar<Variable>(new OID(e.getKey()), MOAccessImpl.ACCESS_READ_WRITE, MibRegistry.readScalar(scalar)) {
					@Override
					public Variable getValue() {
						return MibRegistry.readScalar(scalar);
					}
				};
				mo.addMOChangeListener(changeListener);
			} else {
				mo = new MOScalar<Variable>(new OID(e.getKey()), MOAccessImpl.ACCESS_READ_ONLY, MibRegistry.readScalar(scalar));
			}
			register(mo);
			if (scalar instanceof ReadOnlyHandler)
				server.addLookupListener(lookupListener, mo);
			scalarObjects.add(mo);
		}
		deviceTable = createTable(MibRegistry.TX_ENTRY_OID, MibRegistry.getTransmitterColumns());
		deviceTable.addMOChangeListener(new DeviceRowChangeListener(this));
		deviceTable.addMOChangeListener(new OwnerChangeListener(this));
		portTable = createTable(MibRegistry.RX_ENTRY_OID, MibRegistry.getRxDeviceColumns());
		portTable.addMOChangeListener(new PortRowChangeListener(this));
		MOServerLookupListener rowRefresher = new MOServerLookupListener() {
			@Override
			public void lookupEvent(MOServerLookupEvent event) {
				refreshRows(false);
			}

			@Override
			public void queryEvent(MOServerLookupEvent event) {
				refreshRows(false);
			}
		};
		register(deviceTable);
		register(portTable);
		server.addLookupListener(rowRefresher, deviceTable);
		server.addLookupListener(rowRefresher, portTable);
		refreshRows(true);
	}

	private void register(org.snmp4j.agent.ManagedObject mo) {
		try {
			server.register(mo, null);
		} catch (DuplicateRegistrationException e) {
			e.printStackTrace();
		}
	}

	private static DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> createTable(String entryOid, RowColumn[] rowColumns) {
		MOColumn[] columns = new MOColumn[rowColumns.length];
		for (int i = 0; i < rowColumns.length; i++) {
			RowColumn c = rowColumns[i];
			columns[i] = (c instanceof WritableColumn) ? new MOMutableColumn(c.index, c.syntax, MOAccessImpl.ACCESS_READ_WRITE, null)
					: new MOColumn(c.index, c.syntax, MOAccessImpl.ACCESS_READ_ONLY);
		}
		MOTableIndex index = new MOTableIndex(new MOTableSubIndex[] { new MOTableSubIndex(SMIConstants.SYNTAX_INTEGER) });
		return new DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>>(new OID(entryOid), index, columns,
				new DefaultMOMutableTableModel<DeviceTableRow>());
	}

	/**
	 * Rebuilds the rows of both device tables from the device list; a device keeps its row number
	 * while the agent runs. Skipped when the last rebuild is younger than two seconds, unless forced.
	 */
	synchronized void refreshRows(boolean force) {
		long now = System.currentTimeMillis();
		if (!force && now - lastRefresh < ROW_REFRESH_MILLIS)
			return;
		lastRefresh = now;
		DeviceManager devices = ServerMain.getDeviceManager();
		if (devices == null)
			return;
		fill(deviceTable, new ArrayList<DeviceBase2>(devices.getTransmitters().values()));
		fill(portTable, new ArrayList<DeviceBase2>(devices.getReceivers().values()));
	}

	private void fill(DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> table, List<DeviceBase2> list) {
		DefaultMOMutableTableModel<DeviceTableRow> model = table.getModel();
		Map<OID, DeviceTableRow> old = new HashMap<OID, DeviceTableRow>();
		for (java.util.Iterator<DeviceTableRow> it = model.iterator(); it.hasNext();) {
			DeviceTableRow row = it.next();
			old.put(row.getIndex(), row);
		}
		model.clear();
		for (DeviceBase2 d : list) {
			Integer n = rowIndexes.get(d.getId());
			if (n == null) {
				n = nextRowIndex++;
				rowIndexes.put(d.getId(), n);
			}
			OID rowId = new OID(new int[] { n });
			DeviceTableRow row = old.get(rowId);
			if (row == null || row.device != d) {
				SnmpRequest fresh = new SnmpRequest(rowId, d);
				if (row instanceof SnmpRequest)
					fresh.eventLog.add(((SnmpRequest) row).eventLog.last());
				row = fresh;
			}
			model.addRow(row);
		}
	}

	/**
	 * Remembers each device event as its row's last event.
	 */
	@Subscribe
	public synchronized void onEvent(DeviceEvent event) {
		Integer n = rowIndexes.get(event.getSubjectId());
		if (n == null)
			return;
		OID rowId = new OID(new int[] { n });
		for (DefaultMOTable<DeviceTableRow, MOColumn, DefaultMOMutableTableModel<DeviceTableRow>> t : new DefaultMOTable[] { deviceTable, portTable }) {
			DeviceTableRow row = (t == null) ? null : t.getModel().getRow(rowId);
			if (row instanceof SnmpRequest && row.device.getId().equals(event.getSubjectId()))
				((SnmpRequest) row).eventLog.add(event.getEventType());
		}
	}

	@Override
	protected void unregisterManagedObjects() {
		for (MOScalar mo : scalarObjects)
			server.unregister(mo, null);
		if (deviceTable != null)
			server.unregister(deviceTable, null);
		if (portTable != null)
			server.unregister(portTable, null);
	}

	@Override
	protected void addUsmUser(USM usm) {
		// v1/v2c communities only; the agent settings name no v3 users.
	}

	@Override
	protected void addNotificationTargets(SnmpTargetMIB targetMIB, SnmpNotificationMIB notificationMIB) {
		// Traps go out through the alert appender (AlertManager), not the agent.
	}

	@Override
	protected void addViews(VacmMIB vacm) {
		OctetString readGroup = new OctetString("kxReadGroup");
		OctetString writeGroup = new OctetString("kxWriteGroup");
		for (int model : new int[] { SecurityModel.SECURITY_MODEL_SNMPv1, SecurityModel.SECURITY_MODEL_SNMPv2c }) {
			vacm.addGroup(model, new OctetString("kxRead"), readGroup, StorageType.nonVolatile);
			vacm.addGroup(model, new OctetString("kxWrite"), writeGroup, StorageType.nonVolatile);
		}
		vacm.addAccess(readGroup, CONTEXT, SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"), new OctetString(), new OctetString(), StorageType.nonVolatile);
		vacm.addAccess(writeGroup, CONTEXT, SecurityModel.SECURITY_MODEL_ANY, SecurityLevel.NOAUTH_NOPRIV, MutableVACM.VACM_MATCH_EXACT,
				new OctetString("fullReadView"), new OctetString("fullWriteView"), new OctetString(), StorageType.nonVolatile);
		vacm.addViewTreeFamily(new OctetString("fullReadView"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
		vacm.addViewTreeFamily(new OctetString("fullWriteView"), new OID("1.3"), new OctetString(), VacmMIB.vacmViewIncluded, StorageType.nonVolatile);
	}

	@Override
	protected void addCommunities(SnmpCommunityMIB communityMIB) {
		addCommunity(communityMIB, settings.readCommunity, "kxRead");
		if (settings.writeCommunity != null && !settings.writeCommunity.equals(settings.readCommunity))
			addCommunity(communityMIB, settings.writeCommunity, "kxWrite");
	}

	private void addCommunity(SnmpCommunityMIB communityMIB, String community, String securityName) {
		if (community == null || community.isEmpty())
			return;
		Variable[] values = { new OctetString(community), new OctetString(securityName), agent.getContextEngineID(), CONTEXT,
				new OctetString(), new Integer32(StorageType.nonVolatile), new Integer32(RowStatus.active) };
		communityMIB.getSnmpCommunityEntry().addRow(
				communityMIB.getSnmpCommunityEntry().createRow(new OctetString(securityName).toSubIndex(true), values));
	}
}
