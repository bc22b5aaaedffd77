/*
 * Ties devices to the sessions logged in through them. A device takes the session's id; a
 * receiver restored after a restart takes the id of its saved session again unless it already
 * holds another one. getAssociatedRxIds reads the tie back: the receivers holding a session.
 */
package com.obterel.KX.manager.devices;

import app.event.EventManager;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.KxSessionManager;
import com.obterel.KX.manager.session.ManagedSession;
import com.obterel.KX.manager.session.SessionInfo;
import java.util.ArrayList;

public class AlertFactory {
	/** Built by DeviceManager.initServices; the tie itself lives on the devices. */
	public AlertFactory(DeviceManager manager, KxSessionManager sessionManager, EventManager eventBus) {
	}

	public void attach(DeviceBase2 device, ManagedSession session) {
		device.setSessionId(session.getId());
	}

	/** Attaches only a device that holds no session yet; true when it did. */
	public boolean attachIfAbsent(DeviceBase2 device, ManagedSession session) {
		synchronized (device) {
			if (device.getSessionId() != null)
				return false;
			attach(device, session);
			return true;
		}
	}

	/** A receiver already holding another session refuses the saved one. */
	public boolean attachReceiver(RxDevice rx, SessionInfo session) {
		return attachReceiver(rx, session.id);
	}

	public boolean attachReceiver(RxDevice rx, String sessionId) {
		synchronized (rx) {
			String held = rx.getSessionId();
			if (held != null && !held.equals(sessionId))
				return false;
			rx.setSessionId(sessionId);
			return true;
		}
	}

	/** Unties the device only from this session; true when it held it. */
	public boolean detach(DeviceBase2 device, ManagedSession session) {
		synchronized (device) {
			if (device.getSessionId() == null || !device.getSessionId().equals(session.getId()))
				return false;
			device.setSessionId(null);
			return true;
		}
	}

	/** Ids of the receivers that hold the session, or null when none does. */
	public static String[] getAssociatedRxIds(ManagedSession session) {
		DeviceManager devices = ServerMain.getDeviceManager();
		String id = session.getId();
		if (devices == null || id == null)
			return null;
		ArrayList<String> ids = new ArrayList<>();
		for (RxDevice rx : devices.getReceivers().values())
			if (id.equals(rx.getSessionId()))
				ids.add(rx.getId());
		return ids.isEmpty() ? null : ids.toArray(new String[0]);
	}
}
