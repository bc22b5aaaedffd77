/*
 * One member of a group in a ServerSettings announcement: its 8-byte server id and IPv4 address as
 * they travel, plus the id text, host and address worked out from them (ServerSettings.validate)
 * or filled in by this server.
 */
package redundancy;

import app.net.HostPortAddress;

public class ServerState {
	public byte[] serverId = new byte[8];
	public byte[] serverIpAddr = new byte[4];
	public String mDevId = "";
	public String mHost = "";
	public HostPortAddress mAddress;

	public ServerState copy() {
		ServerState s = new ServerState();
		s.serverId = serverId == null ? null : serverId.clone();
		s.serverIpAddr = serverIpAddr == null ? null : serverIpAddr.clone();
		s.mDevId = mDevId;
		s.mHost = mHost;
		s.mAddress = mAddress == null ? null : new HostPortAddress(mAddress);
		return s;
	}
}
