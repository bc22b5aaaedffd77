package app.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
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
		t.setTimeout(1500);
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
		int port;
		try (DatagramSocket s = new DatagramSocket(0)) {
			port = s.getLocalPort();
		}
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
		try {
			EventConfig config = BeanFactory.parse(EventConfig.class, saved);
			config.getSnmp().snmpAgent.enable = true;
			config.getSnmp().snmpAgent.port = port;
			config.getSnmp().snmpAgent.readCommunity = "tevt-ro";
			config.getSnmp().snmpAgent.writeCommunity = "tevt-rw";
			settings.saveAnmsSettings(null, config);

			assertEquals(String.valueOf(oldName), String.valueOf(get(snmp, port, NAME)));
			Variable version = get(snmp, port, VERSION);
			assertNotNull(version);
			assertTrue(version.toString(), version.toString().startsWith(ServerMain.getWebConfig().getVersion() + " ("));

			assertEquals(ServerMain.getDeviceList().getTransmitters().size() * MibRegistry.transmitterColumnCount, walk(snmp, port, MibRegistry.TX_ENTRY_OID));
			assertEquals(ServerMain.getDeviceList().getReceivers().size() * MibRegistry.rxDeviceColumnCount, walk(snmp, port, MibRegistry.RX_ENTRY_OID));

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

			config = BeanFactory.parse(EventConfig.class, saved);
			settings.saveAnmsSettings(null, config);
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
}
