/*
 * Sends display commands for connect requests to the receivers named in a request's nodes, and
 * hands out small numeric ids for active requests. registerRequest stores a group under a free id
 * in a map shared by all instances. releaseRequest resets the group's receivers and removes the
 * entry keyed by the group's getType2(), so a group is freed only if that value is its registered
 * id.
 */
package com.obterel.KX.manager.devices;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConnectRequestDispatcher {

	private DeviceManager deviceRegistry = null;
	
	private static Map<Integer, DeviceGroup2> connectionsById = new HashMap<Integer, DeviceGroup2>(); 
	
	private static int nextId = 1;
	


	public ConnectRequestDispatcher(DeviceManager deviceRegistry) {
		this.deviceRegistry = deviceRegistry;
	}
	
	
	/**
	 * Looks up each node's name as a receiver id; names with no registered receiver are skipped
	 * without error.
	 */
	public void notifyDevices(DeviceGroup2 deviceGroup) {
		List<ConnectNode> nodes = deviceGroup.getChildren();
		int type = deviceGroup.getType2();
		
		for(ConnectNode node : nodes) {
			String id = node.name;
			
			RxDevice rx = deviceRegistry.getReceiver(id);
			if (rx != null) {
				rx.sendDisplayCommand(type, node);
			}
		}
	}
	
	
	
	public void resetDevice(RxDevice rx) {
		
		if (rx != null) {
			// Type 0 with a null node is the command used to reset a receiver.
			rx.sendDisplayCommand(0, (ConnectNode)null);
			
		}
		
	}
	

	public void releaseRequest(DeviceGroup2 deviceGroup) {
		
		if (deviceGroup != null) {
		
			for(ConnectNode node : deviceGroup.getChildren()) {
				
				String id = node.name;
				RxDevice rx = deviceRegistry.getReceiver(id);
				resetDevice(rx);
			}
			// Locks the class, the same monitor the static synchronized registerRequest holds, so
			// release and registration never change the map at the same time.
			synchronized(ConnectRequestDispatcher.class) {
				connectionsById.remove(deviceGroup.getType2());
				deviceGroup.refresh();
			}
		}
	}
	

	
	public void notifyMatchingDevice(DeviceGroup2 deviceGroup, RxDevice rx) {
		
		List<ConnectNode> nodes = deviceGroup.getChildren();
		int type = deviceGroup.getType2();
		String id = rx.getId();
		Iterator<ConnectNode> iter = nodes.iterator();
		while(iter.hasNext()) {
			ConnectNode node = iter.next();
			// Uses a substring match on the node name, and only the first matching node is sent.
			if (node.name != null && node.name.contains(id)) {
				rx.sendDisplayCommand(type, node);
				break;
			}
		}
	}
	
	
	
	/**
	 * Probes upward from the last id handed out and wraps from 0xFF back to 1, so ids stay in
	 * 1..0xFE. It gives up after 256 occupied probes and returns 0. For example, with 1 and 2
	 * taken and nextId 1, it tries 2, then stores the group at 3.
	 */
	public static synchronized int registerRequest(DeviceGroup2 group) {
		
		int retryCount = 256;
		
		while(connectionsById.get(nextId) != null) {
			nextId++;
			
			if (--retryCount <= 0) return 0;
			
			if (nextId == 0xFF) {
				nextId = 1;
			}
		}
		connectionsById.put(nextId, group);
		return nextId;
	}

}
