/*
 * Handles incoming command 0x338, which carries a data upload that may span several packets. A
 * sequence number of zero in the low 15 bits starts a new transfer on the connected device, and
 * later packets are appended. Bit 0x8000 marks the last packet, which triggers saveData. Screen
 * shots and terminal settings need no session. Other types need a session with a logged-in user,
 * checked on the first packet and again on the last. Each accepted packet is answered with a
 * SUCCESS copy of the request.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.DeviceBase2;
import com.obterel.KX.manager.main.ResultCode;
import app.net.AbstractAppConnection;
import app.net.Packet;
import app.net.PacketContext;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import protocol.PacketHandler2;
import app.user.User;

public class DeviceDataSetCmd extends PacketHandler2
{
	private static final Logger LOG = Log.getLogger(DeviceDataSetCmd.class);
	
	public static final int INCOMMAND_ID = 0x338;
	public static final int TYPE_terminalSetting = 0x4;
	public static final int TYPE_screenShot = 0x10;
	
	public static final String FMT_SET_WORKSPACE_LIST = "S32" + "<sessionId>"+"I2" + "<sequence>" + "B2" + "<data>";

	public String sessionId;
	public short sequence;
	public byte[] data;
	
	public DeviceDataSetCmd() {
		super(FMT_SET_WORKSPACE_LIST);
	}

	@Override
	public Packet createResponse(PacketContext context)
	{
		PacketContext ctx = context;

		DeviceBase2 cDev = (DeviceBase2) ctx.getConnectedDevice();
		// With no device, nothing can hold the data, so the packet is dropped without a reply.
		if (cDev == null) {
			try{
				System.err.printf("CmdDeviceDataSet_338: device is already disconnected: cmd=0x%04X\r\n", ctx.getResponseCmd());
			}catch (Exception ex){}
			
			return null;
		}

		// sequence 0 (ignoring the last-packet bit) starts a new transfer
		if ((sequence & 0x7fff) == 0)
		{
			byte[] temp;
			
			// The first packet needs more than its four-byte header. Four bytes or fewer get a
			// FAIL reply.
			if ((data == null) || (data.length <= 4)) {
				return new Packet(context.getRawPacket(), ResultCode.FAIL.getValue());
			}
			
			// Strips the four-byte header, so the type is data[4]. For example, 10 bytes of data
			// leave 6 bytes, with the type at temp[0].
			temp = new byte[data.length - 4];
			System.arraycopy(data, 4, temp, 0, temp.length);

			// Cleared before the session checks, so a rejected first packet leaves no stale data
			// behind.
			cDev.setSpecialData(null);
			byte type = temp[0];

			try{
				System.err.printf("CmdDeviceDataSet_338: Save special data to server, seq=0x%04X, type=0x%04X, device @ %s;%n", sequence, type, ctx.getConnection().getRemoteAddr());
			}catch (Exception ex){}
			
			
			// Screen shots and terminal settings are accepted without a logged-in session.
			if (type != TYPE_screenShot  && type != TYPE_terminalSetting) {
				// A missing session is dropped without a reply, while a session with no login user
				// gets USER_NOT_EXIST.
				if (ctx.getSession() == null) {
					try{
						System.err.printf("CmdDeviceDataSet_338 First Package: type=0x%04X; session is not existing: cmd=0x%04X\r\n", type, ctx.getResponseCmd());
					}catch (Exception ex){}
					
					return null;
				}
				
				User user = ctx.getSession().getLoginUser();
				if (user == null){
					return new Packet(context.getRawPacket(), ResultCode.USER_NOT_EXIST.getValue());
				}
			}

			cDev.setSpecialData(temp);
		}
		else
		{
			// Later packets are appended with their sequence number, including the last-packet
			// bit.
			cDev.appendData(sequence, data);
		}

		// the high bit marks the last packet of the transfer
		if ((sequence & 0x8000) != 0)
		{
			AbstractAppConnection localConn = (AbstractAppConnection) context.getConnection();
			EndPoint endPoint = localConn.getEndPoint();

			User loginUser = null;

			// Uses the type stored from the first packet, because a last packet after the first
			// carries no type byte. A single-packet transfer, with sequence 0x8000, runs both
			// blocks.
			if ( (cDev.getDataType() != TYPE_screenShot)
				 && (cDev.getDataType() != TYPE_terminalSetting) )
			{
				if (ctx.getSession() == null) {
					return (null);
				}

				loginUser = ctx.getSession().getLoginUser();
				
				if (loginUser == null){
					return new Packet(context.getRawPacket(), ResultCode.USER_NOT_EXIST.getValue());
				}
			}

			// loginUser stays null for screen shots and terminal settings. The local and remote
			// endpoint details go along with the save.
			cDev.saveData(loginUser, endPoint.getLocalPort(), endPoint.getRemoteAddr(), endPoint.getRemotePort());
		}

		// Reached for every accepted packet, not only the last one.
		return (new Packet(context.getRawPacket(), ResultCode.SUCCESS.getValue()));
	}
}
