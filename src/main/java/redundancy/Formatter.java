/*
 * The redundancy control a manager attaches to its peer Group: WorkingModeHandler while this
 * server works, StandbySyncHandler while it stands by. Events for the peer come in through
 * dispatch; what the control does not handle goes on to the session replicator and then to the
 * database replicator of the manager's slot. It also holds the calls the database thread makes
 * back (full copy, synced timestamp) and the helpers for event parameters, which travel as
 * "value:status" text.
 */
package redundancy;

import com.obterel.KX.manager.main.RedundancyHandler;
import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.messages.commands.CmdEvent;
import com.obterel.KX.manager.messages.commands.FileUploadCommand;

import app.net.ConnectionHandler;
import encoding.TimeFormatter;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public abstract class Formatter {
	private static final Logger LOG = Log.getLogger(Formatter.class);

	protected final RedundancyManager manager;
	protected final int serverId;
	/** This server toward the peer, and the peer. */
	protected final Group server;
	protected final Group peer;
	protected final RedundantDbThread dbThread;
	protected final RedundancyListener replicator;
	protected final SessionReplicator sessionRegistry;
	/** The connector that links to the peer; set when the control is attached. */
	RedundancyHandler commControl;
	private boolean sessionsReplicated;

	protected Formatter(RedundancyManager manager) {
		this.manager = manager;
		serverId = manager.getIndex();
		server = manager.getLocalServer();
		peer = manager.getPeerServer();
		ServerGroup group = ServerGroup.getInstance();
		dbThread = group.getStatusHolder(serverId);
		replicator = dbThread;
		sessionRegistry = group.getSessionReplicator(serverId);
	}

	/** Handles one event for the peer other; false when the event is not this control's. */
	public abstract boolean handleEvent(Group other, int event, Object param);

	public boolean dispatch(Group other, int event, Object param) {
		if (handleEvent(other, event, param))
			return true;
		if (sessionRegistry != null && sessionRegistry.handleMessage(other, event, param))
			return true;
		return replicator != null && replicator.handle(other, event, param);
	}

	public void init() {
		LOG.debug("[No{}] {} started for peer {}", serverId, getClass().getSimpleName(), peer.getAddr());
	}

	public void shutdown() {
	}

	public void cancelTimers() {
	}

	/** The link to other could not be made. */
	public void onConnectFailed(Group other) {
	}

	public final void startControl() {
		init();
	}

	public final void stopControl() {
		cancelTimers();
		shutdown();
		synchronized (this) {
			if (sessionsReplicated && sessionRegistry != null)
				sessionRegistry.stop();
			sessionsReplicated = false;
		}
	}

	/** Asks the working peer to hand over: it finishes replicating, then switches (0x5010). */
	public void prepareSwitchOver() {
		peer.fireEvent(0x5010);
	}

	/** Starts mirroring this server's sessions to the peer after delay ms. */
	protected void startTimer(long delay) {
		ServerMain.scheduleTask(() -> {
			synchronized (this) {
				if (sessionsReplicated || sessionRegistry == null)
					return;
				sessionsReplicated = true;
			}
			sessionRegistry.start(server.getId(), peer.getAddr().getHost(), peer.getAddr().getPort());
		}, delay);
	}

	/** Tells the standby peer to request a sync (20504). */
	protected void requestSync(String value, int status) {
		peer.fireEvent(20504, buildParam(value, status));
	}

	/** Asks the peer, and waits for its answer, to take the given role: 2 working (0x500D). */
	protected ResultCode requestSwitch(String timestamp) {
		ConnectionHandler link = peer.getPeer();
		if (link == null)
			return ResultCode.SOCKET_CLOSED;
		return new CmdEvent(link).sendCmdEventSync(0x500D, buildParam(timestamp, 2));
	}

	/** Without a replicator there is nothing to copy: the sync counts as done at once. */
	protected void skipReplication() {
		peer.notifyEvent(0x500C, "0");
	}

	/** The standby's request: its database timestamp, from which the peer replicates. */
	public String buildSyncRequest() {
		String timestamp = ServerMain.getDatabaseTimestamp();
		return timestamp == null ? "0" : timestamp;
	}

	public void onConnectionLost() {
		LOG.warn("[No{}] Lost the database connection to {}", serverId, peer.getAddr());
		dbThread.refreshHost();
	}

	/** The standby needs a full copy of both databases (forwarded as 20484 while replicating). */
	public void startFullCopy() {
		peer.notifyEvent(0x5004, "full");
	}

	/** Sends the backups ("db,logDb") to the peer as a file transfer of type 20484. */
	public void sendFullDb(String files) {
		ConnectionHandler link = peer.getPeer();
		ResultCode rc = link == null ? ResultCode.SOCKET_CLOSED : new FileUploadCommand(20484, link, null).sendFiles(files);
		if (rc != ResultCode.SUCCESS) {
			LOG.warn("[No{}] Full copy to {} failed: {}", serverId, peer.getAddr(), rc);
			onStartFailed();
		}
	}

	public void onStartFailed() {
		peer.notifyEvent(0x5025, null);
	}

	/** Every queued change reached the peer up to timestamp: the sync is done (0x500C). */
	public void sendTimestamp(long timestamp) {
		peer.notifyEvent(0x500C, Long.toString(timestamp));
	}

	public void onFullDbRestored() {
		LOG.debug("[No{}] Full database copy from {} restored", serverId, peer.getAddr());
	}

	public static String buildParam(String value, int status) {
		return (value == null ? "0" : value) + ":" + status;
	}

	/** The value part of "value:status", or def without a parameter. */
	protected static String paramString(Object param, String def) {
		if (param == null)
			return def;
		String s = param.toString();
		int sep = s.indexOf(':');
		s = sep < 0 ? s : s.substring(0, sep);
		return s.isEmpty() ? def : s;
	}

	/** The status part of "value:status"; -1 without one. */
	protected static int statusOf(Object param) {
		if (param == null)
			return -1;
		String s = param.toString();
		try {
			return Integer.parseInt(s.substring(s.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The whole parameter text, such as a JSON list. */
	protected static String payload(Object param) {
		return param == null ? "" : param.toString();
	}

	public static String formatTimestamp(long timestamp) {
		return timestamp <= 0 ? Long.toString(timestamp)
				: new TimeFormatter(timestamp).format("yyyy/MM/dd HH:mm:ss.SSS") + " (" + timestamp + ")";
	}

	public static String formatTimestamp(String timestamp) {
		try {
			return formatTimestamp(Long.parseLong(timestamp.trim()));
		} catch (Exception e) {
			return String.valueOf(timestamp);
		}
	}
}
