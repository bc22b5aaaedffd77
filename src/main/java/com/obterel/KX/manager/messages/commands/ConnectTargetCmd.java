/*
 * Builds and sends command 600, which carries a target device together with a receiver device's
 * session ID, user name, flags, wall dimensions and two view positions. sendConnectTarget derives
 * several flag bytes from its inputs and fills the packed layout described by FMT_CONNECT_TARGET2.
 * It builds the packet with a PacketBuilder created once per instance and passes it to the
 * inherited send. An exception anywhere, or a null build result, ends in ResultCode.FAIL.
 */
package com.obterel.KX.manager.messages.commands;

import com.obterel.KX.manager.devices.AccessMode;
import com.obterel.KX.manager.devices.DeviceManager;
import com.obterel.KX.manager.devices.DeviceProperties;
import com.obterel.KX.manager.devices.DeviceTarget;
import com.obterel.KX.manager.main.ResultCode;
import encoding.StringUtils2;
import geometry.SessionState;
import app.layout.WallParams;
import app.net.ConnectionHandler;
import app.net.Packet;
import protocol.AbstractCommand;
import protocol.PacketBuilder;

public class ConnectTargetCmd extends ConnectTargetCommand
{
	/**
	 * Layout for the builder, with a type code and byte width followed by a field name. The
	 * bracketed groups nest inside the target object, and the X entries are padding that take no
	 * value.
	 */
	private static final String FMT_CONNECT_TARGET2 = 
									"D1" + "<videoServerType>" +
									"D1" + "<screenNo>" +
									"D1" + "<mrMode>" +
									"D1" + "<mrWorkspaceID>" +
									"D1" + "<actionSource>" +
									"X7" + "<reserved>" +
									"D1" + "<connStreams>" +
									"D1" + "<connMode>" +

									"O1" + "<target>" +
									"["  + 
									"D8" + "<idBytes>" +
									"S32" + "<name>" +
									"D1" + "<activePerm>" +
									"D1" + "<altStreams>" + 
									"I2" + "<typeNStatus>" +
									"A5" + "<txMap>" + 
									"["  + 
									"D8"  + "<idBytes>" +
									"D4" + "<ipAddrBytes>" +
									"]" +
									"S64" + "<altDesc>" +
									"]" +

									"S32" + "<sessionId>" +
									"S32" + "<username>" +
									
									"I4" + "<fullWidth>" +
									"I4" + "<fullHeight>" +

									"I4" + "<v1Left>" +
									"X2" + 
									"I2" + "<v1Rotation>" +

									"I4" + "<v1Top>" +
									"I4" + "<v2Left>" +
									"I4" + "<v2Top>" +
									"X2" + 
									"I2" + "<v2Rotation>";

	/**
	 * Created from the constant layout when the instance is built, so every call to
	 * sendConnectTarget reuses the same builder.
	 */
	PacketBuilder connectTargetStruct = AbstractCommand.createMatcher(FMT_CONNECT_TARGET2);
	public ConnectTargetCmd(ConnectionHandler peer)
	{
		super(peer);
	}
	
	
	public ResultCode sendConnectTarget(DeviceProperties rxDevice, DeviceTarget gatewayDeviceInfo,	WallParams wallInfo, SessionState v1, SessionState v2) {
		try{
			int videoServerType = rxDevice.getLocationId();
			String sessionId = rxDevice.getDescription();
			
			byte actionSource = AccessMode.encode(rxDevice.getAccessMode());
			byte connStreams = rxDevice.getModeValue();
			String usernameStr = rxDevice.getName();
			
			Byte flags = rxDevice.getFlags();
			
			// Bit 0x80 of actionSource flags location 1. For example, an encoded access mode of
			// 0x02 becomes 0x82.
			if (videoServerType == 1 ){
				actionSource |= 0x80;
			}
			// A missing session state falls back to SessionState.DEFAULT, so the v1.x and v2.y
			// reads below never see null.
			if (v1 == null){
				v1 = SessionState.DEFAULT;
			}
			if (v2 == null){
				v2 = SessionState.DEFAULT;
			}
			
			// Only the low byte of each wall dimension is sent, which leaves bit 0x80 free for the
			// scale marker. For example, dimensionX 3 with scaleMode 1 is sent as 0x83.
			byte dimensionX = (byte)(wallInfo.dimensionX & 0xff);
			byte dimensionY = (byte)(wallInfo.dimensionY & 0xff);
			
			// the high bit of a dimension marks the scaled axis
			if (wallInfo.scaleMode == 1)
			{
				dimensionX |= 0x80;
			}
			else if (wallInfo.scaleMode == 2)
			{
				dimensionY |= 0x80;
			}
			
			// With no device flags, DeviceManager.FLAG_32 is sent in their place.
			flags = (flags != null ? flags : DeviceManager.FLAG_32);
			
			try{
				// The trace line is wrapped in its own try so that a failure to read the name or
				// address never stops the send.
				System.err.println(	"CmdConnectTarget(0x"+ Integer.toHexString(600) + ") -target--  targrt:" + gatewayDeviceInfo.getName() + " RxIP:" + getPeer().getAppConnection().getRemoteAddr() + " streams:0x" + Integer.toHexString(connStreams)+ " connMode:0x" + Integer.toHexString(actionSource) + " actionSource:0x" + Integer.toHexString(flags.byteValue()));
			}catch(Exception ex){}
			
			// The value array is consumed in layout order. Padding fields take no entry, and the
			// target object is passed whole for the nested group.
			Packet cmd = connectTargetStruct.build(600, new Object[] {
										videoServerType,
										0, 0, 0, // screenNo, mrMode, mrWorkspaceID: none here, 0
										actionSource,
										connStreams, flags,
										gatewayDeviceInfo,
										StringUtils2.stringToBytes(sessionId),
										usernameStr,
										Byte.valueOf(dimensionX), Byte.valueOf(dimensionY), 
										(byte)v1.x, 0, (byte)v1.y, // the rotations: none here, 0
										(byte)v2.x, (byte)v2.y, 0
									});

			// A null packet from the builder falls through to FAIL below, as does any exception
			// caught above.
			if (cmd != null)
			{
				return send(cmd);
			}
		}
		catch(Exception ex) {
			
		}
		
		return ResultCode.FAIL;
	}

}
