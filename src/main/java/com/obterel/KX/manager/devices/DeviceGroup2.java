/*
 * A group of receivers that ConnectRequestDispatcher can notify as a whole: its connect nodes, its
 * dispatcher registration type, a refresh of its state and whether it currently switches as one.
 */
package com.obterel.KX.manager.devices;

import java.util.List;

public interface DeviceGroup2 {
	List<ConnectNode> getChildren();

	int getType2();

	void refresh();

	boolean isConnected();
}
