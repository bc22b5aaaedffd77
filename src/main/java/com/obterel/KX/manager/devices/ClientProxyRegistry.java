/*
 * Creates and tracks client proxies for incoming app connections, keyed by proxy id. createProxy
 * matches the connection's remote address against known devices. It prefers a transmitter whose
 * model supports client proxies, then a receiver, and otherwise ties the proxy to the bare
 * address. Any proxy already held for the matched device is removed and closed before the new one
 * is registered.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;

import app.user.User;
import com.obterel.KX.manager.main.ServerMain;
import app.net.AbstractAppConnection;
import app.net.AppConnectionAdapter;
import client.ClientProxy;

public class ClientProxyRegistry {
	private HashMap<String,ClientProxy> proxiesById = new HashMap<String,ClientProxy>();

	public static User getHub() {
		return ServerMain.getUserRegistry().getUser();
	}

	public ClientProxyRegistry() { }

	public synchronized ClientProxy[] getProxies() {
		return proxiesById.values().toArray(new ClientProxy[0]);
	}
	public synchronized void removeProxy(ClientProxy proxy) {
		proxiesById.remove(proxy.getId());
		proxy.close();
	}


	public synchronized ClientProxy getProxyById(String id) {
		return proxiesById.get(id);
	}
	/**
	 * Finds a proxy only when it was registered under an id equal to the device id; a null device
	 * gives null.
	 */
	public synchronized ClientProxy getProxyFor(DeviceBase2 device) {
		if(device != null)
			return proxiesById.get(device.getId());
		else
			return null;
	}

	/**
	 * Returns null, and registers nothing, when the remote address is null.
	 */
	public synchronized ClientProxy createProxy(AbstractAppConnection conn) {
		ClientProxy proxy = null;
		String ipAddr = conn.getRemoteAddr();
		AppConnectionAdapter aconn = new AppConnectionAdapter(conn);

		if(ipAddr != null) {
			RxDevice rx = ServerMain.getDeviceManager().findReceiverByIp(ipAddr);
			TransmitterDevice tx = ServerMain.getDeviceManager().findTransmitterByIp(ipAddr);

			if(tx != null && tx.getDeviceModel().supportsClientProxy()) {
				ClientProxy curProxy = this.getProxyFor(tx);
				if(curProxy != null)
					removeProxy(curProxy);

				proxy = ClientProxy.create(aconn, tx);
				// Only the transmitter branch links the new proxy back to its device.
				tx.setClientProxy(proxy);
			}
			else if(rx != null) {
				ClientProxy curProxy = this.getProxyFor(rx);
				if(curProxy != null)
					removeProxy(curProxy);

				proxy = ClientProxy.create(aconn, rx);
			}
			else {
				proxy = ClientProxy.create(aconn, ipAddr);
			}

			if(proxy != null) {
				proxiesById.put(proxy.getId(), proxy);
			}

		}

		return proxy;
	}
}
