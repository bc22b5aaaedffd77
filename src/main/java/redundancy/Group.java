/*
 * A manager server of a redundancy group as this server sees it: this server itself (the self
 * manager) or a peer. It holds the peer's mode (0 standalone, 1 master, 2 slave), its status
 * (0 none, 1 standby, 2 working), the real status it broadcast, and the state of the link
 * (0 to 12, see stateName). For a peer it is also the device bound to the server-to-server
 * connection: events the peer sends (CmdEvent 0x406) and link events come in through notifyEvent
 * and go to the attached control, while fireEvent sends an event to the peer.
 */
package redundancy;

import app.net.AbstractAppConnection;
import app.net.ConnectedDevice;
import app.net.ConnectionEvent;
import app.net.ConnectionHandler;
import app.net.HostPortAddress;

import com.obterel.KX.manager.devices.BaseEntity;
import com.obterel.KX.manager.main.RedundancyHandler;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.messages.commands.CmdEvent;
import com.obterel.KX.manager.messages.commands.FilePacketReceiver;
import com.obterel.KX.manager.messages.commands.HandshakeCommand;
import com.obterel.KX.manager.messages.commands.HeartBeat;
import com.obterel.KX.manager.messages.commands.TransitCommand;

import connection.ConnectionBean;
import connection.DeviceConnection;

import java.util.function.Consumer;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class Group extends BaseEntity implements ConnectedDevice {
	private static final Logger LOG = Log.getLogger(Group.class);
	private static final String[] STATE_NAMES = { "IDLE", "DETECTED", "CONNECTING", "CONNECTED", "READY", "SYNCING",
			"RECEIVING", "RECEIVED", "SYNC_DONE", "SYNCED", "SWITCHING", "STOPPED", "SYNC_REQUESTED" };

	private int mode;
	private volatile int status;
	private volatile int realStatus;
	private volatile int state;
	private HostPortAddress addr;
	private String fwVersion = "";
	private String[] allIPs = new String[0];
	private boolean self;
	private volatile boolean powerOn;
	private boolean autoSwitchBack;
	private volatile long lastAccessRemoteTime;

	private volatile ConnectionHandler peer;
	private RedundancyHandler commControl;
	private volatile Formatter control;
	private DeviceConnection connection;
	private HeartBeat heartBeat;
	private FilePacketReceiver receiveFile;

	public Group(int mode, String id, String name, HostPortAddress addr) {
		super(id, name, "");
		this.mode = mode;
		this.addr = addr;
	}

	public Group(int mode, String id, String name, String host) {
		this(mode, id, name, new HostPortAddress(host, 0));
	}

	/** A copy of the descriptor only: no link, control or connection is shared. */
	public Group(Group other) {
		super(other);
		mode = other.mode;
		status = other.status;
		realStatus = other.realStatus;
		addr = other.addr == null ? null : new HostPortAddress(other.addr);
		fwVersion = other.fwVersion;
		allIPs = other.allIPs;
		powerOn = other.powerOn;
		autoSwitchBack = other.autoSwitchBack;
	}

	public static Group create(int mode, String id, String name, String description, HostPortAddress addr) {
		Group group = new Group(mode, id, name, addr);
		group.setDescription(description);
		return group;
	}

	public static String stateName(int state) {
		return state >= 0 && state < STATE_NAMES.length ? STATE_NAMES[state] : "STATE_" + state;
	}

	public static String getStatusString(int status) {
		switch (status) {
		case 1:
			return "STANDBY";
		case 2:
			return "WORKING";
		default:
			return "OFFLINE";
		}
	}

	public static String getRoleString(int mode) {
		switch (mode) {
		case 1:
			return "Master";
		case 2:
			return "Slave";
		default:
			return "Standalone";
		}
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isWorking() {
		return status == 2;
	}

	public boolean isStandby() {
		return status == 1;
	}

	public int getRealStatus() {
		return realStatus;
	}

	public void setRealStatus(int realStatus) {
		this.realStatus = realStatus;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		if (this.state != state)
			LOG.debug("{} state {} -> {}", addr, stateName(this.state), stateName(state));
		this.state = state;
	}

	public HostPortAddress getAddr() {
		return addr;
	}

	public void setAddr(HostPortAddress addr) {
		this.addr = addr;
	}

	/** The peer was heard from this host; the port stays. */
	public void setAddress(String host) {
		addr = new HostPortAddress(host, addr == null ? 0 : addr.getPort());
	}

	public String getFwVersion() {
		return fwVersion;
	}

	public void setFwVersion(String fwVersion) {
		this.fwVersion = fwVersion;
	}

	public String[] getAllIPs() {
		return allIPs;
	}

	public void setAllIPs(String[] allIPs) {
		this.allIPs = allIPs == null ? new String[0] : allIPs;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public boolean isPowerOn() {
		return powerOn;
	}

	@Override
	public void setPowerOn(boolean powerOn) {
		this.powerOn = powerOn;
	}

	public boolean isAutoSwitchBack() {
		return autoSwitchBack;
	}

	public void setAutoSwitchBack(boolean autoSwitchBack) {
		this.autoSwitchBack = autoSwitchBack;
	}

	public long getLastAccessRemoteTime() {
		return lastAccessRemoteTime;
	}

	/** The peer's clock from its last heartbeat. */
	public void setLastAccessRemoteTime(long time) {
		lastAccessRemoteTime = time;
	}

	/** The peer's heartbeat was heard again after it was lost: it counts as detected (20481). */
	public void activate() {
		notifyEvent(20481, null);
	}

	@JsonIgnore
	public ConnectionHandler getPeer() {
		return peer;
	}

	public void setPeer(ConnectionHandler peer) {
		this.peer = peer;
	}

	/**
	 * The peer dialed in and handshook on an accepted connection: packets on it now reach this
	 * group, and the link counts as connected (20482).
	 */
	public void setAppConnection(ConnectionHandler connection) {
		if (peer != null && peer.isSameConnection(connection))
			return;
		peer = connection;
		connection.setConnectedDevice(this);
		notifyEvent(20482, null);
	}

	@JsonIgnore
	public Formatter getControl() {
		return control;
	}

	public void setCommControl(RedundancyHandler commControl) {
		this.commControl = commControl;
	}

	/** Events for target now go to control, which talks to the peer through the comm control. */
	public void attachControl(Group target, Formatter control) {
		control.commControl = commControl;
		target.control = control;
	}

	@JsonIgnore
	public FilePacketReceiver getReceiveFile() {
		return receiveFile;
	}

	public void setReceiveFile(FilePacketReceiver receiveFile) {
		this.receiveFile = receiveFile;
	}

	/** Another packet of the file being received: the standby's sync is still alive. */
	public void notifyPacketReceived() {
		if (control instanceof StandbySyncHandler)
			((StandbySyncHandler) control).updateLastActivity();
	}

	/** Starts the comm control, which dials the peer. */
	public void startConnection() {
		if (commControl instanceof LifeCycle) {
			try {
				((LifeCycle) commControl).start();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	public void stopConnection() {
		if (commControl instanceof LifeCycle) {
			try {
				((LifeCycle) commControl).stop();
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}

	/** Dials the peer at address, or at its own address, through the bean's connector. */
	public synchronized void connect(ConnectionBean bean, ConnectionListener listener, HostPortAddress address) {
		if (connection != null)
			connection.disconnect();
		connection = new DeviceConnection(this, bean, address != null ? address : addr, true);
		connection.setListener(listener);
		connection.connect();
	}

	/** Closes the live link to the peer, whichever side opened it; a dialing connector dials again. */
	public synchronized void close() {
		if (heartBeat != null) {
			heartBeat.stop();
			heartBeat = null;
		}
		ConnectionHandler p = peer;
		peer = null;
		if (p != null)
			p.close();
	}

	public void markConnected() {
		powerOn = true;
	}

	public synchronized void markDisconnected() {
		powerOn = false;
		peer = null;
		if (heartBeat != null) {
			heartBeat.stop();
			heartBeat = null;
		}
	}

	/**
	 * The link this server dialed is up: it keeps it alive with heartbeats (0x218 every 2 s) and
	 * introduces itself with a handshake (0x152).
	 */
	public synchronized void handleConnected() {
		if (peer == null)
			return;
		if (heartBeat != null)
			heartBeat.stop();
		heartBeat = new HeartBeat(peer);
		heartBeat.start();
		try {
			if (new HandshakeCommand(peer).sendStandbyCommand(this) != ResultCode.SUCCESS)
				LOG.warn("Handshake to {} failed", addr);
		} catch (RuntimeException e) {
			LOG.warn("Handshake to " + addr + " failed", e);
		}
	}

	/** Asks the peer to sync with this server again (control code 0x500E). */
	public void poll() {
		fireEvent(20494);
	}

	/** The standby asks the working peer to replicate from its database timestamp on. */
	public ResultCode sendSyncRequest(String timestamp, Consumer<Object> onResponse) {
		ConnectionHandler p = peer;
		if (p == null)
			return ResultCode.SOCKET_CLOSED;
		return new TransitCommand(p).sendTransitAsync(timestamp, onResponse);
	}

	public ResultCode fireEvent(int event) {
		return fireEvent(event, null);
	}

	/** Sends an event to the peer (CmdEvent 0x406); without a link nothing is sent. */
	public ResultCode fireEvent(int event, Object param) {
		ConnectionHandler p = peer;
		if (p == null) {
			LOG.debug("No link to {}, event {} not sent", addr, event);
			return ResultCode.SOCKET_CLOSED;
		}
		return new CmdEvent(p).sendCmdEvent(event, param == null ? "" : param.toString());
	}

	/** An event from the peer or from this server's own link handling, for the attached control. */
	@Override
	public void notifyEvent(int event, Object param) {
		Formatter c = control;
		if (c == null) {
			LOG.debug("No control for {}, event {} dropped", addr, event);
			return;
		}
		try {
			c.dispatch(this, event, param);
		} catch (Exception e) {
			LOG.warn("Event " + event + " from " + addr + " failed", e);
		}
	}

	@Override
	public void refresh() {
		powerOn = true;
	}

	/** The accepted link of this peer closed or went silent: the peer is lost (20485). */
	@Override
	public void onConnectionEvent(ConnectionEvent event, AbstractAppConnection connection) {
		if (event != ConnectionEvent.DISCONNECT && event != ConnectionEvent.LOST)
			return;
		ConnectionHandler p = peer;
		if (p != null && p.getAppConnection() == connection) {
			peer = null;
			notifyEvent(20485, null);
		}
	}

	@Override
	public void onReset() {
		state = 0;
		receiveFile = null;
	}

	@Override
	public String toString() {
		return "Group[" + getId() + "@" + addr + " mode=" + mode + " status=" + getStatusString(status) + " state="
				+ stateName(state) + "]";
	}
}
