/*
 * The device end of an SDK (client) connection. ClientProxyRegistry makes one per accepted SDK
 * connection and ties it to the transmitter or receiver at the remote address (the proxy then
 * takes that device's id, name and address), or to the bare address. The proxy becomes the
 * connection's device, holds the client's login session and the stream-access receivers that
 * ticket logins open on it (ProxyReceiver), and the stream status mode ConnectionManager keeps
 * for the transmitter.
 */
package client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;

import app.net.ConnectionHandler;
import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.PropertyMapper;
import com.obterel.KX.manager.devices.RxDevice;

public class ClientProxy extends DeviceBase2 {
	private static final PropertyMapper PROPERTIES = new PropertyMapper(ClientProxy.class, PROPERTY_NAMES_A);
	private final DeviceBase2 hostDevice;
	private volatile short statusMode;
	private final List<ProxyReceiver> receivers = new CopyOnWriteArrayList<ProxyReceiver>();

	private ClientProxy(ConnectionHandler conn, String id, String name, String ip, DeviceBase2 host) {
		super(id, name, ip, 0);
		this.hostDevice = host;
		if (host != null) {
			setManaged(host.isManaged());
			setMode(host.getMode());
			setLocationId(host.getLocationId());
		}
		attachPeer(conn);
	}

	public static ClientProxy create(ConnectionHandler conn, DeviceBase2 host) {
		return new ClientProxy(conn, host.getId(), host.getName(), host.getIpaddr4(), host);
	}

	public static ClientProxy create(ConnectionHandler conn, String ipAddr) {
		return new ClientProxy(conn, ipAddr, ipAddr, ipAddr, null);
	}

	@Override
	public PropertyMapper getAllowedProperties() {
		return PROPERTIES;
	}

	/**
	 * The transmitter or receiver this proxy stands for; null for a bare address.
	 */
	@JsonIgnore
	public DeviceBase2 getHostDevice() {
		return hostDevice;
	}

	public short getStatusMode() {
		return statusMode;
	}

	public void setStatusMode(short statusMode) {
		this.statusMode = statusMode;
	}

	void addReceiver(ProxyReceiver rx) {
		receivers.add(rx);
	}

	public ProxyReceiver getReceiverBySession(String sessionId) {
		if (sessionId != null)
			for (ProxyReceiver rx : receivers)
				if (sessionId.equals(rx.getSessionId()))
					return rx;
		return null;
	}

	/**
	 * The receiver of the client's own login session, through which its connections are combined.
	 */
	@JsonIgnore
	public RxDevice getCombinedReceiver() {
		return getReceiverBySession(getSessionId());
	}

	/**
	 * Drops the stream-access receivers of the named sessions (separated by commas or spaces).
	 */
	public void killSessions(String sessionNames) {
		if (sessionNames == null)
			return;
		for (String name : sessionNames.split("[,\\s]+")) {
			ProxyReceiver rx = getReceiverBySession(name);
			if (rx != null) {
				receivers.remove(rx);
				rx.setSessionId(null);
			}
		}
	}

	/**
	 * A login through the SDK starts a new client session: receivers of earlier sessions go.
	 */
	public void onSdkLogin() {
		receivers.clear();
		setSessionId(null);
	}

	/**
	 * A session re-login keeps the session but needs the proxy powered.
	 */
	public void prepareLogin() {
		setPowerOn(true);
	}

	/**
	 * Makes the client reconnect (its sessions were closed): the connection is closed.
	 */
	public void reconnect() {
		ConnectionHandler conn = getPeer();
		if (conn != null)
			conn.close();
	}

	public void close() {
		receivers.clear();
		clearConnection();
	}
}
