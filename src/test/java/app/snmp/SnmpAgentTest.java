package app.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.EventConfig;
import app.daemon.ManagerSettings;
import app.event.OidRegistry;
import app.net.DeviceStandIn;
import encoding.BeanFactory;

public class SnmpAgentTest {
	private static final OID NAME = new OID(MibRegistry.SCALARS_OID + ".1.0");
	private static final OID VERSION = new OID(MibRegistry.SCALARS_OID + ".3.0");

	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static CommunityTarget target(int port, String community) {
		CommunityTarget t = new CommunityTarget(GenericAddress.parse("udp:127.0.0.1/" + port), new OctetString(community));
		t.setVersion(SnmpConstants.version2c);
		t.setTimeout(5000); // a SET answers after the settings are saved and sent out
		return t;
	}

	private static PDU request(Snmp snmp, int port, String community, int type, VariableBinding vb) throws Exception {
		PDU pdu = new PDU();
		pdu.setType(type);
		pdu.add(vb);
		ResponseEvent r = snmp.send(pdu, target(port, community));
		return r.getResponse();
	}

	/** Number of values in a table walked by the manager. */
	private static int walk(Snmp snmp, int port, String entryOid) {
		int cells = 0;
		for (TreeEvent e : new TreeUtils(snmp, new DefaultPDUFactory()).getSubtree(target(port, "tevt-ro"), new OID(entryOid))) {
			assertTrue(e.getErrorMessage(), !e.isError());
			cells += e.getVariableBindings() == null ? 0 : e.getVariableBindings().length;
		}
		return cells;
	}

	/** Switches the agent on, with the test communities, on a free port, which it returns. */
	private static int agentOn(String saved) throws Exception {
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		EventConfig config = BeanFactory.parse(EventConfig.class, saved);
		config.getSnmp().snmpAgent.enable = true;
		config.getSnmp().snmpAgent.port = port;
		config.getSnmp().snmpAgent.readCommunity = "tevt-ro";
		config.getSnmp().snmpAgent.writeCommunity = "tevt-rw";
		ServerMain.getDatabaseService().saveAnmsSettings(null, config);
		return port;
	}

	private static Variable get(Snmp snmp, int port, OID oid) throws Exception {
		PDU r = request(snmp, port, "tevt-ro", PDU.GET, new VariableBinding(oid));
		return r == null ? null : r.get(0).getVariable();
	}

	/**
	 * SNMP switched on in the ANMS settings starts the agent on its port: scalars are read, the
	 * device tables are walked, a SET of the manager name through the write community is validated,
	 * saved in the settings and read back, while a too long name or the read community is refused;
	 * switching SNMP off stops the agent.
	 */
	@Test
	public void agentServesScalarsTablesAndValidatedSets() throws Exception {
		ManagerSettings settings = ServerMain.getDatabaseService();
		String saved = settings.getAnmsSettingsFor(null).serialize();
		String oldName = ServerMain.getGlobalSettings().getManagerName();
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		try {
			int port = agentOn(saved);

			assertEquals(String.valueOf(oldName), String.valueOf(get(snmp, port, NAME)));
			Variable version = get(snmp, port, VERSION);
			assertNotNull(version);
			assertTrue(version.toString(), version.toString().startsWith(ServerMain.getWebConfig().getVersion() + " ("));

			assertEquals(ServerMain.getDeviceManager().getTransmitters().size() * MibRegistry.transmitterColumnCount, walk(snmp, port, MibRegistry.TX_ENTRY_OID));
			assertEquals(ServerMain.getDeviceManager().getReceivers().size() * MibRegistry.rxDeviceColumnCount, walk(snmp, port, MibRegistry.RX_ENTRY_OID));

			PDU ok = request(snmp, port, "tevt-rw", PDU.SET, new VariableBinding(NAME, new OctetString("tevt-manager")));
			assertNotNull(ok);
			assertEquals(ok.getErrorStatusText(), 0, ok.getErrorStatus());
			assertEquals("tevt-manager", ServerMain.getGlobalSettings().getManagerName());
			assertEquals("tevt-manager", get(snmp, port, NAME).toString());

			PDU tooLong = request(snmp, port, "tevt-rw", PDU.SET, new VariableBinding(NAME, new OctetString("0123456789012345678901234567890")));
			assertEquals(SnmpConstants.SNMP_ERROR_WRONG_VALUE, tooLong.getErrorStatus());
			PDU readOnly = request(snmp, port, "tevt-ro", PDU.SET, new VariableBinding(NAME, new OctetString("tevt-other")));
			assertTrue(readOnly.getErrorStatusText(), readOnly.getErrorStatus() != 0);
			assertEquals("tevt-manager", ServerMain.getGlobalSettings().getManagerName());

			settings.saveAnmsSettings(null, BeanFactory.parse(EventConfig.class, saved));
			assertNull(get(snmp, port, NAME));
		} finally {
			settings.saveAnmsSettings(null, BeanFactory.parse(EventConfig.class, saved));
			app.daemon.GlobalSettings g = new app.daemon.GlobalSettings();
			g.copyFrom(ServerMain.getGlobalSettings());
			g.setManagerName(oldName);
			settings.saveGlobalSettings("", g, "all");
			snmp.close();
		}
	}

	/** A walk from the enterprise root lists the rows of a receiver managed after the agent started. */
	@Test
	public void walkFromTheRootListsTheDeviceRows() throws Exception {
		String saved = ServerMain.getDatabaseService().getAnmsSettingsFor(null).serialize();
		byte[] id = ByteBuffer.allocate(8).putInt(0x7d0e0e01).putInt((int) System.nanoTime()).array();
		String rxId = DeviceStandIn.hex(id).toUpperCase();
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		try (DeviceStandIn rx = new DeviceStandIn(9110, null, id)) {
			int port = agentOn(saved);
			rx.handshake(0, DeviceStandIn.RX, "tsnmp-rx");
			rx.startBeating();
			ServerFixture.login();
			for (int i = 0; i < 50 && ServerMain.getDeviceManager().getDeviceById(rxId) == null; i++)
				Thread.sleep(100);
			assertTrue(ServerFixture.json("POST", "/devices/rxs?id=" + rxId, null).contains("SUCCESS"));
			int expected = 0, cells = -1;
			for (int i = 0; i < 50 && cells != expected; i++, Thread.sleep(100)) {
				expected = MibRegistry.getScalars().size()
						+ ServerMain.getDeviceManager().getTransmitters().size() * MibRegistry.transmitterColumnCount
						+ ServerMain.getDeviceManager().getReceivers().size() * MibRegistry.rxDeviceColumnCount;
				cells = walk(snmp, port, OidRegistry.ENTERPRISE_OID);
			}
			assertEquals(expected, cells);
		} finally {
			ServerFixture.json("DELETE", "/devices/rxs/" + rxId, null);
			ServerMain.getDatabaseService().saveAnmsSettings(null, BeanFactory.parse(EventConfig.class, saved));
			snmp.close();
		}
	}

	/** On a fresh database a SET of the session timeout is read back, also from the store as after a restart. */
	@Test
	public void sessionTimeoutSetIsKept() throws Exception {
		OID timeout = new OID(MibRegistry.SCALARS_OID + ".6.0");
		ManagerSettings settings = ServerMain.getDatabaseService();
		String saved = settings.getAnmsSettingsFor(null).serialize();
		String global = ServerMain.getSettingsStore().getSetting(ManagerSettings.TAG_GLOBAL);
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		try {
			ServerMain.getSettingsStore().saveSetting(ManagerSettings.TAG_GLOBAL, null); // as on a fresh database
			settings.reloadSettings();
			int port = agentOn(saved);
			PDU ok = request(snmp, port, "tevt-rw", PDU.SET, new VariableBinding(timeout, new Integer32(120)));
			assertEquals(ok.getErrorStatusText(), 0, ok.getErrorStatus());
			assertEquals(120, get(snmp, port, timeout).toInt());
			settings.reloadSettings();
			assertEquals(120, get(snmp, port, timeout).toInt());
		} finally {
			ServerMain.getSettingsStore().saveSetting(ManagerSettings.TAG_GLOBAL, global);
			settings.reloadSettings();
			settings.saveAnmsSettings(null, BeanFactory.parse(EventConfig.class, saved));
			snmp.close();
		}
	}
}
