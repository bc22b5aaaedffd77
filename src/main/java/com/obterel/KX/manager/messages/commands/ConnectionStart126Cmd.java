/*
 * Handles incoming command 294, a connection-start report with an actionSource byte added to the
 * base layout. createResponse first resolves the binary IDs to strings. When streams and mode are
 * both 0xff and session resume is enabled, it replays the receiver's last connection if the last
 * power-off falls within the timeout. Otherwise, when actionSource is zero, it records the
 * connection and schedules a refresh of the target. It then triggers polling for the receiver
 * unless actionSource is zero or one of three DeviceManager codes, and returns null.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.RxDevice;
import com.obterel.KX.manager.main.ServerMain;
import com.obterel.KX.manager.session.ConnectionManager;
import feature.SessionResumeFeature;
import app.net.Packet;
import app.net.PacketContext;

public class ConnectionStart126Cmd extends ConnectionStartCmd
{
	public static final int INCOMMAND_ID = 294;

	/**
	 * The base layout followed by actionSource and 15 bytes of padding.
	 */
	public static final String FMT_CONNECTION_START126 = "D8" + "<rxId>" + "D8" + "<targetId>" +
															"D1" + "<streams>" + "D1" + "<mode>" +
															"D1" + "<resultStreams>" + "S32" + "<sessionId>" +
                                                   			"D1" + "<actionSource>" +
															"X15" + "<reserved>";

	public byte actionSource;

	public ConnectionStart126Cmd() {
		super(FMT_CONNECTION_START126);
		setValidationRequired(false);
	}

	@Override
	public Packet createResponse(PacketContext context) {
		
		// Must run before anything below, since rxIdStr and targetIdStr are read by the log, the
		// registry update and the polling trigger.
		resolveIds(context);
		String ipStr = context.getConnection().getRemoteAddr();

		System.err.println(" CmdConnectionStart126(0x126) : IP:+"+ ipStr + " sessionId=" + sessionId + " rxIdStr="+ rxIdStr+" targetIdStr="+targetIdStr+" streams=0x" + Integer.toHexString(streams) + " mode=0x" +  Integer.toHexString(mode)+" actionSource=0x" +  Integer.toHexString(actionSource));

		// Both bytes read as -1 when the sender puts 0xff in them, because Java bytes are signed.
		if ((streams == -1) && (mode == -1)){ // 0xff
			if (SessionResumeFeature.isEnabled()) { 
				// The cast assumes the connected device on this connection is an RxDevice.
				RxDevice rxDevice = (RxDevice)getConnection().getConnectedDevice();
				long tickLastPowerOff = rxDevice.getTickLastPowerOff();
				// The feature timeout is in minutes and converted to milliseconds. For example, 5
				// becomes 300000.
				long maxTimeout = SessionResumeFeature.getInstance().getTimeout()*60L*1000L;
				
				System.err.printf("Recovering connections ..., poweroff=%d, timeout=%d, elapsed=%d%n", tickLastPowerOff, maxTimeout, System.currentTimeMillis() - tickLastPowerOff);

				// recover only when the power-off happened within the timeout
				if ((tickLastPowerOff > 0) && (maxTimeout > 0)
				   && (System.currentTimeMillis() - tickLastPowerOff < maxTimeout)){
					try {
						// A failed replay is ignored, and the tick is still reset below.
						rxDevice.redoLastConnection(1);
					}catch (Exception e){
					}
				}		
				// Reset whether or not the replay ran. Because -1 fails the tickLastPowerOff > 0
				// test, a later 0xff report cannot replay again until a new power-off time is set.
				rxDevice.setTickLastPowerOff(-1L);
			}
		}
		else if (actionSource == 0x00) {
			notifyConnection(sessionId, rxIdStr, targetIdStr, streams, mode);	
			ServerMain.getDeviceManager().scheduleRefresh(targetIdStr, "0x126");
		}
		
		try{
			// Polling is skipped when actionSource is zero and for the three DeviceManager result
			// codes. Any other value, including the 0xff recovery case, triggers it.
			if (  (actionSource != 0x00 )
				 && (actionSource != DeviceManager.NO_TRANSMITTER.byteValue()) 
				 && (actionSource != DeviceManager.CONNECTIONMODE_MISMATCH.byteValue())  
				 && (actionSource != DeviceManager.TARGETMODE_MISMATCH.byteValue())  
				) {
				ServerMain.getPollingManager().triggerByRxid(rxIdStr); 
			}
		
		}catch (Exception e){}	

		return null;
	}

	@Override
	public void notifyConnection(String sessionId, String rxIdStr, String targetIdStr, byte streams, byte mode) {
		ConnectionManager sessionManager = ServerMain.getSessionRegistry();
		// A zero low nibble of mode updates only the streams of an existing entry. For example,
		// mode 0x30 updates streams, while 0x31 adds a connection.
		if ((mode&0x0f) == 0){
			sessionManager.updateStreams(sessionId, rxIdStr, (byte)streams);	
		}
		else {
			sessionManager.addConnection(sessionId, rxIdStr, targetIdStr, streams, mode);
		}
	}
}
