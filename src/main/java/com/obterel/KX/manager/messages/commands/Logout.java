/*
 * Ends the session named in the request. If the session manager knows it, the session is detached
 * from the connected device, a transmitter's receiver is captured and cleared, and the session is
 * logged out through getSIF(). On success for non-SDK connections, related receivers are also
 * logged out, starting from the device when it is an RxDevice or from the captured receiver for a
 * transmitter. An unknown id yields SESSION_INVALID, and no reply is built while the device's
 * upgrade status is in phase 1.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.devices.TransmitterDevice;
import com.obterel.KX.manager.main.ResultCode;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ManagedSession;
import bit.BiTReceiver;
import app.net.Packet;
import app.net.PacketContext;
import app.net.AbstractAppConnection;
import app.net.AcceptedConnection;
import protocol.PacketHandler2;

public class Logout extends PacketHandler2 {

	public static final int INCOMMAND_ID = 0x0302;	

	public static final String FMT_LOGOUT = "S32<sessionId>";

	public String sessionId;

	public Logout() {
		super(FMT_LOGOUT);
		setValidationRequired(false);
	}
	
	@Override
	public Packet createResponse(PacketContext context) {
		ResultCode rc = ResultCode.SUCCESS;
		System.out.println("CmdLogout.java Logout session:" + sessionId + " from IP:" 
		+ context.getConnection().getRemoteAddr()
		+ " Port:"
		+ ((AcceptedConnection) context.getConnection()).getEndPoint().getRemotePort());
		
		ManagedSession session = (ManagedSession) ServerMain.getSessionManager().getSession(sessionId);

		// The receiver is captured before clearBiTReceiver, so it is still available for
		// logoutRelatedReceivers after the transmitter drops it.
		BiTReceiver bitNearEnd = null;
		if (session != null) {
			DeviceBase2 connectedDevice = (DeviceBase2) context.getConnectedDevice();
			
			if (connectedDevice != null) {
				ServerMain.getDeviceManager().detachSession(connectedDevice, session);
			
				if (connectedDevice instanceof TransmitterDevice) {
					bitNearEnd = ((TransmitterDevice) connectedDevice).getBiTReceiver();
					((TransmitterDevice)connectedDevice).clearBiTReceiver();
				}
			}

			getSIF().logout(sessionId);
		} else {
			rc = ResultCode.SESSION_INVALID;
		}

		// The device is read again here because the earlier variable only exists inside the
		// session block.
		DeviceBase2 connectedDevice = (DeviceBase2) context.getConnectedDevice();
		if(rc == ResultCode.SUCCESS && connectedDevice != null){
			boolean _sdk = ((AbstractAppConnection) context.getConnection()).isFromSdk();
			if(!_sdk){
				if(connectedDevice instanceof RxDevice){
					RxDevice const_rx = (RxDevice)connectedDevice;
					ServerMain.getDeviceManager().logoutRelatedReceivers(const_rx);
				}
			}			
			if(!_sdk && connectedDevice instanceof TransmitterDevice){
				if (bitNearEnd != null) {
					ServerMain.getDeviceManager().logoutRelatedReceivers(bitNearEnd);
				}

			}
		}
		
		// During upgrade phase 1, the method returns null instead of a reply packet, whatever rc
		// is.
		if(connectedDevice != null && connectedDevice.getUpgradeStatus() != null 
				&& connectedDevice.getUpgradeStatus().phase == 1) {
			return null;
		}else{
			return createResponse(context, rc);
		}
	}
	
}
