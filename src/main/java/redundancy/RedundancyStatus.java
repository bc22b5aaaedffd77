/*
 * The redundancy setting of one manager slot: this server's mode toward the peer (0 standalone,
 * 1 master, 2 slave), the peer's id and address, and whether a master that stands by switches back
 * to working by itself once its database is synced.
 */
package redundancy;

import app.net.HostPortAddress;

import com.obterel.KX.manager.main.ServerMain;

public class RedundancyStatus {
	private int mode;
	private String peerId;
	private HostPortAddress peerAddr;
	private boolean autoSwitchBack;

	public RedundancyStatus(int mode, String peerId, HostPortAddress peerAddr, boolean autoSwitchBack) {
		this.mode = mode;
		this.peerId = peerId;
		this.peerAddr = peerAddr;
		this.autoSwitchBack = autoSwitchBack;
	}

	/** The peer at host, on the server port this server knows for that host. */
	public RedundancyStatus(int mode, String peerId, String host, boolean autoSwitchBack) {
		this(mode, peerId, host == null || host.isEmpty() ? null : new HostPortAddress(host, ServerMain.getPort(host)),
				autoSwitchBack);
	}

	public int getMode() {
		return mode;
	}

	public String getPeerId() {
		return peerId;
	}

	public HostPortAddress getPeerAddr() {
		return peerAddr;
	}

	public void setPeerAddr(HostPortAddress peerAddr) {
		this.peerAddr = peerAddr;
	}

	public boolean isAutoSwitchBack() {
		return autoSwitchBack;
	}

	public boolean isStandalone() {
		return mode == 0;
	}

	public boolean isMaster() {
		return mode == 1;
	}

	public boolean isSlave() {
		return mode == 2;
	}
}
