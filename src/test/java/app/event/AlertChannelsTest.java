package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obterel.KX.manager.main.ServerFixture;
import com.obterel.KX.manager.main.ServerMain;

import app.daemon.EventConfig;
import app.daemon.ManagerSettings;
import app.daemon.TrapRegistry;
import encoding.BeanFactory;
import notification.NotificationSetting;

public class AlertChannelsTest {
	@BeforeClass
	public static void startServer() throws Exception {
		ServerFixture.start();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The lines received until one contains the text, or null when none does in time. */
	private static String syslogLine(DatagramSocket socket, String text, long waitMillis) throws Exception {
		byte[] buf = new byte[2048];
		String lines = "";
		long end = System.currentTimeMillis() + waitMillis;
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
			} catch (java.net.SocketTimeoutException e) {
				continue;
			}
			String line = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			lines += line + "\n";
			if (line.contains(text))
				return lines;
		}
		return null;
	}

	private static PDU trap(BlockingQueue<PDU> traps, String text, long waitMillis) throws Exception {
		long end = System.currentTimeMillis() + waitMillis;
		for (PDU pdu; (pdu = traps.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null;)
			if (pdu.toString().contains(text))
				return pdu;
		return null;
	}

	/**
	 * With e-mail, syslog and SNMP traps configured in the ANMS settings and device-disconnect events
	 * chosen for traps in the notification settings, a disconnect event reaches a local SMTP server,
	 * a syslog socket and a trap receiver; an event type not chosen sends no trap. Pending mail is
	 * flushed on demand.
	 */
	@Test
	public void chosenEventAlertsByMailSyslogAndTrap() throws Exception {
		ManagerSettings settings = ServerMain.getDatabaseService();
		String saved = settings.getAnmsSettingsFor(null).serialize();
		GreenMail mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		DatagramSocket syslog = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		syslog.setSoTimeout(500);
		DefaultUdpTransportMapping trapTransport = new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/0"));
		Snmp receiver = new Snmp(trapTransport);
		BlockingQueue<PDU> traps = new LinkedBlockingQueue<PDU>();
		receiver.addCommandResponder(e -> traps.add(e.getPDU()));
		receiver.listen();
		try {
			ServerMain.getAlertManager().updateNotifications(Arrays.asList(new NotificationSetting(270, 1, 4)));
			for (int i = 0; i < 50 && !TrapRegistry.getInstance().isTrapSelected(270); i++)
				Thread.sleep(100);
			assertTrue(TrapRegistry.getInstance().isTrapSelected(270));
			assertTrue(!TrapRegistry.getInstance().isTrapSelected(276));

			EventConfig config = BeanFactory.parse(EventConfig.class, saved);
			config.ANMS.SMTPSettings.SMTPEnable = true;
			config.ANMS.SMTPSettings.SMTPServer = "127.0.0.1";
			config.ANMS.SMTPSettings.SMTPPort = mail.getSmtp().getPort();
			config.ANMS.SMTPSettings.SMTPFrom = "manager@tevt.test";
			config.ANMS.SMTPSettings.SMTPTo = "ops@tevt.test;";
			config.ANMS.SysLogSettings.SysLogEnable = true;
			config.ANMS.SysLogSettings.Host = "127.0.0.1";
			config.ANMS.SysLogSettings.Port = syslog.getLocalPort();
			config.ANMS.SysLogSettings.SyslogLevel = "INFO";
			config.getSnmp().snmpTrap.enable = true;
			config.getSnmp().snmpTrap.version = "v2c";
			config.getSnmp().snmpTrap.community = "public";
			config.getSnmp().snmpTrap.receivers = new String[] { "127.0.0.1:" + ((UdpAddress) trapTransport.getListenAddress()).getPort() };
			settings.saveAnmsSettings(null, config);

			ServerMain.getMessageBus().enqueue(new BaseEvent(270, "tevt-dev1"));
			assertTrue("no mail", mail.waitForIncomingEmail(10000, 1));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("ops@tevt.test", m.getAllRecipients()[0].toString());
			assertTrue(m.getSubject(), m.getSubject().startsWith("WARN") && m.getSubject().contains("Device tevt-dev1 is disconnected."));
			String line = syslogLine(syslog, "Device tevt-dev1 is disconnected.", 10000);
			assertNotNull("no syslog line", line);
			assertTrue(line, line.matches("(?s).*<12>[^\\n]*Device tevt-dev1 is disconnected.*"));
			PDU pdu = trap(traps, "Device tevt-dev1 is disconnected.", 10000);
			assertNotNull("no trap", pdu);
			assertEquals(new OID(OidRegistry.lookupOid(270)).toString(), pdu.getVariable(org.snmp4j.mp.SnmpConstants.snmpTrapOID).toString());

			// not chosen for traps: mail and syslog by level, no trap; the mail is sent by the time flush returns
			ServerMain.getMessageBus().dispatch(new BaseEvent(276, "tevt-dev2"));
			AlertManager.disposeEmail();
			assertTrue(!AlertManager.hasPendingEmails());
			assertEquals(2, mail.getReceivedMessages().length);
			assertTrue(mail.getReceivedMessages()[1].getSubject().contains("tevt-dev2"));
			assertNotNull(syslogLine(syslog, "Device tevt-dev2 properties are changed.", 10000));
			assertNull(trap(traps, "tevt-dev2", 1500));

			// the syslog level of the settings holds back lower levels
			config = BeanFactory.parse(EventConfig.class, config.serialize());
			config.ANMS.SysLogSettings.SyslogLevel = "WARN";
			settings.saveAnmsSettings(null, config);
			ServerMain.getMessageBus().dispatch(new BaseEvent(276, "tevt-dev3"));
			ServerMain.getMessageBus().dispatch(new BaseEvent(270, "tevt-dev4"));
			String lines = syslogLine(syslog, "tevt-dev4", 10000);
			assertTrue(lines, lines != null && !lines.contains("tevt-dev3"));
		} finally {
			settings.saveAnmsSettings(null, BeanFactory.parse(EventConfig.class, saved));
			ServerMain.getAlertManager().updateNotifications(Arrays.asList(new NotificationSetting(270, 1, 0)));
			receiver.close();
			syslog.close();
			mail.stop();
		}
	}
}
