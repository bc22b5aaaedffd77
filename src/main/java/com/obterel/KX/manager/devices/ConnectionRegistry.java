/*
 * Tracks accepted network connections and tells registered listeners when connections are added or
 * removed. Adds and removals are synchronized and record the current count through Probe. start
 * registers a stop hook that shuts every connection down. removeDuplicateConnections keeps a newly
 * accepted connection and closes older ones from the same device on the same local port.
 */
package com.obterel.KX.manager.devices;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import app.net.AcceptedConnection;
import app.net.ConnectedDevice;
import app.net.Probe;
import com.obterel.KX.manager.main.ServerMain;

public class ConnectionRegistry {

	private List<AcceptedConnection> connections = new ArrayList<AcceptedConnection>();

	private List<DeviceEventListener> listeners = new ArrayList<DeviceEventListener>();

	/**
	 * Must be called for closeAll to run when the server stops.
	 */
	public void start() {
		ServerMain.addStopHook(new ConnectionCleanupTask(this));
	}

	protected void closeAll() {
		List<AcceptedConnection> snapshot;
		synchronized (this) {
			snapshot = new ArrayList<AcceptedConnection>(connections);
		}
		for (AcceptedConnection connection : snapshot) {
			connection.shutdown();
		}
	}

	public List<AcceptedConnection> getConnections() {
		return connections;
	}

	/**
	 * Listeners are notified while this registry's lock is still held.
	 */
	public synchronized void addConnection(AcceptedConnection cnnct) {
		
		connections.add(cnnct);
		Probe.recordMaxSocket(connections.size());
		notifyListenersAdded(cnnct);
	}

	
	/**
	 * Collects matches first and removes them afterwards, because removing from the list while the
	 * for-each loop walks it would throw ConcurrentModificationException. Unlike removeConnection,
	 * it neither notifies listeners nor shuts the connections down.
	 */
	public synchronized void removeConnectionsByPort(int port1, int port2) {
		
		List<AcceptedConnection> list = new ArrayList<AcceptedConnection>();
		for(AcceptedConnection connection : connections) {
			if (connection.getLocalPort() == port1 || connection.getLocalPort() == port2) {
				list.add(connection);
			}
		}
		
		for(AcceptedConnection connection : list) {
			connections.remove(connection);
		}
	}
	

	private void notifyListenersAdded(AcceptedConnection connection) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) != null) {
				listeners.get(i).onDeviceAdded(connection);
			}
		}
	}
	
	
	private void notifyListenersRemoved(AcceptedConnection connection) {
		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.get(i) != null) {
				listeners.get(i).onDeviceRemoved(connection);
			}
		}
	}


	/**
	 * Returns at once for null input or when at most one connection exists. Otherwise it scans
	 * from the end and marks every other connection whose device id and local port both match the
	 * new one.
	 */
	public synchronized void removeDuplicateConnections(AcceptedConnection acceptedConnection, ConnectedDevice device) {
		
		if (acceptedConnection == null) return;
		if (device == null) return;
		if (connections.size() <= 1) return;
		
		String	newDeviceID = device.getId();
		
		List<AcceptedConnection> cnnctForRemove = new ArrayList<AcceptedConnection>();
		for(int i=connections.size()-1; i>=0; i--) {
			
			AcceptedConnection cnnct = connections.get(i);
			if (cnnct != null) {
				try {
					ConnectedDevice conndDevice = cnnct.getConnectedDevice();
					if (conndDevice != null) {
						
						if (cnnct == acceptedConnection) {
							System.err.printf("################### Keep new connection from %s:%d to local port: %d%n", acceptedConnection.getRemoteAddr(), acceptedConnection.getEndPoint().getRemotePort(), acceptedConnection.getLocalPort());
						} else {
							if (cnnct.getLocalPort() == acceptedConnection.getLocalPort()) {
								String deviceID = cnnct.getConnectedDevice().getId();
								if (newDeviceID.equals(deviceID)) {
									System.err.printf("################### Found remaining connection with the same port, from %s:%d (%s) to local port: %d%n", acceptedConnection.getRemoteAddr(), acceptedConnection.getEndPoint().getRemotePort(), newDeviceID, acceptedConnection.getLocalPort());
									cnnctForRemove.add(cnnct);
								}
							}
						}
					}
				} catch(Exception ex) {
					;
				}
			}
		}

		// Each marked connection is taken out of the list, given an idle time of 0, and shut down.
		for(AcceptedConnection cnnct : cnnctForRemove) {
			connections.remove(cnnct);
			cnnct.setMaxIdleTime(0);
			cnnct.shutdown();
		}
		
		Probe.recordMaxSocket(connections.size());
	}
	
	public synchronized boolean hasConnectionFrom(String remoteAddr) {

		boolean b = false;
		for (int i = 0; i < connections.size(); i++) {
			if (connections.get(i) != null) {

				// StringUtils.equals is null-safe, so a null remoteAddr matches a connection whose
				// remote address is also null.
				if (StringUtils.equals(remoteAddr, connections.get(i).getRemoteAddr())) {
					b = true;
					break;
				}
			}
		}
		return b;
	}

	public long getCount() {
		return connections.size();
	}

	public synchronized void removeConnection(AcceptedConnection cnnct) {
		this.connections.remove(cnnct);
		Probe.recordMaxSocket(connections.size());
		notifyListenersRemoved(cnnct);
	}

	public void addListener(DeviceEventListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(DeviceEventListener listener) {
		listeners.remove(listener);
	}
	

	@Override
	public String toString() {
		try {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < connections.size(); i++) {
				if (connections.get(i) != null) {
					sb.append("Connection[" + i + "]:");
					sb.append(connections.get(i).toString());
					sb.append("\r\n");
				}
			}
			sb.append("\r\n");
			return sb.toString();
		} catch (Exception ex) {
			return ex.toString();
		}
	}

}
