/*
 * The SNMP trap sender behind the "SNMP_TRAP" appender. handleHook takes the trap settings and
 * opens the SNMP session; handleEvent turns an event-log line into a trap whose trap OID is the
 * event type's OID (OidRegistry) and whose variables carry the log text and the severity, and
 * sends it to every receiver, as v1, v2c or v3 (USM user) trap.
 */
package app.event;

import app.snmp.EventHook;
import app.snmp.UserConfig;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class BackupException {
	/** Trap OID for event types that have none of their own. */
	static final String GENERAL_EVENT_OID = OidRegistry.BASE_OID + ".1";

	private EventHook hook;
	private Snmp snmp;

	public synchronized void handleHook(EventHook hook) {
		this.hook = hook;
		close();
		try {
			SecurityProtocols.getInstance().addDefaultProtocols();
			MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
			dispatcher.addMessageProcessingModel(new MPv1());
			dispatcher.addMessageProcessingModel(new MPv2c());
			// A USM of its own, so the agent's and the receiver's users stay apart.
			USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
			dispatcher.addMessageProcessingModel(new MPv3(usm));
			snmp = new Snmp(dispatcher, new DefaultUdpTransportMapping());
			if ("v3".equalsIgnoreCase(hook.version) && hook.user != null) {
				UsmUser user = toUsmUser(hook.user);
				usm.addUser(user.getSecurityName(), usm.getLocalEngineID(), user);
			}
			snmp.listen();
		} catch (IOException e) {
			e.printStackTrace();
			snmp = null;
		}
	}

	private synchronized void close() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			snmp = null;
		}
	}

	public void handleEvent(ILoggingEvent event) {
		EventHook hook;
		Snmp snmp;
		synchronized (this) {
			hook = this.hook;
			snmp = this.snmp;
		}
		if (hook == null || snmp == null || hook.receivers == null)
			return;
		int type = 0;
		int severity = 0;
		if (event.getMarker() != null && MarkerDescriptor.isEventMarker(event.getMarker().getName())) {
			MarkerDescriptor md = MarkerDescriptor.fromName(event.getMarker().getName());
			type = md.getType();
			severity = md.getSeverity();
		}
		String oid = OidRegistry.lookupOid(type);
		if (oid == null)
			oid = GENERAL_EVENT_OID;
		for (String receiver : hook.receivers) {
			if (receiver == null || receiver.trim().isEmpty())
				continue;
			try {
				send(snmp, hook, receiver.trim(), new OID(oid), type, severity, event.getFormattedMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void send(Snmp snmp, EventHook hook, String receiver, OID trapOid, int type, int severity, String text) throws IOException {
		String host = receiver;
		int port = 162;
		int colon = receiver.lastIndexOf(':');
		if (colon > 0 && receiver.indexOf(':') == colon) {
			host = receiver.substring(0, colon);
			port = Integer.parseInt(receiver.substring(colon + 1));
		}
		UdpAddress address = (UdpAddress) GenericAddress.parse("udp:" + host + "/" + port);
		long upTime = ManagementFactory.getRuntimeMXBean().getUptime() / 10;
		VariableBinding[] vbs = {
				new VariableBinding(new OID(trapOid).append(1), new OctetString(text == null ? "" : text)),
				new VariableBinding(new OID(trapOid).append(2), new Integer32(severity)),
				new VariableBinding(new OID(trapOid).append(3), new Integer32(type)) };
		Target target;
		PDU pdu;
		if ("v1".equalsIgnoreCase(hook.version)) {
			PDUv1 v1 = new PDUv1();
			v1.setType(PDU.V1TRAP);
			v1.setEnterprise(new OID(OidRegistry.ENTERPRISE_OID));
			v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			v1.setSpecificTrap(type);
			v1.setTimestamp(upTime);
			pdu = v1;
			CommunityTarget ct = new CommunityTarget(address, new OctetString(hook.community));
			ct.setVersion(SnmpConstants.version1);
			target = ct;
		} else {
			if ("v3".equalsIgnoreCase(hook.version)) {
				pdu = new ScopedPDU();
				UserTarget ut = new UserTarget();
				ut.setAddress(address);
				ut.setVersion(SnmpConstants.version3);
				ut.setSecurityName(new OctetString(hook.user.userName));
				ut.setSecurityLevel(securityLevel(hook.user));
				target = ut;
			} else {
				pdu = new PDU();
				CommunityTarget ct = new CommunityTarget(address, new OctetString(hook.community));
				ct.setVersion(SnmpConstants.version2c);
				target = ct;
			}
			pdu.setType(PDU.TRAP);
			pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(upTime)));
			pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, trapOid));
		}
		for (VariableBinding vb : vbs)
			pdu.add(vb);
		snmp.send(pdu, target);
	}

	static int securityLevel(UserConfig user) {
		if ("Auth,Priv".equals(user.securityLevel))
			return SecurityLevel.AUTH_PRIV;
		if ("Auth,NoPriv".equals(user.securityLevel))
			return SecurityLevel.AUTH_NOPRIV;
		return SecurityLevel.NOAUTH_NOPRIV;
	}

	/**
	 * Builds the USM user of the configuration; protocols the level does not use are left out.
	 */
	public static UsmUser toUsmUser(UserConfig user) {
		int level = securityLevel(user);
		OID auth = null;
		OID priv = null;
		if (level != SecurityLevel.NOAUTH_NOPRIV)
			auth = "SHA".equalsIgnoreCase(user.authProtocol) ? AuthSHA.ID : AuthMD5.ID;
		if (level == SecurityLevel.AUTH_PRIV) {
			String p = user.privProtocol == null ? "" : user.privProtocol.toUpperCase();
			priv = p.equals("AES128") ? PrivAES128.ID : p.equals("AES192") ? PrivAES192.ID : p.equals("AES256") ? PrivAES256.ID : PrivDES.ID;
		}
		return new UsmUser(new OctetString(user.userName), auth, auth == null ? null : new OctetString(user.authPassword),
				priv, priv == null ? null : new OctetString(user.privPassword));
	}
}
