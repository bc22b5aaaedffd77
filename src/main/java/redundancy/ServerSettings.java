/*
 * What a manager announces about itself and its group, in the UDP heartbeat (0x15C), the detect and
 * handshake commands (0x15A, 0x152/0x154): identity, address, mode and status toward the receiver,
 * group id, the members, and the ports and database version a peer needs to replicate. The packet
 * parser fills the public fields by name.
 */
package redundancy;

import app.net.HostPortAddress;

import com.obterel.KX.manager.devices.DeviceConfig;
import com.obterel.KX.manager.main.ServerMain;

import encoding.StringUtils2;

import java.net.InetAddress;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class ServerSettings extends DeviceConfig {
	private static final Logger LOG = Log.getLogger(ServerSettings.class);
	private static final String NO_ID = "0000000000000000";

	public short port;
	public byte serverMode;
	public byte serverStatus;
	public String groupId = "";
	public short secondaryPort;
	public byte realMode;
	public byte realStatus;
	public ServerState[] serverStates = new ServerState[0];
	public int derbyport;
	public String IPList = "";
	public String dbversion = "";

	public ServerSettings copy() {
		ServerSettings s = new ServerSettings();
		s.devType = devType;
		s.hwVersion = hwVersion;
		s.fwVersion = fwVersion;
		s.devId = devId == null ? null : devId.clone();
		s.devName = devName;
		s.ipAddr = ipAddr == null ? null : ipAddr.clone();
		s.st200 = st200;
		s.port = port;
		s.serverMode = serverMode;
		s.serverStatus = serverStatus;
		s.groupId = groupId;
		s.secondaryPort = secondaryPort;
		s.realMode = realMode;
		s.realStatus = realStatus;
		if (serverStates != null) {
			s.serverStates = new ServerState[serverStates.length];
			for (int i = 0; i < serverStates.length; i++)
				s.serverStates[i] = serverStates[i] == null ? null : serverStates[i].copy();
		}
		s.derbyport = derbyport;
		s.IPList = IPList;
		s.dbversion = dbversion;
		return s;
	}

	/** The entry for a member at host, its id still unknown (zero). */
	public ServerState createState(String host) {
		ServerState s = new ServerState();
		s.mHost = host == null ? "" : host;
		s.mAddress = new HostPortAddress(s.mHost, ServerMain.getPort(s.mHost));
		try {
			s.serverIpAddr = InetAddress.getByName(s.mHost).getAddress();
		} catch (Exception e) {
			s.serverIpAddr = new byte[4];
		}
		return s;
	}

	/**
	 * Completes a parsed announcement: empty texts instead of null, and for each member the id
	 * text (empty for an all-zero id), host and address from its raw fields.
	 */
	public void validate() {
		if (groupId == null)
			groupId = "";
		if (IPList == null)
			IPList = "";
		if (dbversion == null)
			dbversion = "";
		if (serverStates == null)
			serverStates = new ServerState[0];
		for (ServerState s : serverStates) {
			if (s == null)
				continue;
			String id = StringUtils2.toHexString(s.serverId);
			s.mDevId = id == null || NO_ID.equals(id) ? "" : id;
			if (s.serverIpAddr != null && s.serverIpAddr.length == 4) {
				s.mHost = (s.serverIpAddr[0] & 0xFF) + "." + (s.serverIpAddr[1] & 0xFF) + "." + (s.serverIpAddr[2] & 0xFF) + "."
						+ (s.serverIpAddr[3] & 0xFF);
				s.mAddress = new HostPortAddress(s.mHost, ServerMain.getPort(s.mHost));
			}
		}
	}

	/** What the announcing manager says about itself, onto the group that stands for it here. */
	public void applyTo(Group group) {
		if (devName != null)
			group.setName(devName);
		String id = StringUtils2.toHexString(devId);
		if (id != null && !NO_ID.equals(id))
			group.setId(id);
		group.setMode(serverMode);
		group.setStatus(serverStatus);
		group.setRealStatus(realStatus);
		if (IPList != null && !IPList.isEmpty())
			group.setAllIPs(IPList.split(";"));
	}

	public void printData() {
		if (LOG.isDebugEnabled())
			LOG.debug("ServerSettings id={} name={} mode={} status={} realStatus={} group={} port={} derby={} db={} IPs={} members={}",
					StringUtils2.toHexString(devId), devName, serverMode, serverStatus, realStatus, groupId, secondaryPort,
					derbyport, dbversion, IPList, serverStates == null ? 0 : serverStates.length);
	}
}
