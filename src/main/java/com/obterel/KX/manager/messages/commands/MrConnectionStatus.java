/*
 * Takes a list of per-target permission entries reported by a receiver device and passes them,
 * with the device's session id and device id, to the session registry's switchMrTargets. No reply
 * packet is produced, and devices that are not RxDevice instances are ignored.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectionManager;
import com.obterel.KX.manager.session.TargetPermission;
import app.net.ConnectedDevice;
import app.net.Packet;
import app.net.PacketContext;
import protocol.PacketHandler2;

public class MrConnectionStatus extends PacketHandler2 {
	public static final int INCOMMAND_ID = 0x033E;
	
	public TargetPermission[] mrStatus;

	/**
	 * Each array entry carries targetId, streamPerm, monitor and reserved, filling one
	 * TargetPermission in mrStatus.
	 */
	public static final String FMT_MRCONNECTION_STATUS = "X2A0<mrStatus>[D8<targetId>I2<streamPerm>D1<monitor>D5<reserved>]";

	public MrConnectionStatus() {
		super(FMT_MRCONNECTION_STATUS);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		ConnectedDevice con = getConnection().getConnectedDevice();
		if (con != null && con instanceof RxDevice) {
			RxDevice off = (RxDevice) con;
			
			ConnectionManager cm = ServerMain.getSessionRegistry();
			String sessionId = off.getSessionId();
			// A device without a session passes an empty string instead of null.
			if (sessionId == null)
				sessionId = "";
			cm.switchMrTargets(sessionId, off.getId(), mrStatus);
		}

		return null;
	}

}
