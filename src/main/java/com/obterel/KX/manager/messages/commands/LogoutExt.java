/*
 * Ends a session opened through the ticket login. When the session exists, the ProxyReceiver that
 * the ClientProxy holds for that session id is detached from it, and the session is logged out via
 * getSIF(). The reply echoes the session id bytes with SUCCESS or SESSION_INVALID.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ManagedSession;
import app.net.Packet;
import app.net.PacketContext;
import client.ClientProxy;
import client.ProxyReceiver;
import protocol.PacketHandler2;

public class LogoutExt extends PacketHandler2 {

	public static final int INCOMMAND_ID = 0x0332;	

	public static final String FMT_LOGOUT = "S32<sessionId>";

	public String sessionId;

	public LogoutExt() {
		super(FMT_LOGOUT);
		setValidationRequired(false);
	}
	
	@Override
	public Packet createResponse(PacketContext context) {
		ResultCode rc = ResultCode.SUCCESS;
		// The bytes are taken before the lookup, using the platform default charset, so the echoed
		// value is the same for known and unknown ids.
		byte ret[] = sessionId.getBytes();
		System.out.println("CmdLogoutExt.java Logout session:" + sessionId);
		ManagedSession session = (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);
		
		if (session != null) {
			DeviceBase2 connectedDevice = (DeviceBase2) context.getConnectedDevice();
			// Only ClientProxy devices are searched for a matching receiver. For any other device,
			// only the logout runs.
			if (connectedDevice != null && connectedDevice instanceof ClientProxy) {
				ProxyReceiver streamAccessReceiver = ((ClientProxy) connectedDevice).getReceiverBySession(sessionId);
				if (streamAccessReceiver != null)
					ServerMain.getDeviceManager().detachSession(streamAccessReceiver, session);
			}
			
			getSIF().logout(sessionId);
		} else {
			rc = ResultCode.SESSION_INVALID;
		}

		
		return createResponse(context, rc, ret);
	}
	
}
