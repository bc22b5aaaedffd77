/*
 * Drives one outgoing connection to a device through a small state machine. connect resets the
 * state and feeds start event 1 into transition. transition moves INIT or WAITFORRETRY to
 * CONNECTING and calls startConnection, which either hands this object to the client's connector
 * or feeds failure event 4 back in. A failure switches to another of the group's IPs and schedules
 * a retry after retryDelayMs. handleConnected and onConnectionClosed feed events 3 and 6 from the
 * connector side. The status, the connection reference and stopRequested are shared across these
 * calls, and only the connection swaps take the object lock.
 */
package connection;

import app.net.AppConnectionAdapter;
import app.net.HostPortAddress;

import com.obterel.KX.manager.main.RedundantDbThread;
import com.obterel.KX.manager.main.ServerMain;

import redundancy.ConnectionListener;
import redundancy.Group;
import redundancy.ServerGroup;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class DeviceConnection {
	private static final Logger logger = Log.getLogger(DeviceConnection.class);

	/**
	 * Counts start attempts since the last reset by event 1, event 2 or a successful connect. A
	 * fresh connect therefore reaches 1 after the increment, and each retry through event 5 adds
	 * one more.
	 */
	private int retryCount = 0;

	/**
	 * Delay handed to client.schedule before the retry task runs after a failed attempt.
	 */
	private static final int retryDelayMs = 2000;

	/**
	 * Consulted in startConnection to decide whether this peer id or host may be dialed at all.
	 */
	private ServerGroup hostFilter = ServerGroup.getInstance();

	private final ConnectionBean client;

	private final HostPortAddress address;

	private final boolean secure;

	/**
	 * The current link. attachConnection replaces it under the object lock and disconnect clears
	 * it. detachConnection clears it only if it is still the link being closed.
	 */
	private DummyHttpRequest connection = null;

	public static final int CONN_INIT = 0;
	public static final int CONN_CONNECTING = 1;
	public static final int CONN_IDLE = 2;
	public static final int CONN_WAITFORRETRY = 3;
	public static final int CONN_DISCONNECTING = 4;
	public static final int CONN_FAILED = 5;
	public static final int CONN_STOPPED = -1;

	private int status = CONN_INIT;

	private Group device;
	private ConnectionListener listener;
	/**
	 * Set by disconnect and cleared by connect. When a failed attempt sees it set, status becomes
	 * STOPPED instead of scheduling a retry.
	 */
	private boolean stopRequested = false;

	/**
	 * Any value outside the constants, such as 7, yields UNKNOWN STATUS rather than an exception.
	 */
	public static String statusName(final int status) {
		switch (status) {
		case CONN_INIT:
			return "INIT";
		case CONN_CONNECTING:
			return "CONNECTING";
		case CONN_IDLE:
			return "IDLE";
		case CONN_WAITFORRETRY:
			return "WAITFORRETRY";
		case CONN_DISCONNECTING:
			return "DISCONNECTING";
		case CONN_FAILED:
			return "FAILED";
		case CONN_STOPPED:
			return "STOPPED";
		}

		return "UNKNOWN STATUS";
	}

	public DeviceConnection(Group groupIn, ConnectionBean client, HostPortAddress address, boolean secure) {
		this.client = client;
		this.address = address;
		this.secure = secure;
		this.device = groupIn;
	}

	public ConnectionBean getClient() {
		return client;
	}

	public HostPortAddress getAddress() {
		return address;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getAddressString() {
		final String host = address.getHost();
		return host + ":" + address.getPort();
	}

	public DummyHttpRequest getConnection() {
		return connection;
	}

	public void setConnection(final DummyHttpRequest dummyHttpRequest) {
		this.connection = dummyHttpRequest;
	}


	/**
	 * Forcing status back to INIT first makes event 1 legal even from STOPPED or IDLE. Clearing
	 * stopRequested lets later failures schedule retries again.
	 */
	public void connect() {
		status = CONN_INIT;
		stopRequested = false;
		this.dispatchEvent(1);
	}

	/**
	 * Passes no request object; only handleConnected passes one, and transition does not read it.
	 */
	int dispatchEvent(int event) {
		return transition(event, null);
	}

	private void logUnexpectedEvent(int status, int event) {
		logger.debug("Unexpected event {} when status is {}", Connection2.eventName(event), statusName(status));
	}

	public int getStatus() {
		return status;
	}

	public boolean isReady() {
		return getStatus() == CONN_IDLE;
	}

	/**
	 * Picks the first listed IP that differs from the current host: with list [A, B], host A gives
	 * B and host B gives A. It updates the group's address and this object's host. When the group
	 * has a peer id, it also repoints that peer's RedundantDbThread at the new host and reconnects
	 * it. Returns true once a new IP is set, even if the redundancy step throws. Returns false
	 * when there is no group, no list or no other IP, or when anything else throws.
	 */
	public boolean switchToNextIp() {
		try {
			if (this.device != null) {
				final String[] allIps = this.device.getAllIPs();
				if (allIps != null) {
					for (int i = 0; i < allIps.length; i++) {
						if (allIps[i].equals(this.address.getHost())) {
							continue;
						}
						final HostPortAddress tmpAddr = new HostPortAddress(allIps[i], this.address.getPort());
						this.device.setAddr(tmpAddr);
						this.address.setHost(allIps[i]);
						System.out.println("+@+@+@+@+@+@+@+@ New IP : " + allIps[i]);
						try {
							final String serverId = this.device.getId();
							if (serverId != null && serverId.length() > 0) {
								System.out.println("+@+@+@+@+@+@+@+@ ServerID : " + serverId);
								final ServerGroup group = ServerMain.getServerGroup();
								// Finds the manager by peer id and uses its index to reach the
								// matching status thread. A failure here is printed and does not
								// undo the address change.
								final RedundantDbThread th = group.getStatusHolder(group.getManagerById(serverId).getIndex());
								System.out.println("+@+@+@+@+@+@+@+@ invoke RedundantThread setDbProtocolRemote : " + allIps[i]);
								th.setHost(allIps[i]);
								th.closeConnections();
								th.connect();
							}
						} catch (final Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}
				} else {
					return false;
				}
			}
		} catch (final Exception ex) {
		}
		return false;
	}

	private int transition(final int event, final DummyHttpRequest dummyHttpRequest) {
		boolean isIllegalEvent = false;
		final int currentStatus = this.status;
		// Events are 1 start, 2 reset and start, 3 connected, 4 failed, 5 retry and 6 closed. Any
		// other value, such as 7 from disconnect, falls to default and leaves status unchanged.
		switch (event) {

		// start request, only accepted from the initial state
		case 1:
			if (this.status != CONN_INIT) {
				isIllegalEvent = true;
				break;
			}
		// Case 1 falls into this case, which falls into case 5. So events 1 and 2 both zero
		// retryCount before the shared start code, while event 5 keeps the count.
		case 2:
			retryCount = 0;
		// retry after a failed attempt
		case 5:
			if (this.status != CONN_INIT && this.status != CONN_WAITFORRETRY) {
				isIllegalEvent = true;
				break;
			}

			retryCount++;
			this.status = CONN_CONNECTING;
			// An empty IP list counts as one address; the count only feeds the log lines.
			final String[] allIps = this.device != null ? this.device.getAllIPs() : null;
			int allIpCount = allIps != null ? allIps.length : 0;
			if(allIpCount == 0) { 
				allIpCount = 1;
			}

			System.out.println("Before Create TCP connection retry count : " + retryCount + " KESEVER : "
					+ 2 + " allIP count : " + allIpCount);

			// startConnection may re-enter transition with event 4 before it returns. By then
			// status can already be WAITFORRETRY or STOPPED.
			final int ret = startConnection();

			System.out.println("After Create TCP connection retry count : " + retryCount + " KESEVER : "
					+ 2 + " allIP count : " + allIpCount);

			// The listener hears of a failure only from the second attempt on, and only when
			// startConnection fails synchronously with -1 or -2. Example: connect gives retryCount
			// 1, so nothing is sent; the first retry gives 2, and a negative ret calls
			// notifyConnectFailed.
			if (retryCount >= 2) {
				if (ret < 0) {
					notifyConnectFailed();
				}
			} else {
				if (retryCount == 0) {
					System.out.println("_retryTime is 0");
				}
			}

			break;

		// connection established
		case 3:
			// retryCount is cleared before the state check, so even an illegal success event
			// resets it.
			retryCount = 0;
			System.out.println("When CONNECTSUCCESS set _retryTime to 0");
			if (this.status != CONN_CONNECTING) {
				isIllegalEvent = true;
				break;
			}
			this.status = CONN_IDLE;
			this.device.markConnected();
			break;

		// connection attempt failed
		case 4:
			if (this.status != CONN_CONNECTING) {
				isIllegalEvent = true;
				break;
			}
			// disconnect sets stopRequested, so a failure arriving after it ends in STOPPED with
			// no retry scheduled.
			if (stopRequested) {
				this.status = CONN_STOPPED;
				break;
			}
			switchToNextIp();
			this.status = CONN_WAITFORRETRY;
			// WAITFORRETRY is set before scheduling; it is one of the two states the retry event 5
			// accepts.
			client.schedule(new MethodLockA(this), retryDelayMs);
			break;
		// established connection closed
		case 6:
			if (this.status != CONN_IDLE) {
				isIllegalEvent = true;
				break;
			}
			// Closing returns to INIT, the only state event 1 accepts. A ParserState for this
			// connection then goes to the server thread pool.
			this.status = CONN_INIT;
			this.device.markDisconnected();
			ServerMain.getThreadPool().dispatch(new ParserState(this));
			break;
		default:
			break;
		}
		// An illegal event logs the current status and returns -1 without changing it. Event 3 is
		// the exception: it has already cleared retryCount.
		if (isIllegalEvent) {
			logUnexpectedEvent(this.status, event);
			return -1;
		}

		// Moves into WAITFORRETRY are not logged here.
		if (this.status != CONN_WAITFORRETRY) {
			logger.debug("Event={}. Status changes from [{}] to [{}]...", Connection2.eventName(event),
					statusName(currentStatus), statusName(this.status));
		}

		return this.status;
	}

	public void setListener(ConnectionListener listenerIn) {
		this.listener = listenerIn;
	}

	/**
	 * Returns 100 when the connector's connect call did not throw. Returns -1 when the connector
	 * is missing or throws, after handleError has fed event 4. Returns -2 when neither the peer id
	 * nor the host passes hostFilter, after feeding event 4 directly. In both negative cases
	 * status has already moved on when this returns.
	 */
	public int startConnection() {
		final String host = getAddress().getHost();
		if (device != null) {
		}

		// An accepted peer id of the group is enough; otherwise the raw host must be accepted.
		if ((device != null && this.hostFilter.isServerConnectable(device.getId())) || this.hostFilter.isServerSwitchable(host)) {
			try {
				final CertInfo connector = client.connector;
				if (connector == null) {
					System.out.println("Create TCP Connection, but connector is null");
					throw new Exception("Connector is not configured.");
				}
				logger.debug("Trying to start a connection with {}", this.getAddressString());
				// Returning 100 only means this call did not throw; IDLE is reached when
				// handleConnected is called.
				connector.connect(this);
				return 100;
			} catch (final Exception error) {
				System.out.println("Create TCP Connection, but Exception : " + error.getMessage());
				logger.debug(error);
				this.handleError(error);
				return -1;
			}
		} 
		logger.debug("Failed to start a connection with {} ,because "+device, this.getAddressString());
		this.dispatchEvent(4);
		return -2;
	}

	protected void onConnectionFailed(final Throwable error) {
		logger.debug("Connection failed: {}", error.getMessage());
	}

	/**
	 * Logs through the overridable onConnectionFailed, then feeds event 4, which is legal only
	 * while CONNECTING.
	 */
	public void handleError(final Throwable error) {
		this.onConnectionFailed(error);
		this.dispatchEvent(4);
	}

	protected void notifyConnectFailed() {
		if (listener != null) {
			listener.onConnectFailed(device);
		}
	}

	public void onError(final Throwable error) {

	}

	/**
	 * The group gets a peer adapter first and the listener is told last. The new link is swapped
	 * in under the object lock, and the old link is closed after the lock is released.
	 */
	protected void attachConnection(final DummyHttpRequest dummyHttpRequestIn) {
		if (device != null) {
			device.setPeer(new AppConnectionAdapter(dummyHttpRequestIn));
		}
		DummyHttpRequest previous;
		synchronized (this) {
			previous = this.connection;
			this.connection = dummyHttpRequestIn;
		}
		if (previous != null) {
			previous.close();
		}
		dummyHttpRequestIn.setConnectedDevice(device);
		if (listener != null) {
			listener.onConnected(device);
		}
	}

	/**
	 * Attaching comes before the move to IDLE, so the listener's onConnected runs while status is
	 * still CONNECTING.
	 */
	public void handleConnected(final DummyHttpRequest dummyHttpRequestIn) {
		this.attachConnection(dummyHttpRequestIn);
		this.transition(3, dummyHttpRequestIn);
	}

	@Override
	public synchronized String toString() {
		return String.format("NetDestination@%x//%s:%d", hashCode(), address.getHost(), address.getPort());
	}

	/**
	 * Event 7 has no case in transition and changes nothing. The effect comes from stopRequested,
	 * which turns the next failure into STOPPED, and from releasing and dropping the current link
	 * under the lock.
	 */
	public void disconnect() {
		dispatchEvent(7);
		stopRequested = true;

		synchronized (this) {
			if (connection != null) {
				connection.setDestination(null);
				connection.release();
				connection = null;
			}
		}
	}

	/**
	 * The reference is cleared only if it still points at the closing link, so a newer link
	 * attached meanwhile is kept.
	 */
	protected void detachConnection(final DummyHttpRequest dummyHttpRequestIn) {
		synchronized (this) {
			if (this.connection == dummyHttpRequestIn) {
				this.connection = null;
			}
		}
		if (listener != null) {
			listener.onDisconnected(device);
		}
	}

	/**
	 * Event 6 runs first, so status is already INIT and the ParserState task is queued before the
	 * listener hears onDisconnected.
	 */
	public void onConnectionClosed(final DummyHttpRequest dummyHttpRequestIn) {
		dispatchEvent(6);
		this.detachConnection(dummyHttpRequestIn);
	}

}
